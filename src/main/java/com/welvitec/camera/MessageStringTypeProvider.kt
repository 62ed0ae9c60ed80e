/*
 * Supplies the KType of non-null String on every call, through typeOf.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object MessageStringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
