/* Stand-in for Expo's Promise: resolve resolves, reject rejects. */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
