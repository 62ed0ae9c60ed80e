/* Stand-in for React Native's DefaultNewArchitectureEntryPoint: the two settings the app touches. */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}
