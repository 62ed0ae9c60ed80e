/*
 * Supplies the KType of non-null Boolean on every invocation, through typeOf.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object BooleanFlagTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
