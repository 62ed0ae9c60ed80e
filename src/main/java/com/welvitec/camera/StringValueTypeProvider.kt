/*
 * Yields the KType of non-null String on every call, through typeOf.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StringValueTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
