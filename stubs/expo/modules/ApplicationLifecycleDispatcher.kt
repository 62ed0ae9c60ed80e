/* Stand-in for Expo's ApplicationLifecycleDispatcher: no linked package listens to the application's lifecycle. */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
