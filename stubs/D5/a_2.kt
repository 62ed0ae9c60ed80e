/*
 * Stand-in for the ad/attribution SDK's entry point, under its shipped name; an ad service, not
 * rebuilt, and it sends nothing over the network. d.d(context, options, activity) keeps the
 * options and reports the outcome through their callback: success, or failure with a reason when
 * the context (reason 1) or the activity (reason 2) is missing. ConversionReporter sends events
 * through send.
 */
package D5

import android.app.Activity
import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.util.UUID

class a_2 {
  @Volatile var options: F5.a_2? = null
    private set

  fun d(context: Context?, options: F5.a_2, activity: Activity?) {
    val reason = when {
      context == null -> 1
      activity == null -> 2
      else -> 0
    }
    if (reason != 0) {
      options.callback?.b(reason, IllegalArgumentException(if (reason == 1) "context is null" else "activity is null"))
      return
    }
    this.options = options
    options.callback?.c()
  }

  /** Reports the event as sent under a new request id, or as failed (code -1) before a successful init. */
  fun send(eventName: String, params: JSONObject) {
    val requestId = UUID.randomUUID().toString()
    Log.i("OceanConvert", "report $eventName $params")
    val callback = options?.callback
    if (callback == null) {
      Log.e("OceanConvert", "event send failure name=$eventName reason=-1 requestId=$requestId: sdk not initialised")
      return
    }
    callback.e(eventName, requestId)
  }

  companion object {
    @JvmField val d = a_2()
  }
}
