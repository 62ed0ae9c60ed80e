/*
 * Lets JavaScript read whether the user has accepted the privacy agreement.
 */
package cn.welvitec.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * JavaScript reaches this module under the name getName returns.
 */
class PrivacyGateModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "PrivacyGateModule"

    @ReactMethod
    fun isAccepted(promise: Promise) {
        // Resolves with the flag PrivacyGateActivity stores on agree, and false until agree has
        // been pressed, because isAccepted defaults to false; decline stores nothing.
        promise.resolve(PrivacyGateActivity.isAccepted(reactApplicationContext))
    }
}
