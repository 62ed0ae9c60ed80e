/*
 * What the start sets up as the device and the JavaScript side would have it: a promise printer,
 * JSON-to-Java argument conversion, and external keyboard events.
 */
package example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.provider.Settings
import android.util.Range
import android.util.Size
import android.util.SizeF
import android.view.KeyEvent
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object Host {
  /** Log tags of the app's own code, printed by the start. */
  val tags = setOf("OceanConvert", "WatermarkModule", "PpCamera", "PpRecordService")

  /**
   * The device's cameras, as a phone would list them: a back camera "0" with flash and zoom 1–8x,
   * and a front camera "1"; an H.264 encoder, as Robolectric's MediaCodec shadow serves it; and a
   * system settings app that shows the app details page. Activities that nothing on the device
   * handles fail to start, as they do on a phone.
   */
  fun prepare() {
    val app = RuntimeEnvironment.getApplication()
    val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    for ((id, back) in listOf("0" to true, "1" to false)) {
      val c = ShadowCameraCharacteristics.newCameraCharacteristics()
      shadowOf(c).apply {
        set(CameraCharacteristics.LENS_FACING, if (back) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT)
        set(CameraCharacteristics.SENSOR_ORIENTATION, if (back) 90 else 270)
        set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back)
        set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(if (back) 5.6f else 2.8f))
        set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, if (back) 8f else 1f))
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
          .addOutputSize(ImageFormat.YUV_420_888, Size(1920, 1080)).addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720)).build())
      }
      shadowOf(cameras).addCamera(id, c)
    }
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) })
    shadowOf(app).checkActivities(true)
    val details = ComponentName("com.android.settings", "com.android.settings.AppDetails")
    shadowOf(app.packageManager).addActivityIfNotPresent(details)
    shadowOf(app.packageManager).addIntentFilterForActivity(details,
      IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
  }

  /** Shows the black content dialog with a plain view over the activity. */
  fun showDialog(activity: android.app.Activity) {
    val dialog = com.facebook.react.devsupport.InsetContentDialog(activity, android.widget.TextView(activity).apply { text = "content" })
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

  /** The scan gun, an external keyboard device as the system would report it. */
  private val scanner = ShadowInputDevice.makeInputDeviceNamed("scanner").also { ReflectionHelpers.setField(it, "mIsExternal", true) }

  fun external(event: KeyEvent): KeyEvent = event.also { Shadow.extract<ShadowInputEvent>(it).setDevice(scanner) }
}
