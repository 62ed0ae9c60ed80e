package views

import com.welvitec.camera.PpCameraView
import expo.modules.kotlin.modules.ViewDefinitionBuilder

// PLACEHOLDER (skeleton): to be written under issue 10.
fun ViewDefinitionBuilder<PpCameraView>.configurePpCameraView() = Unit
