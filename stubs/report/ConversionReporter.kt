/* Stand-in for the ad/attribution SDK's conversion reports: each builds its event from the arguments and sends it. */
package report

import org.json.JSONObject

object ConversionReporter {
  @JvmStatic
  fun reportPurchase(
    contentType: String, contentName: String, contentId: String, contentNumber: Int,
    paymentChannel: String, currency: String, isSuccess: Boolean, currencyAmount: Int,
  ) {
    val params = JSONObject()
      .put("content_type", contentType).put("content_name", contentName).put("content_id", contentId)
      .put("content_number", contentNumber).put("payment_channel", paymentChannel).put("currency", currency)
      .put("is_success", isSuccess).put("currency_amount", currencyAmount)
    D5.a_2.d.send("purchase", params)
  }

  @JvmStatic
  fun reportRegister(method: String, isSuccess: Boolean) {
    D5.a_2.d.send("register", JSONObject().put("method", method).put("is_success", isSuccess))
  }
}
