package com.welvitec.camera

import android.app.Activity
import android.view.TextureView
import androidx.camera.view.m_2

// PLACEHOLDER (skeleton): to be written under issue 10/11.
class CameraSession(
  activity: Activity,
  barcodeEmitter: (List<Map<String, Any?>>) -> Unit,
  errorEmitter: (String) -> Unit,
  salvagedEmitter: (Map<String, Any?>) -> Unit,
  scanCapabilityEmitter: (Map<String, Any?>) -> Unit,
  val outputDir: String,
  layoutDualPhysical: Boolean,
) {
  class ResultTarget(val onSuccess: (Map<String, Any?>) -> Unit, val onError: (String) -> Unit)

  class PendingResult(val onSuccess: (Map<String, Any?>) -> Unit, val onError: (String) -> Unit, val path: String, val startedAt: Long)

  val encodeSizePair: Pair<Int, Int> get() = TODO()
  val sensorOrientation: Int get() = TODO()

  fun openSession(requestedMode: String, primaryCameraId: String, secondaryEnabled: Boolean, resultTarget: ResultTarget): Unit = TODO()
  fun releaseResources(): Unit = TODO()
  fun isReady(): Boolean = TODO()
  fun isActive(): Boolean = TODO()
  fun isRecording(): Boolean = TODO()
  fun hasRecentLiveFrames(): Boolean = TODO()
  fun hasFilterMatch(): Boolean = TODO()
  fun setTorchEnabled(enabled: Boolean): Boolean = TODO()
  fun setTorchRequested(requested: Boolean): Unit = TODO()
  fun setZoomRatio2(ratio: Float): Unit = TODO()
  fun setLockedOrientation(orientation: String): Unit = TODO()
  fun setScanCategories(categories: List<String>): Unit = TODO()
  fun setScanScope(shape: String): Unit = TODO()
  fun attachPreview(view: TextureView): Unit = TODO()
  fun detachPreview(view: TextureView): Unit = TODO()
  fun onPreviewViewAvailable(view: m_2): Unit = TODO()
  fun onResume(): Unit = TODO()
  fun handleBackgroundTimeout(): Boolean = TODO()
  fun startRecording(
    outputPathFlv: String, primaryCameraId: String, secondaryCameraId: String, primaryFolderPath: String,
    secondaryFolderPath: String, manufacturer: String, resultTarget: ResultTarget,
  ): Unit = TODO()
  fun stopRecording(pending: PendingResult): Unit = TODO()
}
