/* Stand-in for React Native's resource holder: b is the full-screen dialog theme. */
package com.facebook.react

object p_2 {
  val b: Int = android.R.style.Theme_Black_NoTitleBar_Fullscreen
}
