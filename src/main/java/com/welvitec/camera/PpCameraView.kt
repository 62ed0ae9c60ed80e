/*
 * The camera preview component: a PreviewView and a TextureView filling the view, registered with
 * CameraPreviewController while the view is on screen, so the session and the recorder find them;
 * the controller decides which of the two is shown.
 */
package com.welvitec.camera

import android.content.Context
import android.view.TextureView
import androidx.camera.view.PreviewView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class PpCameraView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val previewView = PreviewView(context)
  private val textureView = TextureView(context)

  init {
    addView(previewView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    CameraPreviewController.attachPreviewView(previewView)
    CameraPreviewController.attachTextureView(textureView)
  }

  override fun onDetachedFromWindow() {
    CameraPreviewController.detachTextureView(textureView)
    CameraPreviewController.detachPreviewView(previewView)
    super.onDetachedFromWindow()
  }
}
