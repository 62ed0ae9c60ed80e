/*
 * Returns the KType of String marked nullable, whenever it is called.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object OptionalStringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
