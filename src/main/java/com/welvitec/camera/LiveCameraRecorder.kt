/*
 * Connects a camera recorder to its preview view and to the session callbacks of its size probes.
 * CameraLifecycleOwner exposes a LifecycleRegistry that the recorder moves through states itself.
 * PreviewSurfaceListener rebuilds the recorder's previewSurface and hands it to the encoder
 * whenever the current TextureView's texture appears, resizes or goes away. The two probe
 * callbacks share mutable Ref holders with the recorder: finished marks the whole probe done,
 * attempt holds the index of the candidate being tried, and timeout holds the runnable pending on
 * handler. A failed session configuration moves on to index + 1, and a successful one closes the
 * session and finishes the probe with its sizes.
 */
package com.welvitec.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.camera.CameraProfiles
import app.camera.TraceLogger
import java.io.File
import kotlin.jvm.internal.Ref

/** Lifecycle owner backed by a registry that the recorder drives itself. */
internal class CameraLifecycleOwner : LifecycleOwner {
    /**
     * Kept as a public field so the recorder can set lifecycle states directly; the lifecycle
     * getter returns this same instance on every read.
     */
    val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry
}

/**
 * Keeps the encoder's preview target in sync with the view's SurfaceTexture.
 * Callbacks from a TextureView that is no longer the current one are ignored.
 */
internal class PreviewSurfaceListener(
    private val recorder: LiveCameraRecorder,
    private val view: TextureView
) : TextureView.SurfaceTextureListener {
    /**
     * Compares by identity with CameraPreviewController.textureView, so a listener left on an
     * older view answers true as soon as another view has become the current one.
     */
    fun isStaleView(): Boolean = CameraPreviewController.getTextureView() !== view

    override fun onSurfaceTextureAvailable(texture: android.graphics.SurfaceTexture, width: Int, height: Int) {
        if (isStaleView()) return
        // Any start the recorder has scheduled is cancelled before the surface is rebuilt from the
        // new texture.
        recorder.cancelScheduledStart()
        // The old Surface is released before the field is overwritten, so it is not left open with
        // no reference to it.
        recorder.previewSurface?.release()
        recorder.previewSurface = Surface(texture)
        // runCatching keeps an encoder error from escaping the view callback; with no encoder the
        // safe call skips the call entirely.
        runCatching { recorder.encoder?.setEncoderSurface(recorder.previewSurface) }
        recorder.diag("live preview surface attached: ${width}x${height}")
    }

    /**
     * Returning true lets TextureView release the SurfaceTexture after this returns, and a stale
     * view returns true as well.
     */
    override fun onSurfaceTextureDestroyed(texture: android.graphics.SurfaceTexture): Boolean {
        if (isStaleView()) return true
        recorder.detachPreview()
        // The encoder is pointed at null before the Surface is released, so it never keeps
        // targeting a Surface that has just been released.
        runCatching { recorder.encoder?.setEncoderSurface(null) }
        recorder.previewSurface?.release()
        recorder.previewSurface = null
        return true
    }

    override fun onSurfaceTextureSizeChanged(texture: android.graphics.SurfaceTexture, width: Int, height: Int) {
        if (isStaleView()) return
        // The buffer size is set to the new view size before the texture is wrapped again; if that
        // call fails, the failure is swallowed and the surface is still rebuilt.
        texture.runCatching { setDefaultBufferSize(width, height) }
        recorder.previewSurface?.release()
        recorder.previewSurface = Surface(texture)
        runCatching { recorder.encoder?.setEncoderSurface(recorder.previewSurface) }
        recorder.diag("live preview surface resized: ${width}x${height}")
    }
    /**
     * Per-frame updates need no work here.
     */
    override fun onSurfaceTextureUpdated(texture: android.graphics.SurfaceTexture) = Unit
}

/**
 * Session callback for one live-encode probe attempt. Only the current attempt of an
 * unfinished probe reacts; a failed configuration moves on to the next candidate.
 */
