package a4

import android.content.Context
import G2.G_2
import J2.j_2

// PLACEHOLDER (skeleton): the media3 transformer stand-in is written under issue 8.
class C_2 { class b_2(item: G_2) { fun c(effects: j0_2): b_2 = this; fun a(): C_2 = C_2() } }
class j0_2(audio: List<Any>, video: List<Any>)
class I0_2 { @JvmField var a: Int = 0 }
class k_2
class v0_2 { @JvmField var l: Int = 0; @JvmField var q: Int = 0 }
class u0_2(message: String?) : Exception(message)
class t_2 { class b_2(context: Context) { fun j(enable: Boolean): b_2 = this; fun i(): t_2 = t_2() } }
class p_2(context: Context, decoderFactory: t_2, clock: j_2, mediaSourceFactory: Any?)
class k1_2 { class b_2 { fun b(bitrate: Int): b_2 = this; fun a(): k1_2 = k1_2() } }
class A_2 { class b_2(context: Context) { fun i(settings: k1_2): b_2 = this; fun h(): A_2 = A_2() } }
class Y0_2 {
  interface e_2 { fun a(composition: k_2, exportResult: v0_2); fun c(composition: k_2, exportResult: v0_2, exportException: u0_2) }
  class c_2(context: Context) {
    fun e(factory: p_2): c_2 = this; fun g(mime: String): c_2 = this; fun f(factory: A_2): c_2 = this
    fun b(listener: e_2): c_2 = this; fun c(): Y0_2 = Y0_2()
  }
  fun G(holder: I0_2): Int = TODO(); fun Y(item: C_2, path: String): Unit = TODO(); fun E(): Unit = TODO()
}
