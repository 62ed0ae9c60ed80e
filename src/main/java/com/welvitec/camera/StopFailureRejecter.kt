/*
 * Rejects the promise with code E_STOP_FAILED, the given message and no throwable.
 */
package com.welvitec.camera

import expo.modules.kotlin.Promise

internal class StopFailureRejecter(private val promise: Promise) : (String) -> Unit {
  override fun invoke(message: String) {
    promise.reject("E_STOP_FAILED", message, null)
  }
}
