/*
 * Passes preview attach and detach callbacks on to the session currently held in ProcessState;
 * when no session is set, those calls are skipped. Attaching a PreviewView also emits onTextureReady
 * with ready set to true, and this event is sent even without a session. Detaching that view calls
 * the session's onResume.
 */
package com.welvitec.camera

import android.view.TextureView
import androidx.camera.view.PreviewView

internal class TextureViewListener(private val processState: ProcessState) : CameraPreviewController.PreviewListener {
  override fun onTextureViewAttached(view: TextureView) {
    ProcessState.getSession(processState)?.attachPreview(view)
  }

  override fun onTextureViewDetached(view: TextureView) {
    ProcessState.getSession(processState)?.detachPreview(view)
  }

  override fun onPreviewViewAttached(view: PreviewView) {
    ProcessState.getSession(processState)?.onPreviewViewAvailable(view)
    processState.sendEvent("onTextureReady", mapOf("ready" to true))
  }

  override fun onPreviewViewDetached() {
    ProcessState.getSession(processState)?.onResume()
  }
}
