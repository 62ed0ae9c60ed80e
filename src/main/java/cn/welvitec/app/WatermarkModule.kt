/*
 * Runs an export of an input video file to an output path through a Transformer built from
 * reactContext, adding a WatermarkFrameProcessor overlay given the tracking text, packer text,
 * style colors, typeface and a start time for per-frame timestamps. apply validates the arguments
 * and stores the promise, then posts startTransform to the main looper, which builds the media
 * item, an optional bitrate setting and a TransformListener, and starts progressRunnable. The
 * runnable polls progress every 300 ms, emits WatermarkProgress events and aborts on a stall or on
 * the overall limit. Every ending path (success, error, watchdog or invalidate) clears transformer
 * and goes through settlePromise, so the promise settles at most once.
 */
package cn.welvitec.app

import android.content.Context
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.util.Clock
import androidx.media3.effect.OverlayEffect
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.DefaultDecoderFactory
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import com.google.common.collect.ImmutableList

import java.io.File

class WatermarkModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * 5 minutes is 300,000 ms without a change in the polled progress value; the abort message
         * reports it as 300s.
         */
        private const val STALL_TIMEOUT_MS = 5L * 60 * 1000
        /**
         * 45 minutes is 2,700,000 ms counted from startTransform, applied even while progress
         * keeps changing; the abort message reports it as 45min.
         */
        private const val ABSOLUTE_TIMEOUT_MS = 45L * 60 * 1000

        /**
         * Shared by all module instances; two threads may both load the font before either stores
         * it, and the later store wins.
         */
        @Volatile
        private var resolvedTypeface: Typeface? = null

        /**
         * The bold default is cached like the asset font, so a failed asset load is not retried
         * for the life of the process.
         */
        fun loadTypeface(context: Context): Typeface {
            resolvedTypeface?.let { return it }
            val tf = try {
                Typeface.createFromAsset(context.assets, "fonts/welvitec-watermark.ttf")
            } catch (e: Exception) {
                Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            resolvedTypeface = tf
            return tf
        }
    }

    /**
     * Non-null while an export runs; apply treats it and currentPromise as the busy flag, and
     * progressRunnable stops once it is cleared.
     */
    private var transformer: Transformer? = null
    /**
     * Lets the watchdog delete the partial file on abort, because abortTransform gets no file
     * argument.
     */
    private var pendingOutput: File? = null
    private var currentPromise: Promise? = null
    /**
     * Set by the first ending path so that later ones cannot resolve or reject the same promise
     * again.
     */
    private var promiseSettled = false
    /**
     * -1 means no value seen yet, so a first reported value, even 0, counts as a change.
     */
    private var lastProgress = -1
    private var lastProgressAtMs = 0L
    private var transformStartedAtMs = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    // Polls export progress every 300 ms; aborts on stall or absolute timeout.
    private val progressRunnable = object : Runnable {
        override fun run() {
            val trans = transformer ?: return
            val holder = ProgressHolder()
            // getProgress writes a value into holder.progress and returns a state code; only
            // PROGRESS_STATE_AVAILABLE refreshes the stall clock.
            val state = trans.getProgress(holder)
            val p = holder.progress
            if (state == Transformer.PROGRESS_STATE_AVAILABLE && p != lastProgress) {
                lastProgress = p
                lastProgressAtMs = System.currentTimeMillis()
            }
            // Emitted on every poll, even when no progress is available; a holder value of 37 is sent as
            // 0.37.
            emitProgress(p / 100.0f)
            val now = System.currentTimeMillis()
            // lastProgressAtMs starts at the export's start time, so an export that never reports
            // a new value is aborted 300 s after it starts.
            if (lastProgressAtMs > 0L && now - lastProgressAtMs >= STALL_TIMEOUT_MS) {
                abortTransform(Exception("transcode stalled: no progress for ${STALL_TIMEOUT_MS / 1000}s"))
                return
            }
            if (now - transformStartedAtMs >= ABSOLUTE_TIMEOUT_MS) {
                abortTransform(Exception("transcode exceeded absolute timeout ${ABSOLUTE_TIMEOUT_MS / 60000}min"))
                return
            }
            // Reposts only when neither limit was hit; both abort branches return before this
            // line.
            mainHandler.postDelayed(this, 300L)
        }
    }

    override fun getName(): String = "WatermarkModule"

    /**
     * Empty handlers, so JavaScript emitter code that calls addListener and removeListeners finds
     * these methods; events are emitted whether or not any listener is registered.
     */
    @ReactMethod
    fun addListener(eventName: String) = Unit

    @ReactMethod
    fun removeListeners(count: Int) = Unit

    @ReactMethod
    fun apply(
        inputPath: String,
        outputPath: String,
        startedAtMs: Double,
        barcode: String?,
        style: String?,
        packer: String?,
        timeMode: String?,
        promise: Promise,
    ) {
        // transformer is set only once the posted startTransform has run, so a promise still held
        // counts as busy too.
        if (transformer != null || currentPromise != null) {
            promise.reject("watermark_busy", "正在处理上一段视频")
            return
        }
        // startedAtMs must be positive because it is the base that each frame's time is added to
        // for the timestamp.
        if (inputPath.isBlank() || outputPath.isBlank() || startedAtMs <= 0) {
            promise.reject("invalid_watermark", "参数无效")
            return
        }

        val input = File(inputPath)
        if (!input.isFile) {
            promise.reject("missing_input", "视频文件不存在")
            return
        }

        val output = File(outputPath)
        output.parentFile?.mkdirs()
        // Removing any existing file keeps a leftover from passing the non-empty output checks
        // made after the export.
        output.delete()

        val startedAt = startedAtMs.toLong()
        val tracking = barcode?.trim().orEmpty()
        val packerLabel = packer?.trim().orEmpty()

        currentPromise = promise
        promiseSettled = false

        // startTransform runs on the main looper, where progressRunnable also runs; an exception
        // while building rejects with stage start and deletes the output.
        mainHandler.post {
            try {
                startTransform(input, output, startedAt, tracking, packerLabel, style, timeMode)
            } catch (e: Exception) {
                finishError(output, e, "start")
            }
        }
    }

    private fun startTransform(
        input: File,
        output: File,
        startedAt: Long,
        tracking: String,
        packer: String,
        styleKey: String?,
        timeMode: String?,
    ) {
        val overlay = WatermarkFrameProcessor(
            timeMode,
            tracking,
            packer,
            WatermarkUtils.styleColorsFor(styleKey),
            loadTypeface(reactContext),
            startedAt,
        )

        // The media item is built from the input file's URI; the overlay reaches the pipeline only
        // through the OverlayEffect wrapper in the video effects of Effects.
        val item = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(input)))
            .setEffects(
                Effects(
                    ImmutableList.of(),
                    ImmutableList.of(OverlayEffect(ImmutableList.of(overlay))),
                ),
            )
            .build()

        // Watchdog state is reset here, so both limits count from this moment and not from apply.
        pendingOutput = output
        lastProgress = -1
        lastProgressAtMs = System.currentTimeMillis()
        transformStartedAtMs = lastProgressAtMs

        val decoderFactory = DefaultDecoderFactory.Builder(reactContext)
            .setEnableDecoderFallback(true)
            .build()
        val assetLoaderFactory = DefaultAssetLoaderFactory(
            reactContext,
            decoderFactory,
            Clock.DEFAULT,
            null,
        )
        val builder = Transformer.Builder(reactContext)
            .setAssetLoaderFactory(assetLoaderFactory)
            .setVideoMimeType("video/avc")
        // Keep the source's estimated video bitrate when it is known.
        val videoBitrate = sourceVideoBitrate(input)
        if (videoBitrate > 0) {
            builder.setEncoderFactory(
                DefaultEncoderFactory.Builder(reactContext)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder()
                            .setBitrate(videoBitrate)
                            .build(),
                    )
                    .build(),
            )
        }

        // The listener gets this module so it can call finishSuccess or finishError when the
        // export ends.
        val built = builder.addListener(TransformListener(output, overlay, this))
            .build()
        transformer = built

        // Because this code is already running on the main looper, the first poll runs only after
        // start has been called and this method returns.
        mainHandler.post(progressRunnable)
        built.start(item, output.absolutePath)
    }

    /**
     * Clears transformer before calling cancel, so the runnable and apply see no running export, then
     * rejects with stage watchdog and deletes pendingOutput.
     */
    private fun abortTransform(error: Throwable) {
        mainHandler.post {
            val t = transformer
            transformer = null
            if (t != null) {
                runCatching { t.cancel() }
            }
            finishError(pendingOutput, error, "watchdog")
        }
    }

    private fun emitProgress(progress: Float) {
        try {
            val params = Arguments.createMap().apply {
                putDouble("progress", progress.toDouble())
            }
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("WatermarkProgress", params)
        } catch (_: Exception) {
            // Progress events are best-effort.
        }
    }

    /**
     * The 1.0 event is sent before the file check, so JavaScript can see full progress followed by
     * a rejection for a missing or zero-length output.
     */
    internal fun finishSuccess(output: File) {
        mainHandler.removeCallbacks(progressRunnable)
        transformer = null
        pendingOutput = null
        emitProgress(1.0f)
        if (!output.isFile || output.length() == 0L) {
            settlePromise(
                null,
                "watermark_failed",
                "stage=output_check :: output missing or empty: ${output.absolutePath}",
            )
            return
        }
        settlePromise(output.absolutePath, null, null)
    }

    /**
     * output may be null when the watchdog fires; a failed delete is ignored so the promise is
     * still rejected.
     */
    internal fun finishError(output: File?, error: Throwable?, failureStage: String) {
        Log.e("WatermarkModule", "transcode failed stage=$failureStage", error)
        mainHandler.removeCallbacks(progressRunnable)
        transformer = null
        pendingOutput = null
        try {
            output?.delete()
        } catch (_: Exception) {
        }
        // Flattens the cause chain outermost first, e.g. "stage=start :: RuntimeException: boom <-
        // IOException: disk full"; a null error gives just "stage=start :: ".
        val message = buildString {
            append("stage=").append(failureStage)
            append(" :: ")
            var cur: Throwable? = error
            var first = true
            while (cur != null) {
                if (!first) append(" <- ")
                first = false
                append(cur.javaClass.simpleName).append(": ").append(cur.message.orEmpty())
                cur = cur.cause
            }
        }
        settlePromise(null, "watermark_failed", message)
    }

    /**
     * A null code resolves with value, which finishSuccess sets to the output path; otherwise the
     * promise is rejected with code and message.
     */
    private fun settlePromise(value: String?, code: String?, message: String?) {
        val promise = currentPromise ?: return
        if (promiseSettled) return
        promiseSettled = true
        currentPromise = null
        if (code == null) {
            promise.resolve(value)
        } else {
            promise.reject(code, message)
        }
    }

    // Estimates the video bitrate from file size and duration, minus 192 kbps, at least 1 Mbps.
    private fun sourceVideoBitrate(input: File): Int {
        return try {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(input.absolutePath)
                val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                    ?: 0L
                // A missing or unparsable duration, or an empty file, returns 0 so the caller
                // keeps the default encoder settings.
                if (durationMs <= 0L || input.length() <= 0L) {
                    0
                } else {
                    // Example: 30,000,000 bytes over 60,000 ms gives 4,000,000 bps in total and
                    // 3,808,000 for video; 1,000,000 bytes over 10 s gives 608,000, which is
                    // raised to 1,000,000.
                    val durationSec = durationMs / 1000.0
                    val totalBitrate = (input.length() * 8.0) / durationSec
                    // Kotlin's Double to Int conversion clamps a very large estimate to
                    // Int.MAX_VALUE instead of wrapping.
                    val videoBitrate = (totalBitrate - 192_000).toInt()
                    maxOf(videoBitrate, 1_000_000)
                }
            } finally {
                // A failing release is ignored so that it cannot replace the computed result.
                runCatching { retriever.release() }
            }
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * Stops polling, calls cancel on any running export and rejects an unsettled promise with
     * watermark_cancelled; pendingOutput is cleared without deleting the file.
     */
    override fun invalidate() {
        mainHandler.removeCallbacks(progressRunnable)
        val t = transformer
        transformer = null
        pendingOutput = null
        if (t != null) {
            runCatching { t.cancel() }
        }
        settlePromise(null, "watermark_cancelled", "module destroyed")
        super.invalidate()
    }
}
