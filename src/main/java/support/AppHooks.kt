package support

import android.content.Context

// PLACEHOLDER (skeleton): to be written under issue 10.
object AppHooks {
  fun register(appContext: Context, listener: (String) -> Unit) = Unit
  fun unregister() = Unit
}
