/* Stand-in for Expo's Promise; it is the same type as Qc.t_2, whose i resolves. */
package expo.modules.kotlin

import Qc.t_2

interface Promise : t_2 {
  fun resolve(value: Any?)

  override fun i(value: Any?) = resolve(value)
}
