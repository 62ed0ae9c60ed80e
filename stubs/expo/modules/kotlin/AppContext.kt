/* Stand-in for Expo's AppContext: the react context, the current activity and the event listeners. */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class AppContext(val reactContext: Context?, private val activity: () -> Activity?) {
  interface ActivityProvider {
    val currentActivity: Activity?
  }

  val activityProvider: ActivityProvider? = object : ActivityProvider {
    override val currentActivity: Activity?
      get() = activity()
  }

  val eventListeners = CopyOnWriteArrayList<(String, Map<String, Any?>) -> Unit>()
}
