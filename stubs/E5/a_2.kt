/*
 * Stand-in for the ad/attribution SDK's callback interface, under its shipped name: c init
 * success, b init failure, a other error, e event sent, d event send failure.
 */
package E5

interface a_2 {
  fun c()

  fun b(reason: Int, throwable: Throwable?)

  fun a(reason: Int, throwable: Throwable?)

  fun e(eventName: String, requestId: String)

  fun d(eventName: String, code: Int, requestId: String, error: Throwable?)
}
