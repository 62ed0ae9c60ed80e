/*
 * Starts the app as the launcher would, with consent given unless asked otherwise, and calls its
 * modules as the JavaScript side does; promises and events are recorded for assertions.
 */
package testsupport

import android.app.Activity
import android.content.Context
import android.os.Looper
import cn.welvitec.app.MainActivity
import com.facebook.react.ReactApplication
import expo.modules.ReactNativeHostWrapper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

class TestPromise : expo.modules.kotlin.Promise, com.facebook.react.bridge.Promise {
  var settled = 0
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    settled++
    this.value = value
  }

  override fun reject(code: String, message: String?) {
    settled++
    this.code = code
    this.message = message
  }

  override fun reject(code: String, message: String?, cause: Throwable?) = reject(code, message)
}

object AppHarness {
  fun giveConsent(accepted: Boolean = true) {
    RuntimeEnvironment.getApplication().getSharedPreferences("privacy_gate", Context.MODE_PRIVATE)
      .edit().putBoolean("accepted", accepted).commit()
  }

  fun start(consent: Boolean = true): ActivityController<MainActivity> {
    giveConsent(consent)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  fun host(activity: Activity): ReactNativeHostWrapper =
    (activity.application as ReactApplication).reactNativeHost as ReactNativeHostWrapper

  /** Events sent to JavaScript by Expo modules and React Native modules, as (name, payload). */
  fun events(activity: Activity): MutableList<Pair<String, Any?>> {
    val events = java.util.Collections.synchronizedList(ArrayList<Pair<String, Any?>>())
    host(activity).appContext!!.eventListeners += { name, body -> events += name to body }
    host(activity).reactContext!!.eventListeners += { name, body -> events += name to body }
    return events
  }

  /** Calls an Expo module function with plain JSON-like values, as JavaScript would. */
  fun call(activity: Activity, module: String, function: String, vararg args: Any?): TestPromise {
    val promise = TestPromise()
    host(activity).expoModules.getValue(module).definition.functions.getValue(function).call(args.toList(), promise)
    return promise
  }

  /** Lets background threads and the main looper run for about ms milliseconds. */
  fun idle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    do {
      Thread.sleep(10)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    } while (System.currentTimeMillis() < end)
  }

  /** Waits up to ms for the promise to settle, running the main looper meanwhile. */
  fun await(promise: TestPromise, ms: Long = 5000): TestPromise {
    val end = System.currentTimeMillis() + ms
    while (promise.settled == 0 && System.currentTimeMillis() < end) idle(20)
    return promise
  }
}
