/*
 * Rejects the promise with code E_START_FAILED, the given message and no throwable.
 */
package com.welvitec.camera

import Qc.t_2

internal class StartFailureRejecter(private val promise: t_2) : (String) -> Unit {
  override fun invoke(message: String) {
    promise.reject("E_START_FAILED", message, null)
  }
}
