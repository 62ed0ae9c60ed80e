/*
 * Makes the same call as StringClassFactory: a no-argument function passing String's Java class to
 * Reflection.nullableTypeOf.
 */
package com.welvitec.camera

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringTypeFactory : Function0<KType> {
    override fun invoke(): KType = Reflection.nullableTypeOf(String::class.java)
}
