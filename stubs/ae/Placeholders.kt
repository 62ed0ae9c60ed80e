package ae
// PLACEHOLDER (skeleton)
object u_2 { @JvmStatic fun <T : Any> k(): List<T> = emptyList(); @JvmStatic fun <T : Any> e(x: T): List<T> = listOf(x) }
