/*
 * Returns the KType of String marked nullable, whenever it is invoked.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object NullableStringValueTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
