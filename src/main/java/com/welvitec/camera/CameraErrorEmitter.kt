/*
 * Sends each message as an onCameraError event, under the key message.
 */
package com.welvitec.camera

internal class CameraErrorEmitter(private val processState: ProcessState) : (String) -> Unit {
  override fun invoke(message: String) {
    processState.sendEvent("onCameraError", mapOf("message" to message))
  }
}
