/*
 * Yields the reflected KType of non-null String whenever this object is invoked.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object IdStringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