internal class LiveProbeSessionCallback(
    private val finished: Ref.BooleanRef,
    private val attempt: Ref.IntRef,
    private val index: Int,
    private val timeout: Ref.ObjectRef<Runnable?>,
    private val encodeSize: Size,
    private val previewSize: Size,
    private val handler: Handler,
    private val thread: HandlerThread,
    private val recorder: LiveCameraRecorder,
    private val deviceRef: Ref.ObjectRef<*>,
    private val sessionRef: Ref.ObjectRef<*>,
    private val codecRef: Ref.ObjectRef<*>,
    private val readerRef: Ref.ObjectRef<*>,
    private val onResult: (LiveCameraRecorder.ProbeResult?) -> Unit,
    private val candidates: List<*>,
    private val manager: CameraManager,
    private val cameraId: String,
) : CameraCaptureSession.StateCallback() {
    /**
     * Reacts only while the probe is unfinished and attempt still equals this callback's index; a
     * late callback for index 1 after attempt has moved to 2 is ignored.
     */
    override fun onConfigureFailed(s: CameraCaptureSession) {
        if (!finished.element && attempt.element == index) {
            recorder.diag("live probe configure failed at encode=" + encodeSize.width + "x" + encodeSize.height)
            // The runnable scheduled on handler is removed so it does not run after this attempt
            // has already moved on.
            timeout.element?.let { handler.removeCallbacks(it) }
            // Retries with the same shared Refs, candidate list and thread at index + 1, so the
            // next candidate continues this probe's state.
            recorder.probeLiveEncodeSize(
                candidates, timeout, attempt, handler, manager, cameraId, finished, thread,
                deviceRef, sessionRef, codecRef, readerRef, onResult, index + 1
            )
        }
    }

    override fun onConfigured(s: CameraCaptureSession) {
        // The session is closed before the checks, so a stale or late callback still closes the
        // session it was given.
        runCatching { s.close() }
        if (!finished.element && attempt.element == index) {
            timeout.element?.let { handler.removeCallbacks(it) }
            // Passes every shared Ref, the thread and the handler to finishLiveProbe with a
            // ProbeResult built from this attempt's encode and preview sizes.
            LiveCameraRecorder.finishLiveProbe(
                finished, timeout, thread, recorder, deviceRef, sessionRef, codecRef, readerRef,
                handler, onResult, LiveCameraRecorder.ProbeResult(encodeSize, previewSize)
            )
        }
    }
}

/**
 * Session callback for one recording-size probe attempt. Only the current attempt of an
 * unfinished probe reacts; a failed configuration moves on to the next candidate.
 */
