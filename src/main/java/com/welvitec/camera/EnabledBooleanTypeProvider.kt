/*
 * Supplies the reflected KType of non-null Boolean on every call.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object EnabledBooleanTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
