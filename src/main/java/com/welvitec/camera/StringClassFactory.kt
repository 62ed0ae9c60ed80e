/*
 * Acts as a no-argument function returning the KType that Reflection.nullableTypeOf gives for
 * String's Java class.
 */
package com.welvitec.camera

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringClassFactory : Function0<KType> {
    override fun invoke(): KType = Reflection.nullableTypeOf(String::class.java)
}
