/*
 * Acts as a no-argument function passing String's Java class to Reflection.typeOf, not
 * Reflection.nullableTypeOf, and returning the resulting KType.
 */
package com.welvitec.camera

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringPrimitiveClassFactory : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
