/*
 * Lets JavaScript hide the splash overlay once its first screen is ready.
 */
package cn.welvitec.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SplashOverlayModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "SplashOverlayModule"

    @ReactMethod
    fun hide() {
        SplashScreenHelper.hide()
    }
}
