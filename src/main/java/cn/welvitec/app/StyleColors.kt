/*
 * Fill color plus optional outline color; null disables the outline.
 */
package cn.welvitec.app

data class StyleColors(
  val fillColor: Int,
  val strokeColor: Int?
) {
  override fun toString(): String = "WmStyleColors(fill=$fillColor, stroke=$strokeColor)"
}
