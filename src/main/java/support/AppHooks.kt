/*
 * Watches the device orientation for the camera module: register starts an orientation listener
 * that calls back with the name of the quarter the device is turned to, only when it changes;
 * unregister stops it.
 */
package support

import android.content.Context
import android.view.OrientationEventListener

object AppHooks {
  /** Orientation names by quarter turn: index * 90 is the clockwise rotation in degrees. */
  val names = listOf("portrait", "landscape-right", "portrait-upside-down", "landscape-left")

  private var watcher: OrientationEventListener? = null

  fun register(appContext: Context, listener: (String) -> Unit) {
    unregister()
    watcher = object : OrientationEventListener(appContext) {
      private var last = ""

      override fun onOrientationChanged(degrees: Int) {
        if (degrees == ORIENTATION_UNKNOWN) return
        val name = names[((degrees + 45) / 90) % 4]
        if (name != last) {
          last = name
          listener(name)
        }
      }
    }.apply { if (canDetectOrientation()) enable() }
  }

  fun unregister() {
    watcher?.disable()
    watcher = null
  }
}
