/* Stand-in for React Native's release level enum. */
package common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