internal class RecordProbeSessionCallback(
    private val finished: Ref.BooleanRef,
    private val attempt: Ref.IntRef,
    private val index: Int,
    private val timeout: Ref.ObjectRef<Runnable?>,
    private val result: LiveCameraRecorder.ProbeResult,
    private val handler: Handler,
    private val thread: HandlerThread,
    private val recorder: LiveCameraRecorder,
    private val deviceRef: Ref.ObjectRef<*>,
    private val sessionRef: Ref.ObjectRef<*>,
    private val videoCodecRef: Ref.ObjectRef<*>,
    private val videoSurfaceRef: Ref.ObjectRef<*>,
    private val streamCodecRef: Ref.ObjectRef<*>,
    private val streamSurfaceRef: Ref.ObjectRef<*>,
    private val readerRef: Ref.ObjectRef<*>,
    private val onResult: (LiveCameraRecorder.ProbeResult?) -> Unit,
    private val videoSize: Size,
    private val streamSize: Size,
    private val candidates: List<*>,
    private val manager: CameraManager,
    private val cameraId: String,
) : CameraCaptureSession.StateCallback() {
    /**
     * Uses the same guard as the live probe: only the current attempt of an unfinished probe moves
     * on.
     */
    override fun onConfigureFailed(s: CameraCaptureSession) {
        if (!finished.element && attempt.element == index) {
            recorder.diag(
                "probe configure failed at video=" + videoSize.width + "x" + videoSize.height + " stream=" +
                    streamSize.width + "x" + streamSize.height
            )
            timeout.element?.let { handler.removeCallbacks(it) }
            // Advances to index + 1 through probeRecordSizes, passing on the video and stream
            // codec and surface Refs unchanged.
            recorder.probeRecordSizes(
                candidates, timeout, attempt, handler, manager, cameraId, finished, thread,
                deviceRef, sessionRef, videoCodecRef, videoSurfaceRef, streamCodecRef, streamSurfaceRef, readerRef,
                onResult, index + 1
            )
        }
    }

    override fun onConfigured(s: CameraCaptureSession) {
        // The session is closed before the checks, so a late or stale callback still closes it.
        runCatching { s.close() }
        if (!finished.element && attempt.element == index) {
            timeout.element?.let { handler.removeCallbacks(it) }
            // Unlike the live probe, the result passed on is the ProbeResult given at
            // construction, not one built from videoSize and streamSize.
            LiveCameraRecorder.finishRecordProbe(
                finished, timeout, thread, recorder,
                deviceRef, sessionRef, videoCodecRef, videoSurfaceRef, streamCodecRef, streamSurfaceRef, readerRef,
                handler, onResult, result
            )
        }
    }
}

/**
 * Records one camera into an MP4 file at outputPath. start probes CameraProfiles' size pairs, with
 * a stream encoder beside the video encoder, then without, each probe on a device and thread of its
 * own; then the camera draws into the encoder, a frame-counting ImageReader and the preview, and
 * MediaCodec's output goes to MediaMuxer every 20 ms. stop, or the camera being lost, finalizes it.
 */
