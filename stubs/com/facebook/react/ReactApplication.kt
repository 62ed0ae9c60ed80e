/* Stand-in for React Native's ReactApplication. */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}
