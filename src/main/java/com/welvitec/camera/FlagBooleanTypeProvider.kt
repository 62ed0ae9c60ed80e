/*
 * Returns the KType of non-null Boolean each time it is invoked.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object FlagBooleanTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
