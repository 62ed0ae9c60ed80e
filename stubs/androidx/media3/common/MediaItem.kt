/*
 * Stand-in for the media3 transformer (not rebuilt): MediaItem is made from the input's URI;
 * OverlaySettings is the overlay settings interface.
 */
package androidx.media3.common

class MediaItem private constructor(val uri: android.net.Uri) {
  companion object {
    @JvmStatic fun fromUri(uri: android.net.Uri): MediaItem = MediaItem(uri)
  }
}

interface OverlaySettings
