/* Stand-in for React Native's ReactContextBaseJavaModule. */
package com.facebook.react.bridge

import android.app.Activity

/**
 * This stub takes only a non-null context, unlike React Native's class, which also has a
 * no-argument constructor.
 */
abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : NativeModule {
  val reactApplicationContext: ReactApplicationContext
    get() = context

  val currentActivity: Activity?
    get() = context.currentActivity

  override fun invalidate() {}
}
