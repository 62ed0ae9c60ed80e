/* Stand-in for React Native's NativeModule. */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate() {}
}
