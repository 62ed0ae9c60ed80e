/* Stand-in for React Native's ReactMethod annotation, kept at run time so callers can find the methods. */
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)
