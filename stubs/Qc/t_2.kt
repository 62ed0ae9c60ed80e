/* Stand-in for the Expo promise interface under its shipped name: i resolves, reject rejects. */
package Qc

interface t_2 {
  fun i(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
