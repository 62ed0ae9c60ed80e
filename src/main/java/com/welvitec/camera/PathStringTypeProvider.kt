/*
 * Returns the KType of non-null String each time it is called.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PathStringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
