/*
 * Stand-in for the media3 transformer (not rebuilt): G_2 is the media item, made from the input's
 * URI; Q is the overlay settings interface.
 */
package G2

class G_2 private constructor(val uri: android.net.Uri) {
  companion object {
    @JvmStatic fun c(uri: android.net.Uri): G_2 = G_2(uri)
  }
}

interface Q
