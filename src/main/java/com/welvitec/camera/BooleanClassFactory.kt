/*
 * Acts as a no-argument function passing the primitive boolean class, java.lang.Boolean.TYPE, to
 * M_2.m for a TypeDescriptor.
 */
package com.welvitec.camera

import kotlin.jvm.internal.M_2

import types.TypeDescriptor

object BooleanClassFactory : Function0<TypeDescriptor> {
    override fun invoke(): TypeDescriptor = M_2.m(java.lang.Boolean.TYPE)
}
