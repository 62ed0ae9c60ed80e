package J2
// PLACEHOLDER (skeleton)
class j_2 { companion object { @JvmField val a = j_2() } }
class L_2(private val w: Int, private val h: Int) { fun b() = w; fun a() = h }
