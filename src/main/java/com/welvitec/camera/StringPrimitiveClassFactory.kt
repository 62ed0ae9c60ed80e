/*
 * Acts as a no-argument function passing String's Java class to M_2.m, not M_2.f, and returning
 * the resulting TypeDescriptor.
 */
package com.welvitec.camera

import kotlin.jvm.internal.M_2

import types.TypeDescriptor

object StringPrimitiveClassFactory : Function0<TypeDescriptor> {
    override fun invoke(): TypeDescriptor = M_2.m(String::class.java)
}
