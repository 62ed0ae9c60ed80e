/*
 * Stand-in for the media3 transformer (not rebuilt): c_2 is a bitmap overlay, configured with the
 * video size (a), asked per frame time for its settings (b) and bitmap (g), and released (f); E_2
 * holds the overlay settings, the overlay's and the frame's anchor points.
 */
package Q2

abstract class c_2 {
  open fun a(videoSize: J2.L_2) = Unit

  abstract fun b(presentationTimeUs: Long): G2.Q

  open fun f() = Unit

  abstract fun g(presentationTimeUs: Long): android.graphics.Bitmap
}

class E_2(val overlayAnchor: Pair<Float, Float>, val frameAnchor: Pair<Float, Float>) : G2.Q {
  class b_2 {
    private var overlay = 0f to 0f
    private var frame = 0f to 0f

    fun c(x: Float, y: Float): b_2 = apply { overlay = x to y }

    fun b(x: Float, y: Float): b_2 = apply { frame = x to y }

    fun a(): E_2 = E_2(overlay, frame)
  }
}
