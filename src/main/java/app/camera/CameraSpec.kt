/*
 * Describes one camera: id, facing, optics, sensor size, zoom range.
 */
package app.camera

data class CameraSpec(
    val id: String,
    val lensFacing: Int,
    val focal: Double?,
    val sensorW: Double?,
    val sensorH: Double?,
    val physicalIds: List<String>,
    val zoomRange: ZoomRange?,
)
