/*
 * Hands the received info map unchanged to promise.resolve.
 */
package com.welvitec.camera

import expo.modules.kotlin.Promise

private class SessionInfoResolver(private val promise: Promise) : (Map<String, Any?>) -> Unit {
  override fun invoke(info: Map<String, Any?>) {
    promise.resolve(info)
  }
}
