/*
 * Forwards the payload map unchanged as the onScanCapability event through sendEvent.
 */
package com.welvitec.camera

internal class ScanCapabilityEmitter(private val processState: ProcessState) : (Map<String, Any?>) -> Unit {
  override fun invoke(payload: Map<String, Any?>) {
    processState.sendEvent("onScanCapability", payload)
  }
}
