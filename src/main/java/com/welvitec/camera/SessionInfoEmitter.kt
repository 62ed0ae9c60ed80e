/*
 * Hands the info map, with sessionToken added as a decimal string, to the promise's i method.
 */
package com.welvitec.camera

import Qc.t_2

internal class SessionInfoEmitter(
  private val promise: t_2,
  private val sessionToken: Long
) : (Map<String, Any?>) -> Unit {
  override fun invoke(info: Map<String, Any?>) {
    // The pair added by plus replaces any sessionToken key already in info.
    val payload = info + ("sessionToken" to sessionToken.toString())
    promise.i(payload)
  }
}
