/*
 * Supplies the overlay for each exported frame: configure() creates a WatermarkBitmap sized from
 * the video and fixed overlay settings, getOverlaySettings() returns those settings, and
 * getBitmap() returns the bitmap with a timestamp of startedAt plus the frame's time. The timestamp
 * is redrawn only when the shown whole second changes; otherwise the cached bitmap is returned.
 * release() recycles the bitmap.
 * TransformListener reads the configured flag and the bitmap request count once the export ends.
 */
package cn.welvitec.app

import android.graphics.Bitmap
import android.graphics.Typeface

import androidx.media3.common.OverlaySettings
import androidx.media3.common.util.Size
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.StaticOverlaySettings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WatermarkFrameProcessor(
    timeMode: String?,
    private val tracking: String,
    private val packer: String,
    private val styleColors: StyleColors,
    private val typeface: Typeface,
    private val startedAt: Long,
) : BitmapOverlay() {

    /**
     * timeMode "date" shows only the day; any other value, null included, adds hours, minutes and
     * seconds, formatted in the device's default time zone.
     */
    private val dateFormat =
        SimpleDateFormat(
            if (timeMode == "date") "yyyy-MM-dd" else "yyyy-MM-dd HH:mm:ss",
            Locale.ROOT,
        )
    private var overlayBitmap: WatermarkBitmap? = null
    private var overlaySettings: StaticOverlaySettings? = null

    /**
     * Long.MIN_VALUE never equals a quantized second, so the next getBitmap call always draws.
     */
    private var lastFrameTime = Long.MIN_VALUE
    private var bitmapRequests = 0
    private var configured = false

    private fun releaseOverlay() {
        overlayBitmap?.recycle()
        overlayBitmap = null
        overlaySettings = null
        lastFrameTime = Long.MIN_VALUE
    }

    /**
     * Any earlier bitmap is released first, so a repeated size call replaces it;
     * getOverlaySettings() and getBitmap() throw until this method has run.
     */
    override fun configure(videoSize: Size) {
        super.configure(videoSize)
        releaseOverlay()
        overlayBitmap =
            WatermarkBitmap(
                videoSize.width,
                videoSize.height,
                tracking,
                packer,
                styleColors,
                typeface,
            )
        overlaySettings =
            StaticOverlaySettings.Builder()
                .setOverlayFrameAnchor(-1.0f, 1.0f)
                .setBackgroundFrameAnchor(-1.0f, 1.0f)
                .build()
        lastFrameTime = Long.MIN_VALUE
        configured = true
    }

    override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings {
        return overlaySettings
            ?: throw IllegalStateException("Watermark overlay settings were used before configuration")
    }

    override fun release() {
        releaseOverlay()
        super.release()
    }

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        bitmapRequests += 1
        // Quantized on the shown time: with startedAt at a .500 s mark, 2,000,000 us and
        // 2,400,000 us give the same second, so the second call returns the cached bitmap, while
        // 2,500,000 us starts the next one.
        val quantized = (startedAt + presentationTimeUs / 1000L) / 1000L
        // The timestamp text is redrawn only when the second changes.
        val cached = overlayBitmap
        if (cached != null && lastFrameTime == quantized) {
            return cached.getBitmap()
        }
        val timestamp = dateFormat.format(Date(startedAt + presentationTimeUs / 1000L))
        lastFrameTime = quantized
        val overlay = overlayBitmap ?: throw IllegalStateException(
            "Watermark overlay was used before configuration",
        )
        return overlay.drawTimestamp(timestamp)
    }

    fun getBitmapRequestCount(): Int = bitmapRequests

    fun isConfigured(): Boolean = configured
}
