/*
 * What the start sets up as the device and the JavaScript side would have it: a promise printer,
 * JSON-to-Java argument conversion, and external keyboard events.
 */
package example

import android.media.MediaFormat
import android.view.KeyEvent
import org.json.JSONObject
import org.robolectric.shadows.ShadowMediaCodec

object Host {
  /** Log tags of the app's own code, printed by the start. */
  val tags = setOf("OceanConvert", "WatermarkModule", "PpCamera", "PpRecordService")

  /** The device's H.264 encoder, as Robolectric's MediaCodec shadow serves it. */
  fun prepare() {
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) })
  }

  /** Shows the black content dialog with a plain view over the activity. */
  fun showDialog(activity: android.app.Activity) {
    val dialog = com.facebook.react.devsupport.Z(activity, android.widget.TextView(activity).apply { text = "content" })
    dialog.show()
    val color = (dialog.window!!.decorView.background as android.graphics.drawable.ColorDrawable).color
    println("dialog ${dialog.javaClass.simpleName} showing=${dialog.isShowing} window background=#%08X".format(color))
  }

  class Printer(private val name: String) : expo.modules.kotlin.Promise, com.facebook.react.bridge.Promise {
    override fun resolve(value: Any?) = println("$name resolved: $value")

    override fun reject(code: String, message: String?) = println("$name rejected: $code $message")

    override fun reject(code: String, message: String?, cause: Throwable?) = reject(code, message)
  }

  fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null || value == JSONObject.NULL -> null
    type == String::class.java -> value.toString()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
    else -> value
  }

  fun external(event: KeyEvent): KeyEvent = event
}
