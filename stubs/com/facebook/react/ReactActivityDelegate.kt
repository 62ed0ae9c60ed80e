/*
 * Stand-in for React Native's ReactActivityDelegate: loadApp asks the application's host to start
 * the app in this activity; onDestroy tears the host's modules down.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { loadApp(it) }
  }

  open fun loadApp(mainComponentName: String) {
    (activity.application as ReactApplication).reactNativeHost.startApp(activity)
  }

  open fun onDestroy() {
    (activity.application as ReactApplication).reactNativeHost.destroyApp(activity)
  }
}
