/*
 * Returns the KType of non-null Boolean each time it is called.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object BooleanTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
