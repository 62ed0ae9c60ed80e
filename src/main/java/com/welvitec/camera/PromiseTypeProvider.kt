/*
 * Returns the KType of non-null t_2 on each invocation.
 */
package com.welvitec.camera

import Qc.t_2
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PromiseTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<t_2>()
}
