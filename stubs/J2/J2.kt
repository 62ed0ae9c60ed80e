/*
 * Stand-in for the media3 transformer (not rebuilt): j_2 is the clock handed to the asset loader,
 * L_2 a video size (b() the width, a() the height).
 */
package J2

class j_2 {
  companion object {
    @JvmField val a = j_2()
  }
}

class L_2(private val w: Int, private val h: Int) {
  fun b() = w

  fun a() = h
}