internal class LiveCameraRecorder(
    private val context: Context,
    private val cameraId: String,
    private val outputPath: String,
    private val quality: String,
    private val orientationHint: Int,
    private val onEnded: (Map<String, Any?>) -> Unit,
) {
    class ProbeResult(val encodeSize: Size, val previewSize: Size)

    /** The current preview view's surface, kept up to date by PreviewSurfaceListener. */
    var previewSurface: Surface? = null

    @Volatile
    var encoder: Encoder? = null
        private set

    @Volatile
    private var frames = 0

    /** Wall-clock start of the recording, 0 until the camera records. */
    @Volatile
    private var startedAt = 0L

    @Volatile
    private var ended = false

    @Volatile
    private var session: CameraCaptureSession? = null
    private var device: CameraDevice? = null
    private var reader: ImageReader? = null
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val thread = HandlerThread("pp-recorder").apply { start() }
    private val handler = Handler(thread.looper)
    private val scheduledStart = Runnable { configureSession() }
    private val drainTick: Runnable = Runnable {
        runCatching { encoder?.drain(false) }.onFailure { diag("drain failed: ${it.message}") }
        if (!ended) handler.postDelayed(drainTick, DRAIN_MS)
    }

    fun isRecording(): Boolean = startedAt > 0 && !ended

    fun start(onStarted: (Map<String, Any?>) -> Unit, onError: (String) -> Unit) {
        val candidates = CameraProfiles.resolutionCandidates(quality)
        runProbe(false, candidates) { withStream ->
            if (withStream != null) {
                handler.post { open(withStream, onStarted, onError) }
            } else {
                runProbe(true, candidates) { alone ->
                    if (alone != null) handler.post { open(alone, onStarted, onError) } else fail("no_supported_size", onError)
                }
            }
        }
    }

    fun stop(onDone: (Map<String, Any?>) -> Unit, onError: (String) -> Unit) {
        if (!handler.post { finish(null, onDone, onError) }) onError("not_recording")
    }

    fun cancelScheduledStart() = handler.removeCallbacks(scheduledStart)

    /** Takes the preview out of the capture session before its surface is released. */
    fun detachPreview() {
        val current = session
        session = null
        runCatching { current?.close() }
        encoder?.previewTarget = null
    }

    fun diag(message: String) {
        Log.i("PpCamera", "recorder: $message")
        TraceLogger.log("recorder", message)
    }

    fun probeLiveEncodeSize(
        candidates: List<*>, timeout: Ref.ObjectRef<Runnable?>, attempt: Ref.IntRef, handler: Handler, manager: CameraManager,
        cameraId: String, finished: Ref.BooleanRef, thread: HandlerThread, deviceRef: Ref.ObjectRef<*>, sessionRef: Ref.ObjectRef<*>,
        codecRef: Ref.ObjectRef<*>, readerRef: Ref.ObjectRef<*>, onResult: (ProbeResult?) -> Unit, index: Int,
    ) {
        val giveUp = { finishLiveProbe(finished, timeout, thread, this, deviceRef, sessionRef, codecRef, readerRef, handler, onResult, null) }
        if (finished.element) return
        val device = deviceRef.element as? CameraDevice
            ?: return openDevice(manager, cameraId, handler, { opened ->
                deviceRef.put(opened)
                probeLiveEncodeSize(candidates, timeout, attempt, handler, manager, cameraId, finished, thread, deviceRef, sessionRef, codecRef, readerRef, onResult, index)
            }, { giveUp() })
        closeAll(codecRef, readerRef)
        val pair = candidates.getOrNull(index) as? Pair<*, *> ?: return giveUp()
        val encodeSize = sizeOf(pair.first)
        val previewSize = sizeOf(pair.second)
        attempt.element = index
        try {
            val codec = createEncoder(encodeSize).also { codecRef.put(it) }
            val reader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2).also { readerRef.put(it) }
            timeout.element = Runnable { giveUp() }.also { handler.postDelayed(it, PROBE_TIMEOUT_MS) }
            val callback = LiveProbeSessionCallback(
                finished, attempt, index, timeout, encodeSize, previewSize, handler, thread, this,
                deviceRef, sessionRef, codecRef, readerRef, onResult, candidates, manager, cameraId
            )
            device.createCaptureSession(listOfNotNull(codec.createInputSurface(), reader.surface), callback, handler)
        } catch (e: Exception) {
            diag("live probe failed at encode=${encodeSize.width}x${encodeSize.height}: ${e.message}")
            timeout.element?.let { handler.removeCallbacks(it) }
            probeLiveEncodeSize(candidates, timeout, attempt, handler, manager, cameraId, finished, thread, deviceRef, sessionRef, codecRef, readerRef, onResult, index + 1)
        }
    }

    fun probeRecordSizes(
        candidates: List<*>, timeout: Ref.ObjectRef<Runnable?>, attempt: Ref.IntRef, handler: Handler, manager: CameraManager,
        cameraId: String, finished: Ref.BooleanRef, thread: HandlerThread, deviceRef: Ref.ObjectRef<*>, sessionRef: Ref.ObjectRef<*>,
        videoCodecRef: Ref.ObjectRef<*>, videoSurfaceRef: Ref.ObjectRef<*>, streamCodecRef: Ref.ObjectRef<*>, streamSurfaceRef: Ref.ObjectRef<*>,
        readerRef: Ref.ObjectRef<*>, onResult: (ProbeResult?) -> Unit, index: Int,
    ) {
        val giveUp = {
            finishRecordProbe(
                finished, timeout, thread, this, deviceRef, sessionRef, videoCodecRef, videoSurfaceRef, streamCodecRef, streamSurfaceRef,
                readerRef, handler, onResult, null
            )
        }
        val next = { at: Int ->
            probeRecordSizes(
                candidates, timeout, attempt, handler, manager, cameraId, finished, thread, deviceRef, sessionRef,
                videoCodecRef, videoSurfaceRef, streamCodecRef, streamSurfaceRef, readerRef, onResult, at
            )
        }
        if (finished.element) return
        val device = deviceRef.element as? CameraDevice
            ?: return openDevice(manager, cameraId, handler, { opened -> deviceRef.put(opened); next(index) }, { giveUp() })
        closeAll(videoSurfaceRef, videoCodecRef, streamSurfaceRef, streamCodecRef, readerRef)
        val pair = candidates.getOrNull(index) as? Pair<*, *> ?: return giveUp()
        val videoSize = sizeOf(pair.first)
        val streamSize = sizeOf(pair.second)
        attempt.element = index
        try {
            val video = createEncoder(videoSize).also { videoCodecRef.put(it) }
            val videoSurface: Surface? = video.createInputSurface().also { videoSurfaceRef.put(it) }
            val stream = createEncoder(streamSize).also { streamCodecRef.put(it) }
            val streamSurface: Surface? = stream.createInputSurface().also { streamSurfaceRef.put(it) }
            val reader = ImageReader.newInstance(streamSize.width, streamSize.height, ImageFormat.YUV_420_888, 2).also { readerRef.put(it) }
            timeout.element = Runnable { giveUp() }.also { handler.postDelayed(it, PROBE_TIMEOUT_MS) }
            val callback = RecordProbeSessionCallback(
                finished, attempt, index, timeout, ProbeResult(videoSize, streamSize), handler, thread, this, deviceRef, sessionRef,
                videoCodecRef, videoSurfaceRef, streamCodecRef, streamSurfaceRef, readerRef, onResult, videoSize, streamSize,
                candidates, manager, cameraId
            )
            device.createCaptureSession(listOfNotNull(videoSurface, streamSurface, reader.surface), callback, handler)
        } catch (e: Exception) {
            diag("probe failed at video=${videoSize.width}x${videoSize.height} stream=${streamSize.width}x${streamSize.height}: ${e.message}")
            timeout.element?.let { handler.removeCallbacks(it) }
            next(index + 1)
        }
    }

    /** Runs one probe over the candidates on a thread of its own, which the probe quits when done. */
    private fun runProbe(live: Boolean, candidates: List<*>, onResult: (ProbeResult?) -> Unit) {
        val probeThread = HandlerThread("pp-probe").apply { start() }
        val probeHandler = Handler(probeThread.looper)
        probeHandler.post {
            if (live) {
                probeLiveEncodeSize(
                    candidates, Ref.ObjectRef(), Ref.IntRef(), probeHandler, manager, cameraId, Ref.BooleanRef(), probeThread,
                    Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), onResult, 0
                )
            } else {
                probeRecordSizes(
                    candidates, Ref.ObjectRef(), Ref.IntRef(), probeHandler, manager, cameraId, Ref.BooleanRef(), probeThread,
                    Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(),
                    Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), onResult, 0
                )
            }
        }
    }

    private fun openDevice(manager: CameraManager, cameraId: String, handler: Handler, onOpened: (CameraDevice) -> Unit, onLost: (String) -> Unit) {
        try {
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) = onOpened(camera)

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    onLost("camera_disconnected")
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    onLost("camera_error_$error")
                }
            }, handler)
        } catch (e: Exception) {
            onLost("camera_open_failed: ${e.message}")
        }
    }

    private fun open(size: ProbeResult, onStarted: (Map<String, Any?>) -> Unit, onError: (String) -> Unit) {
        openDevice(manager, cameraId, handler, { camera ->
            device = camera
            try {
                encoder = Encoder(size.encodeSize).also { it.previewTarget = previewSurface }
                reader = ImageReader.newInstance(size.previewSize.width, size.previewSize.height, ImageFormat.YUV_420_888, 2).apply {
                    setOnImageAvailableListener({ r ->
                        r.acquireLatestImage()?.close()
                        frames++
                    }, handler)
                }
                configureSession()
                startedAt = System.currentTimeMillis()
                handler.postDelayed(drainTick, DRAIN_MS)
                diag("recording started: ${size.encodeSize} to $outputPath")
                onStarted(mapOf("path" to outputPath, "width" to size.encodeSize.width, "height" to size.encodeSize.height))
            } catch (e: Exception) {
                fail(e.message ?: e.javaClass.simpleName, onError)
            }
        }, { reason ->
            if (startedAt > 0) finish(reason, onEnded) { diag("salvage failed: $it") } else fail(reason, onError)
        })
    }

    private fun configureSession() {
        val camera = device ?: return
        val current = encoder ?: return
        runCatching { session?.close() }
        session = null
        val targets = listOfNotNull(current.inputSurface, reader?.surface, current.previewTarget)
        val callback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                if (device !== camera || ended) return s.close()
                session = s
                val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply { targets.forEach { addTarget(it) } }.build()
                runCatching { s.setRepeatingRequest(request, null, handler) }.onFailure { diag("repeating request failed: ${it.message}") }
            }

            override fun onConfigureFailed(s: CameraCaptureSession) = diag("recording session configure failed")
        }
        runCatching { camera.createCaptureSession(targets, callback, handler) }.onFailure { diag("recording session failed: ${it.message}") }
    }

    /** Finalizes the file once; reason is set when the recording ended without stop. */
    private fun finish(reason: String?, onDone: (Map<String, Any?>) -> Unit, onError: (String) -> Unit) {
        if (ended || startedAt == 0L) return onError("not_recording")
        ended = true
        val current = encoder
        val closed = runCatching {
            current?.drain(true)
            current?.close()
        }
        release()
        val file = File(outputPath)
        val failure = closed.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName } ?: if (file.exists()) null else "output_missing"
        if (failure != null) {
            diag("finalize failed: $failure")
            return onError(failure)
        }
        val info = mapOf("path" to outputPath, "durationMs" to System.currentTimeMillis() - startedAt, "bytes" to file.length(), "frames" to frames)
        diag("recording finalized: $info")
        onDone(if (reason == null) info else info + ("reason" to reason))
    }

    private fun fail(reason: String, onError: (String) -> Unit) {
        ended = true
        runCatching { encoder?.close() }
        release()
        diag("start failed: $reason")
        onError(reason)
    }

    private fun release() {
        handler.removeCallbacks(drainTick)
        cancelScheduledStart()
        encoder = null
        runCatching { session?.close() }
        session = null
        runCatching { reader?.close() }
        runCatching { device?.close() }
        device = null
        thread.quitSafely()
    }

    private fun createEncoder(size: Size): MediaCodec = MediaCodec.createEncoderByType(MIME).apply {
        val format = MediaFormat.createVideoFormat(MIME, size.width, size.height).apply {
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            setInteger(MediaFormat.KEY_BIT_RATE, CameraProfiles.bitrateFor(quality))
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        try {
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        } catch (e: Exception) {
            release()
            throw e
        }
    }

    /** The video encoder and the muxer of the file; the camera draws into inputSurface. */
    inner class Encoder(size: Size) {
        private val codec = createEncoder(size)
        val inputSurface: Surface? = codec.createInputSurface()
        private val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).apply { setOrientationHint(orientationHint) }
        private val info = MediaCodec.BufferInfo()
        private var track = -1

        /** The preview surface the capture session draws into beside the encoder. */
        @Volatile
        var previewTarget: Surface? = null

        init {
            codec.start()
        }

        fun setEncoderSurface(surface: Surface?) {
            previewTarget = surface
            cancelScheduledStart()
            handler.post(scheduledStart)
        }

        fun drain(final: Boolean) {
            if (final) runCatching { codec.signalEndOfInputStream() }
            val deadline = System.currentTimeMillis() + if (final) FINAL_DRAIN_MS else 0L
            while (true) {
                val index = codec.dequeueOutputBuffer(info, if (final) 10_000L else 0L)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                } else if (index >= 0) {
                    val data = codec.getOutputBuffer(index)
                    if (track >= 0 && data != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        muxer.writeSampleData(track, data, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                } else if (!final || System.currentTimeMillis() >= deadline) {
                    return
                }
            }
        }

        fun close() {
            runCatching { codec.stop() }
            codec.release()
            try {
                if (track >= 0) muxer.stop()
            } finally {
                muxer.release()
            }
        }
    }

    companion object {
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val PROBE_TIMEOUT_MS = 3000L
        private const val DRAIN_MS = 20L
        private const val FINAL_DRAIN_MS = 1000L

        fun finishLiveProbe(
            finished: Ref.BooleanRef, timeout: Ref.ObjectRef<Runnable?>, thread: HandlerThread, recorder: LiveCameraRecorder,
            deviceRef: Ref.ObjectRef<*>, sessionRef: Ref.ObjectRef<*>, codecRef: Ref.ObjectRef<*>, readerRef: Ref.ObjectRef<*>,
            handler: Handler, onResult: (ProbeResult?) -> Unit, result: ProbeResult?,
        ) = finishProbe("live", finished, timeout, thread, recorder, handler, onResult, result, sessionRef, codecRef, readerRef, deviceRef)

        fun finishRecordProbe(
            finished: Ref.BooleanRef, timeout: Ref.ObjectRef<Runnable?>, thread: HandlerThread, recorder: LiveCameraRecorder,
            deviceRef: Ref.ObjectRef<*>, sessionRef: Ref.ObjectRef<*>, videoCodecRef: Ref.ObjectRef<*>, videoSurfaceRef: Ref.ObjectRef<*>,
            streamCodecRef: Ref.ObjectRef<*>, streamSurfaceRef: Ref.ObjectRef<*>, readerRef: Ref.ObjectRef<*>,
            handler: Handler, onResult: (ProbeResult?) -> Unit, result: ProbeResult?,
        ) = finishProbe(
            "record", finished, timeout, thread, recorder, handler, onResult, result,
            sessionRef, videoSurfaceRef, videoCodecRef, streamSurfaceRef, streamCodecRef, readerRef, deviceRef
        )

        /** Ends a probe once: releases what it holds, in order, quits its thread and hands on the result. */
        private fun finishProbe(
            name: String, finished: Ref.BooleanRef, timeout: Ref.ObjectRef<Runnable?>, thread: HandlerThread, recorder: LiveCameraRecorder,
            handler: Handler, onResult: (ProbeResult?) -> Unit, result: ProbeResult?, vararg held: Ref.ObjectRef<*>,
        ) {
            if (finished.element) return
            finished.element = true
            timeout.element?.let { handler.removeCallbacks(it) }
            closeAll(*held)
            thread.quitSafely()
            recorder.diag("$name probe: " + (result?.let { "encode=${it.encodeSize} preview=${it.previewSize}" } ?: "no size"))
            onResult(result)
        }

        private fun closeAll(vararg held: Ref.ObjectRef<*>) = held.forEach { ref ->
            runCatching {
                when (val value = ref.element) {
                    is CameraCaptureSession -> value.close()
                    is MediaCodec -> value.release()
                    is Surface -> value.release()
                    is ImageReader -> value.close()
                    is CameraDevice -> value.close()
                }
            }
            ref.put(null)
        }

        @Suppress("UNCHECKED_CAST")
        private fun Ref.ObjectRef<*>.put(value: Any?) {
            (this as Ref.ObjectRef<Any?>).element = value
        }

        private fun sizeOf(pair: Any?): Size = (pair as Pair<*, *>).let { Size(it.first as Int, it.second as Int) }
    }
}
