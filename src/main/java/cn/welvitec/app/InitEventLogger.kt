/*
 * Implements the a_2 callbacks by logging each one under the same tag: c and e at info level, and
 * b, a and d at error level with their throwable.
 */
package cn.welvitec.app

import E5.a_2

import android.util.Log

class InitEventLogger : a_2 {
    override fun c() {
        Log.i("OceanConvert", "init success")
    }

    /**
     * The reason code is logged as a raw integer without being interpreted.
     */
    override fun b(reason: Int, throwable: Throwable?) {
        Log.e("OceanConvert", "init failure reason=$reason", throwable)
    }

    override fun a(reason: Int, throwable: Throwable?) {
        Log.e("OceanConvert", "other error reason=$reason", throwable)
    }

    override fun e(eventName: String, requestId: String) {
        Log.i("OceanConvert", "event sent name=$eventName requestId=$requestId")
    }

    override fun d(eventName: String, code: Int, requestId: String, error: Throwable?) {
        Log.e(
            "OceanConvert",
            "event send failure name=$eventName reason=$code requestId=$requestId",
            error,
        )
    }
}
