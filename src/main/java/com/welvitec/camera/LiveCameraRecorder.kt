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

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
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

// PLACEHOLDER (skeleton): to be written under issue 11.
internal class LiveCameraRecorder {
    class ProbeResult(val encodeSize: Size, val previewSize: Size)
    var previewSurface: Surface? = null
    val encoder: Encoder? = null
    class Encoder { fun setEncoderSurface(surface: Surface?) = Unit }
    fun cancelScheduledStart() = Unit
    fun detachPreview() = Unit
    fun diag(message: String) = Unit
    fun probeLiveEncodeSize(
        candidates: List<*>, timeout: Ref.ObjectRef<Runnable?>, attempt: Ref.IntRef, handler: Handler, manager: CameraManager,
        cameraId: String, finished: Ref.BooleanRef, thread: HandlerThread, deviceRef: Ref.ObjectRef<*>, sessionRef: Ref.ObjectRef<*>,
        codecRef: Ref.ObjectRef<*>, readerRef: Ref.ObjectRef<*>, onResult: (ProbeResult?) -> Unit, index: Int,
    ): Unit = TODO()
    fun probeRecordSizes(
        candidates: List<*>, timeout: Ref.ObjectRef<Runnable?>, attempt: Ref.IntRef, handler: Handler, manager: CameraManager,
        cameraId: String, finished: Ref.BooleanRef, thread: HandlerThread, deviceRef: Ref.ObjectRef<*>, sessionRef: Ref.ObjectRef<*>,
        videoCodecRef: Ref.ObjectRef<*>, videoSurfaceRef: Ref.ObjectRef<*>, streamCodecRef: Ref.ObjectRef<*>, streamSurfaceRef: Ref.ObjectRef<*>,
        readerRef: Ref.ObjectRef<*>, onResult: (ProbeResult?) -> Unit, index: Int,
    ): Unit = TODO()
    companion object {
        fun finishLiveProbe(
            finished: Ref.BooleanRef, timeout: Ref.ObjectRef<Runnable?>, thread: HandlerThread, recorder: LiveCameraRecorder,
            deviceRef: Ref.ObjectRef<*>, sessionRef: Ref.ObjectRef<*>, codecRef: Ref.ObjectRef<*>, readerRef: Ref.ObjectRef<*>,
            handler: Handler, onResult: (ProbeResult?) -> Unit, result: ProbeResult,
        ): Unit = TODO()
        fun finishRecordProbe(
            finished: Ref.BooleanRef, timeout: Ref.ObjectRef<Runnable?>, thread: HandlerThread, recorder: LiveCameraRecorder,
            deviceRef: Ref.ObjectRef<*>, sessionRef: Ref.ObjectRef<*>, videoCodecRef: Ref.ObjectRef<*>, videoSurfaceRef: Ref.ObjectRef<*>,
            streamCodecRef: Ref.ObjectRef<*>, streamSurfaceRef: Ref.ObjectRef<*>, readerRef: Ref.ObjectRef<*>,
            handler: Handler, onResult: (ProbeResult?) -> Unit, result: ProbeResult,
        ): Unit = TODO()
    }
}
