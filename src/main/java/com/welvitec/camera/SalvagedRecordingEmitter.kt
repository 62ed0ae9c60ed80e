/*
 * Forwards the payload map unchanged as the onRecordingSalvaged event through sendEvent.
 */
package com.welvitec.camera

internal class SalvagedRecordingEmitter(private val processState: ProcessState) : (Map<String, Any?>) -> Unit {
  override fun invoke(payload: Map<String, Any?>) {
    processState.sendEvent("onRecordingSalvaged", payload)
  }
}
