/* Stand-in for Kotlin's reflection factory under its shipped name: m gives a non-null type, f a nullable one. */
package kotlin.jvm.internal

import types.TypeDescriptor

object M_2 {
  @JvmStatic fun m(type: Class<*>): TypeDescriptor = TypeDescriptor(type, false)

  @JvmStatic fun f(type: Class<*>): TypeDescriptor = TypeDescriptor(type, true)
}
