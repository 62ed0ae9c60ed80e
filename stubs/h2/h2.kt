/*
 * Stand-in for the window insets wrappers (not rebuilt): thin wrappers handing on to androidx.core.
 * E0_2 wraps WindowInsetsCompat (n_2: its types, h() system bars, b() display cutout; f: the insets
 * of the given types as left a, top b, right c, bottom d; b: the consumed insets); b0_2.A0 sets a
 * view's insets listener on the view itself, as ViewCompat's keeps its listener under an
 * androidx.core resource id that this build does not compile.
 */
package h2

import android.view.View
import androidx.core.view.WindowInsetsCompat

class E0_2(val insets: WindowInsetsCompat) {
  class Insets(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Int, @JvmField val d: Int)

  object n_2 {
    @JvmStatic fun h(): Int = WindowInsetsCompat.Type.systemBars()

    @JvmStatic fun b(): Int = WindowInsetsCompat.Type.displayCutout()
  }

  fun f(types: Int): Insets = insets.getInsets(types).let { Insets(it.left, it.top, it.right, it.bottom) }

  companion object {
    @JvmField val b = E0_2(WindowInsetsCompat.CONSUMED)
  }
}

object b0_2 {
  @JvmStatic fun A0(view: View, listener: (View, E0_2) -> E0_2) =
    view.setOnApplyWindowInsetsListener { v, insets ->
      listener(v, E0_2(WindowInsetsCompat.toWindowInsetsCompat(insets, v))).insets.toWindowInsets()!!
    }
}
