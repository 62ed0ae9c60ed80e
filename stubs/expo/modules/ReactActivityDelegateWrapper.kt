/* Stand-in for Expo's ReactActivityDelegateWrapper: hands every call on to the wrapped delegate. */
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: Activity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  /**
   * Only forwards; Expo's wrapper also notifies packages' activity lifecycle listeners.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun loadApp(mainComponentName: String) = delegate.loadApp(mainComponentName)

  override fun onDestroy() = delegate.onDestroy()
}
