/*
 * Returns the KType of String marked nullable, on each invocation.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object NullableStringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
