/*
 * Rejects the promise with code E_STOP_FAILED, the given message and no throwable.
 */
package com.welvitec.camera

import Qc.t_2

internal class StopFailureRejecter(private val promise: t_2) : (String) -> Unit {
  override fun invoke(message: String) {
    promise.reject("E_STOP_FAILED", message, null)
  }
}
