/*
 * Makes the same call as StringClassFactory: a no-argument function passing String's Java class to
 * M_2.f.
 */
package com.welvitec.camera

import kotlin.jvm.internal.M_2

import types.TypeDescriptor

object StringTypeFactory : Function0<TypeDescriptor> {
    override fun invoke(): TypeDescriptor = M_2.f(String::class.java)
}
