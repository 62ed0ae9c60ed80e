/* Stand-in for the immutable list factory the media3 transformer takes its lists from (not rebuilt). */
package ae

object u_2 {
  @JvmStatic fun <T : Any> k(): List<T> = emptyList()

  @JvmStatic fun <T : Any> e(x: T): List<T> = listOf(x)
}
