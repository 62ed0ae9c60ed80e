/*
 * Returns the reflected KType for non-null String whenever it is invoked.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
