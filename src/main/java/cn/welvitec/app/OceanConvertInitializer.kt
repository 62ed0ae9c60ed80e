/*
 * Starts a one-time background call to D5.a_2.d.d with an InitEventLogger attached to its options;
 * the first attempt needs an Activity.
 */
package cn.welvitec.app

import F5.a_2

import android.app.Activity
import android.content.Context
import android.util.Log

object OceanConvertInitializer {
    @Volatile
    private var initialized = false

    fun ensureInitialized(context: Context, activity: Activity?): Boolean {
        if (initialized) {
            return true
        }
        // Without an activity nothing starts and false is returned, so a later call can still
        // start it.
        if (activity == null) {
            return false
        }
        // The flag is set before the thread starts, so later calls return true whatever the
        // background call's outcome; a throw from it is only logged.
        synchronized(this) {
            if (initialized) {
                return true
            }
            initialized = true
        }
        val options = a_2()
        options.i(InitEventLogger())
        Thread(
            Runnable {
                try {
                    D5.a_2.d.d(context, options, activity)
                } catch (throwable: Throwable) {
                    Log.e("OceanConvert", "init exception", throwable)
                }
            },
        ).start()
        return true
    }
}
