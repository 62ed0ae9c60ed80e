/* Stand-in for React Native's ReactHost: the bridgeless host, which this app leaves off. */
package com.facebook.react

interface ReactHost
