package h2
// PLACEHOLDER (skeleton)
class E0_2 {
  class Insets(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Int, @JvmField val d: Int)
  object n_2 { @JvmStatic fun h(): Int = 1; @JvmStatic fun b(): Int = 2 }
  fun f(types: Int): Insets = Insets(0, 0, 0, 0)
  companion object { @JvmField val b = E0_2() }
}
object b0_2 { @JvmStatic fun A0(view: android.view.View, listener: (android.view.View, E0_2) -> E0_2) = Unit }
