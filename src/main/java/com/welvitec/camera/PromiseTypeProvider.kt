/*
 * Returns the KType of non-null Promise on each invocation.
 */
package com.welvitec.camera

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PromiseTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
