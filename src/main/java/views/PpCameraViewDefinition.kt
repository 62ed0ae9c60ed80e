/*
 * Props of the PpCamera view; each one goes to CameraPreviewController, which applies it to the
 * preview views it holds.
 */
package views

import com.welvitec.camera.CameraPreviewController
import com.welvitec.camera.PpCameraView
import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun ViewDefinitionBuilder<PpCameraView>.configurePpCameraView() {
  Prop("previewHidden") { _: PpCameraView, hidden: Boolean -> CameraPreviewController.setPreviewHidden(hidden) }
  Prop("mirrored") { _: PpCameraView, mirrored: Boolean -> CameraPreviewController.setMirrored(mirrored) }
  Prop("keepScreenOn") { _: PpCameraView, keep: Boolean -> CameraPreviewController.setKeepScreenOn(keep) }
}
