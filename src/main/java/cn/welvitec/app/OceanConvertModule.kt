/*
 * Exposes a native module named OceanConvertModule. Its two bridge methods forward purchase and
 * registration events from JavaScript to ConversionReporter.
 */
package cn.welvitec.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONException
import report.ConversionReporter

class OceanConvertModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "OceanConvertModule"

    @ReactMethod
    @Throws(JSONException::class)
    fun purchase(
        contentType: String,
        contentName: String,
        contentId: String,
        contentNumber: Double,
        paymentChannel: String,
        currency: String,
        isSuccess: Boolean,
        currencyAmount: Double
    ) {
        // JS numbers arrive as Double, and toInt() truncates toward zero, so a contentNumber of
        // 2.9 becomes 2 and a currencyAmount of 19.99 becomes 19.
        ConversionReporter.reportPurchase(
            contentType, contentName, contentId, contentNumber.toInt(),
            paymentChannel, currency, isSuccess, currencyAmount.toInt()
        )
    }

    @ReactMethod
    @Throws(JSONException::class)
    fun register(method: String, isSuccess: Boolean) {
        ConversionReporter.reportRegister(method, isSuccess)
    }
}
