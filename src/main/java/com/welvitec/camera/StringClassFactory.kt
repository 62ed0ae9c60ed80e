/*
 * Acts as a no-argument function returning the TypeDescriptor that M_2.f gives for String's Java
 * class.
 */
package com.welvitec.camera

import kotlin.jvm.internal.M_2

import types.TypeDescriptor

object StringClassFactory : Function0<TypeDescriptor> {
    override fun invoke(): TypeDescriptor = M_2.f(String::class.java)
}
