/*
 * Returns the KType of List of non-null String, keeping the type argument.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StringListTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
