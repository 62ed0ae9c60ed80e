/*
 * Supplies the KType of String marked nullable, on every invocation.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object SecondaryStringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
