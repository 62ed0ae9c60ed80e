/*
 * Stand-in for the media3 transformer (not rebuilt): BitmapOverlay is configured with the video
 * size, asked per frame time for its settings and bitmap, and released; StaticOverlaySettings holds
 * the overlay's and the background frame's anchor points.
 */
package androidx.media3.effect

import androidx.media3.common.OverlaySettings
import androidx.media3.common.util.Size

abstract class BitmapOverlay {
  open fun configure(videoSize: Size) = Unit

  abstract fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings

  open fun release() = Unit

  abstract fun getBitmap(presentationTimeUs: Long): android.graphics.Bitmap
}

class StaticOverlaySettings(
  val overlayFrameAnchor: Pair<Float, Float>,
  val backgroundFrameAnchor: Pair<Float, Float>,
) : OverlaySettings {
  class Builder {
    private var overlay = 0f to 0f
    private var background = 0f to 0f

    fun setOverlayFrameAnchor(x: Float, y: Float): Builder = apply { overlay = x to y }

    fun setBackgroundFrameAnchor(x: Float, y: Float): Builder = apply { background = x to y }

    fun build(): StaticOverlaySettings = StaticOverlaySettings(overlay, background)
  }
}
