/*
 * Hands the info map, with sessionToken added as a decimal string, to promise.resolve.
 */
package com.welvitec.camera

import expo.modules.kotlin.Promise

internal class SessionInfoEmitter(
  private val promise: Promise,
  private val sessionToken: Long
) : (Map<String, Any?>) -> Unit {
  override fun invoke(info: Map<String, Any?>) {
    // The pair added by plus replaces any sessionToken key already in info.
    val payload = info + ("sessionToken" to sessionToken.toString())
    promise.resolve(payload)
  }
}
