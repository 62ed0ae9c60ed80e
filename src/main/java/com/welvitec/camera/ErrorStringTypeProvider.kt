/*
 * Returns the reflected KType of non-null String whenever it is invoked.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ErrorStringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
