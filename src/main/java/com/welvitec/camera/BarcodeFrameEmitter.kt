/*
 * Emits onBarcodeFrame with the candidate list, the elapsedRealtime timestamp and a frame id. The
 * id is taken by incrementing ProcessState's frame-id counter, so every frame advances that
 * shared counter by one.
 */
package com.welvitec.camera

import android.os.SystemClock

internal class BarcodeFrameEmitter(private val processState: ProcessState) : (List<Map<String, Any?>>) -> Unit {
  override fun invoke(candidates: List<Map<String, Any?>>) {
    processState.sendEvent(
      "onBarcodeFrame",
      mapOf(
        "candidates" to candidates,
        "frameId" to ProcessState.getFrameIdCounter(processState).incrementAndGet(),
        "ts" to SystemClock.elapsedRealtime()
      )
    )
  }
}
