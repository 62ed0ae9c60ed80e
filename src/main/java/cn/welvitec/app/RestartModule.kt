/*
 * Restarts the app from JavaScript by launching MainActivity in a fresh task.
 */
package cn.welvitec.app

import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RestartModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "RestartModule"

    @ReactMethod
    fun restart() {
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK drops
        // the task's existing activities, so MainActivity starts fresh at the root.
        val intent = Intent(reactApplicationContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        reactApplicationContext.startActivity(intent)
        // Finishes the activity JavaScript was running in; with no current activity, only the new
        // task's start takes effect.
        currentActivity?.finish()
    }
}
