/*
 * Acts as a no-argument function passing the primitive boolean class, java.lang.Boolean.TYPE, to
 * Reflection.typeOf for a KType.
 */
package com.welvitec.camera

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object BooleanClassFactory : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(java.lang.Boolean.TYPE)
}
