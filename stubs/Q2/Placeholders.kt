package Q2
// PLACEHOLDER (skeleton)
abstract class c_2 {
  open fun a(videoSize: J2.L_2) = Unit
  abstract fun b(presentationTimeUs: Long): G2.Q
  open fun f() = Unit
  abstract fun g(presentationTimeUs: Long): android.graphics.Bitmap
}
class E_2 : G2.Q { class b_2 { fun c(x: Float, y: Float): b_2 = this; fun b(x: Float, y: Float): b_2 = this; fun a(): E_2 = E_2() } }
