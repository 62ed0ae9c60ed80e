/*
 * Rejects the promise with code E_START_FAILED, the given message and no throwable.
 */
package com.welvitec.camera

import expo.modules.kotlin.Promise

internal class StartFailureRejecter(private val promise: Promise) : (String) -> Unit {
  override fun invoke(message: String) {
    promise.reject("E_START_FAILED", message, null)
  }
}
