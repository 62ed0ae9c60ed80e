/*
 * Rejects the promise when opening fails. preview_not_ready gets E_PREVIEW_NOT_READY and leaves
 * all session state untouched. Any other message gets E_OPEN_FAILED, after optional cleanup.
 */
package com.welvitec.camera

import expo.modules.kotlin.Promise

internal class OpenErrorHandler(
  private val promise: Promise,
  private val processState: ProcessState,
  private val token: Long
) : (String) -> Unit {
  override fun invoke(message: String) {
    if (message == "preview_not_ready") {
      promise.reject("E_PREVIEW_NOT_READY", message, null)
      return
    }
    // Cleanup runs only while the stored token still equals this handler's token. A failure whose
    // token no longer matches leaves the current session in place.
    if (ProcessState.getSessionToken(processState) == token) {
      ProcessState.getSession(processState)?.releaseResources()
      ProcessState.setSession(processState, null)
      ProcessState.setActiveSession(null)
    }
    promise.reject("E_OPEN_FAILED", message, null)
  }
}
