/*
 * Yields the KType of non-null String each time this object is called.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ArgumentStringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
