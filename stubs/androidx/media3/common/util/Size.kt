/*
 * Stand-in for the media3 transformer (not rebuilt): Clock is the clock handed to the asset loader,
 * Size a video size.
 */
package androidx.media3.common.util

interface Clock {
  companion object {
    @JvmField val DEFAULT = object : Clock {}
  }
}

class Size(val width: Int, val height: Int)
