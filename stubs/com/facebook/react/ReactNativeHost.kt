/*
 * Stand-in for React Native's ReactNativeHost. There is no JavaScript engine: startApp creates the
 * react context for the activity, builds every package's native modules and keeps them by
 * getName(), so that a caller playing the JavaScript side can look them up.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactNativeHost(val application: Application) {
  open fun getUseDeveloperSupport(): Boolean = false

  open fun getJSMainModuleName(): String = "index"

  abstract fun getPackages(): List<ReactPackage>

  open val isNewArchEnabled: Boolean = false

  var reactContext: ReactApplicationContext? = null
    protected set
  val nativeModules = LinkedHashMap<String, NativeModule>()

  open fun startApp(activity: Activity) {
    val context = reactContext ?: ReactApplicationContext(application).also { reactContext = it }
    context.currentActivity = activity
    if (nativeModules.isEmpty()) {
      getPackages().forEach { pkg ->
        pkg.createNativeModules(context).forEach { nativeModules[it.getName()] = it }
      }
    }
  }

  open fun destroyApp(activity: Activity) {
    val context = reactContext ?: return
    if (context.currentActivity === activity) context.currentActivity = null
  }
}
