/*
 * Stand-in for React Native's ReactApplicationContext: the application context, the current
 * activity, and the device event emitter, whose events reach the listeners registered here.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  @Volatile var currentActivity: Activity? = null
  val eventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()

  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      eventListeners.forEach { it(eventName, data) }
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getJSModule(type: Class<T>): T {
    require(type == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { "no JS module ${type.name}" }
    return emitter as T
  }
}
