/*
 * One camera2 session behind the PpCamera module. openSession picks the camera (the given id, or
 * the first one facing the requested mode), sizes it through CameraProfiles, opens it on its own
 * thread and settles the open result once the capture session runs. Frames go to a YUV
 * ImageReader, where zxing looks for the barcode categories asked for inside the scan scope, and
 * to the current TextureView when it has a texture. Torch and zoom are applied by rebuilding the
 * repeating request; every zoom change reports the field of view through onScanCapability.
 */
package com.welvitec.camera

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.camera.view.PreviewView
import app.camera.CameraProfiles
import app.camera.TraceLogger
import app.camera.ZoomRange
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import support.AppHooks

class CameraSession(
  activity: Activity,
  private val barcodeEmitter: (List<Map<String, Any?>>) -> Unit,
  private val errorEmitter: (String) -> Unit,
  private val salvagedEmitter: (Map<String, Any?>) -> Unit,
  private val scanCapabilityEmitter: (Map<String, Any?>) -> Unit,
  val configKey: String,
  layoutDualPhysical: Boolean,
) {
  class ResultTarget(val onSuccess: (Map<String, Any?>) -> Unit, val onError: (String) -> Unit)

  class PendingResult(val onSuccess: (Map<String, Any?>) -> Unit, val onError: (String) -> Unit, val path: String, val startedAt: Long)

  private val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
  private val thread = HandlerThread("pp-camera").apply { start() }
  private val handler = Handler(thread.looper)
  private var chars: CameraCharacteristics? = null
  private var cameraId = ""
  private var device: CameraDevice? = null
  private var capture: CameraCaptureSession? = null
  private var reader: ImageReader? = null
  private var textureView: TextureView? = null
  private var previewSurface: Surface? = null
  @Volatile private var pending: ResultTarget? = null
  @Volatile private var ready = false
  @Volatile private var lastFrameAt = 0L
  @Volatile private var torch = false
  @Volatile private var zoom = 1f
  private var lockedOrientation = ""
  @Volatile private var formats = emptyList<BarcodeFormat>()
  @Volatile private var scope = "full"
  private val decoder = MultiFormatReader()

  /** The size asked of the encoder (first) and of the frames the session reads (second). */
  var encodeSizePair: Pair<Int, Int> = 0 to 0
    private set
  private var frameSize = 0 to 0
  /** The CameraProfiles quality that both the session's sizes and its recorder's are picked for. */
  private val quality = "high"
  val sensorOrientation: Int get() = chars?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

  fun openSession(requestedMode: String, primaryCameraId: String, secondaryEnabled: Boolean, resultTarget: ResultTarget) {
    pending = resultTarget
    if (CameraPreviewController.getPreviewView() == null && CameraPreviewController.getTextureView() == null) return fail("preview_not_ready")
    if (!CameraProfiles.isCurrentDeviceAllowed()) return fail("device_not_supported")
    val ids = manager.cameraIdList.toList()
    val facing = if (requestedMode == "front") CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
    cameraId = primaryCameraId.takeIf { it in ids }
      ?: ids.firstOrNull { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing }
      ?: return fail("no_camera")
    val c = manager.getCameraCharacteristics(cameraId).also { chars = it }
    // The first candidate whose frame size the camera offers for YUV output; otherwise the last.
    val offered = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.getOutputSizes(ImageFormat.YUV_420_888).orEmpty()
      .map { it.width to it.height }
    val candidates = CameraProfiles.resolutionCandidates(quality)
    val chosen = candidates.firstOrNull { it.second in offered } ?: candidates.last()
    encodeSizePair = chosen.first
    frameSize = chosen.second
    TraceLogger.log("session", "open id=$cameraId mode=$requestedMode encode=$encodeSizePair frames=$frameSize")
    try {
      manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
          device = camera
          startCapture()
        }

        override fun onDisconnected(camera: CameraDevice) = lost(camera, "camera_disconnected")

        override fun onError(camera: CameraDevice, error: Int) = lost(camera, "camera_error_$error")
      }, handler)
    } catch (e: Exception) {
      fail("open_failed: ${e.message}")
    }
  }

  private fun lost(camera: CameraDevice, message: String) {
    camera.close()
    if (device !== camera && pending == null) return
    device = null
    ready = false
    failOrReport(message)
  }

  /** Settles a pending open with an error. */
  private fun fail(message: String) {
    val target = pending ?: return
    pending = null
    target.onError(message)
  }

  /** Fails a pending open; with none pending, the failure goes out as onCameraError. */
  private fun failOrReport(message: String) {
    if (pending != null) fail(message) else errorEmitter(message)
  }

  /** (Re)builds the capture session on the frame reader and the current texture, if any. */
  private fun startCapture() {
    val camera = device ?: return
    runCatching { capture?.close() }
    capture = null
    val frames = reader ?: ImageReader.newInstance(frameSize.first, frameSize.second, ImageFormat.YUV_420_888, 2).also {
      reader = it
      it.setOnImageAvailableListener({ r -> onFrame(r) }, handler)
    }
    previewSurface?.release()
    previewSurface = textureView?.surfaceTexture?.let { Surface(it) }
    val outputs = listOfNotNull(frames.surface, previewSurface)
    try {
      @Suppress("DEPRECATION")
      camera.createCaptureSession(outputs, object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
          if (device !== camera) return session.close()
          capture = session
          applyRequest()
          ready = true
          val target = pending ?: return
          pending = null
          target.onSuccess(mapOf("width" to encodeSizePair.first, "height" to encodeSizePair.second, "sensorOrientation" to sensorOrientation,
            "fps" to 30, "videoMime" to "", "hasTorch" to hasFlashUnit()))
          reportCapability()
        }

        override fun onConfigureFailed(session: CameraCaptureSession) = failOrReport("configure_failed")
      }, handler)
    } catch (e: Exception) {
      failOrReport("configure_failed: ${e.message}")
    }
  }

  private fun applyRequest() {
    val session = capture ?: return
    val camera = device ?: return
    val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
    listOfNotNull(reader?.surface, previewSurface).forEach { request.addTarget(it) }
    request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
    request.set(CaptureRequest.FLASH_MODE, if (torch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
    request.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
    runCatching { session.setRepeatingRequest(request.build(), null, handler) }
      .onFailure { errorEmitter("request_failed: ${it.message}") }
  }

  private fun zoomRange(): ZoomRange =
    chars?.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let { ZoomRange(it.lower, it.upper) } ?: ZoomRange(1f, 1f)

  private fun reportCapability() {
    val fov = FovCalculator.computeFov(manager, cameraId, zoom)
    scanCapabilityEmitter(mapOf("cameraId" to cameraId, "zoom" to zoom.toDouble(), "fovScale" to fov.scale, "lens" to fov.lensKind,
      "reason" to fov.reason, "categories" to formats.map { it.name }))
  }

  private fun onFrame(r: ImageReader) {
    val image = runCatching { r.acquireLatestImage() }.getOrNull() ?: return
    lastFrameAt = SystemClock.elapsedRealtime()
    try {
      if (formats.isEmpty()) return
      val plane = image.planes[0]
      val w = image.width
      val h = image.height
      val data = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
      // full: the whole frame; square: the centred square of 60% of the short side; strip: the
      // middle third of the height across the full width.
      val side = minOf(w, h) * 3 / 5
      val (left, top, cw, ch) = when (scope) {
        "square" -> listOf((w - side) / 2, (h - side) / 2, side, side)
        "strip" -> listOf(0, h / 3, w, h / 3)
        else -> listOf(0, 0, w, h)
      }
      val source = PlanarYUVLuminanceSource(data, plane.rowStride, h, left, top, cw, ch, false)
      val result = runCatching { decoder.decodeWithState(BinaryBitmap(HybridBinarizer(source))) }.getOrNull() ?: return
      val degrees = AppHooks.names.indexOf(lockedOrientation).coerceAtLeast(0) * 90
      barcodeEmitter(listOf(mapOf("text" to result.text, "format" to result.barcodeFormat.name,
        "points" to result.resultPoints.orEmpty().map { listOf((it.x + left).toDouble(), (it.y + top).toDouble()) },
        "frameWidth" to w, "frameHeight" to h, "rotation" to CameraProfiles.rotationDelta(sensorOrientation, degrees))))
    } finally {
      decoder.reset()
      image.close()
    }
  }

  fun releaseResources() {
    ready = false
    fail("released")
    closeCamera()
    runCatching { reader?.close() }
    reader = null
    thread.quitSafely()
  }

  /** Closes the capture session and the camera device, and releases the preview surface. */
  private fun closeCamera() {
    runCatching { capture?.close() }
    runCatching { device?.close() }
    previewSurface?.release()
    capture = null
    device = null
    previewSurface = null
  }

  fun isReady(): Boolean = ready
  fun isActive(): Boolean = device != null || recorder != null
  fun hasRecentLiveFrames(): Boolean = lastFrameAt > 0 && SystemClock.elapsedRealtime() - lastFrameAt < 1500

  /** Whether the open camera has a flash unit to use as torch. */
  fun hasFlashUnit(): Boolean = chars?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true

  fun setTorchEnabled(enabled: Boolean): Boolean {
    if (!hasFlashUnit()) return false
    setTorchRequested(enabled)
    return true
  }

  /** Remembers the torch state and applies it now if the session runs, otherwise once it does. */
  fun setTorchRequested(requested: Boolean) {
    torch = requested
    handler.post { applyRequest() }
  }

  fun setZoomRatio(ratio: Float) {
    val range = zoomRange()
    zoom = ratio.coerceIn(range.lower, range.upper)
    handler.post {
      applyRequest()
      if (ready) reportCapability()
    }
  }

  fun setLockedOrientation(orientation: String) {
    lockedOrientation = orientation
  }

  /** qr, datamatrix, pdf417 and barcode (the common 1D codes); an empty list stops scanning. */
  fun setScanCategories(categories: List<String>) {
    formats = categories.flatMap { category ->
      when (category) {
        "qr" -> listOf(BarcodeFormat.QR_CODE)
        "datamatrix" -> listOf(BarcodeFormat.DATA_MATRIX)
        "pdf417" -> listOf(BarcodeFormat.PDF_417)
        "barcode" -> listOf(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.ITF)
        else -> emptyList()
      }
    }.distinct()
    val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats)
    handler.post { decoder.setHints(hints) }
  }

  fun setScanScope(shape: String) {
    scope = shape
  }

  fun attachPreview(view: TextureView) {
    textureView = view
    handler.post { if (ready) startCapture() }
  }

  fun detachPreview(view: TextureView) {
    if (textureView !== view) return
    textureView = null
    handler.post { if (ready) startCapture() }
  }

  fun onPreviewViewAvailable(view: PreviewView) {
    TraceLogger.log("session", "preview view available ready=$ready")
  }

  /** The preview view went away: frames keep flowing to the reader; the request is renewed. */
  fun onResume() {
    handler.post { applyRequest() }
  }

  // Recording: while it records, the session hands its camera and the preview view
  // over to the recorder, and opens the camera again once the recording has ended.

  private val appContext = activity.applicationContext

  @Volatile
  private var recorder: LiveCameraRecorder? = null

  @Volatile
  private var pendingStop: PendingResult? = null
  private val recordResults = Handler(Looper.getMainLooper())

  fun isRecording(): Boolean = recorder?.isRecording() == true

  /**
   * Records the session's camera to outputPath; the result target is settled on the main thread,
   * and the foreground service runs from the start to the end of the recording.
   */
  fun startRecording(
    outputPath: String, primaryCameraId: String, secondaryCameraId: String, primaryFolderPath: String,
    secondaryFolderPath: String, manufacturer: String, resultTarget: ResultTarget,
  ) {
    if (recorder != null) return resultTarget.onError("already_recording")
    val created = LiveCameraRecorder(appContext, cameraId, outputPath, quality, sensorOrientation) { info ->
      recordResults.post { endRecording(); salvagedEmitter(info) }
    }
    recorder = created
    handler.post {
      closeCamera()
      textureView?.let { view ->
        created.previewSurface = view.surfaceTexture?.let { Surface(it) }
        view.surfaceTextureListener = PreviewSurfaceListener(created, view)
      }
      created.start({ info ->
        recordResults.post {
          PpRecordService.start(appContext)
          resultTarget.onSuccess(info)
        }
      }, { message -> recordResults.post { endRecording(); resultTarget.onError(message) } })
    }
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

  /** Takes the camera back (the mode only matters for an unknown camera id) unless released. */
  private fun endRecording() {
    recorder?.previewSurface?.release()
    textureView?.surfaceTextureListener = null
    recorder = null
    pendingStop = null
    PpRecordService.stop(appContext)
    if (ready) openSession("", cameraId, false, ResultTarget({}, errorEmitter))
  }
}
