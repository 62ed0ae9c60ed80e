package com.welvitec.camera

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import androidx.camera.view.m_2

// PLACEHOLDER (skeleton): to be written under issue 10/11.
class CameraSession(
  private val activity: Activity,
  barcodeEmitter: (List<Map<String, Any?>>) -> Unit,
  errorEmitter: (String) -> Unit,
  private val salvagedEmitter: (Map<String, Any?>) -> Unit,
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

  // Recording (issue 11): the recorder, the stop being finalized, and the results posted to main.

  @Volatile
  private var recorder: LiveCameraRecorder? = null

  @Volatile
  private var pendingStop: PendingResult? = null
  private val recordResults = Handler(Looper.getMainLooper())

  fun isRecording(): Boolean = recorder?.isRecording() == true

  /**
   * Records primaryCameraId to outputPathFlv; the result target is settled on the main thread, and
   * the foreground service runs from the start to the end of the recording.
   */
  fun startRecording(
    outputPathFlv: String, primaryCameraId: String, secondaryCameraId: String, primaryFolderPath: String,
    secondaryFolderPath: String, manufacturer: String, resultTarget: ResultTarget,
  ) {
    if (recorder != null) return resultTarget.onError("already_recording")
    val created = LiveCameraRecorder(activity.applicationContext, primaryCameraId, outputPathFlv, "high", sensorOrientation) { info ->
      recordResults.post { endRecording(); salvagedEmitter(info) }
    }
    recorder = created
    created.start({ info ->
      recordResults.post {
        PpRecordService.start(activity)
        resultTarget.onSuccess(info)
      }
    }, { message -> recordResults.post { endRecording(); resultTarget.onError(message) } })
  }

  fun stopRecording(pending: PendingResult) {
    val current = recorder
    if (current == null || !current.isRecording() || pendingStop != null) return pending.onError("not_recording")
    pendingStop = pending
    current.stop({ info -> recordResults.post { endRecording(); pending.onSuccess(info) } }, { message ->
      recordResults.post { endRecording(); pending.onError(message) }
    })
  }

  /**
   * Finalizes a recording left running in the background and reports it as salvaged. Returns false
   * while a recording is still starting or a stop is still finalizing, so it is looked at again
   * later; true when there is nothing (more) to do.
   */
  fun handleBackgroundTimeout(): Boolean {
    val current = recorder ?: return true
    if (pendingStop != null || !current.isRecording()) return false
    current.stop({ info -> recordResults.post { endRecording(); salvagedEmitter(info + ("reason" to "background_timeout")) } }, { message ->
      recordResults.post { endRecording(); Log.w("PpCamera", "background finalize failed: $message") }
    })
    return true
  }

  private fun endRecording() {
    recorder = null
    pendingStop = null
    PpRecordService.stop(activity)
  }
}
