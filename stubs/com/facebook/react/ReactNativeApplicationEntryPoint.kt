/* Stand-in for React Native's entry point: marks React Native as loaded; there is no native code to load. */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}
