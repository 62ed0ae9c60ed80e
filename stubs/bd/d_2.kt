/* Stand-in for the Expo module definition builder under its shipped name. */
package bd

interface d_2
