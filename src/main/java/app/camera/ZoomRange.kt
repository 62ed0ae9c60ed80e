/*
 * A camera's zoom ratio range, lower and upper bound inclusive.
 */
package app.camera

data class ZoomRange(val lower: Float, val upper: Float)
