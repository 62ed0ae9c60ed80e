/*
 * Returns the KType of Double marked nullable, on each invocation.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object NullableDoubleTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Double?>()
}
