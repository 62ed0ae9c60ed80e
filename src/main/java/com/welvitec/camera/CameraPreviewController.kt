package com.welvitec.camera

import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import androidx.camera.view.PreviewView

/**
 * Keeps track of the active preview view and texture view, toggles which of the two is visible
 * and notifies a listener whenever either one is attached or detached.
 */
object CameraPreviewController {
    /**
     * Used by setKeepScreenOn and setMirrored to move view changes onto the main thread when they
     * are called from another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var previewView: PreviewView? = null

    @Volatile
    private var textureView: TextureView? = null

    @Volatile
    private var listener: PreviewListener? = null

    @Volatile
    private var previewHidden: Boolean = false

    @Volatile
    private var mirrored: Boolean = false

    @Volatile
    private var keepScreenOn: Boolean = false

    /**
     * Replaces any earlier view without telling the listener it was detached, then reapplies
     * visibility and the stored keep-screen-on flag so the new view follows them at once.
     */
    fun attachPreviewView(view: PreviewView) {
        previewView = view
        updateVisibility()
        view.keepScreenOn = keepScreenOn
        listener?.onPreviewViewAttached(view)
    }

    /**
     * The new texture view takes the stored mirror setting right away, but the listener hears of
     * it only while previewHidden is true, the only state in which the texture view is shown.
     */
    fun attachTextureView(view: TextureView) {
        textureView = view
        updateVisibility()
        applyMirroring(view)
        if (previewHidden) {
            listener?.onTextureViewAttached(view)
        }
    }

    /**
     * The identity check means detaching a view that was already replaced leaves the current view
     * and the listener untouched.
     */
    fun detachPreviewView(view: PreviewView) {
        if (previewView === view) {
            previewView = null
            listener?.onPreviewViewDetached()
        }
    }

    fun detachTextureView(view: TextureView) {
        val wasCurrent = textureView === view
        if (wasCurrent) {
            textureView = null
        }
        // The surface texture listener is cleared on any view passed in, current or not, and
        // runCatching swallows any exception the setter throws.
        runCatching { view.surfaceTextureListener = null }
        if (wasCurrent) {
            listener?.onTextureViewDetached(view)
        }
    }

    fun getTextureView(): TextureView? = textureView

    fun getPreviewView(): PreviewView? = previewView

    fun isPreviewHidden(): Boolean = previewHidden

    fun isKeepScreenOn(): Boolean = keepScreenOn

    /**
     * The flag is stored even when no view is attached, and the view is changed on the main
     * thread, directly or through mainHandler.
     */
    fun setKeepScreenOn(shouldKeep: Boolean) {
        keepScreenOn = shouldKeep
        previewView?.let { view ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view.keepScreenOn = shouldKeep
            } else {
                mainHandler.post { applyKeepScreenOn(view, shouldKeep) }
            }
        }
    }

    /**
     * The new listener is told about views that are already attached, using the same previewHidden
     * rule as attachTextureView; the old listener gets no callback, and passing null just clears
     * it.
     */
    fun setPreviewListener(newListener: PreviewListener?) {
        listener = newListener
        previewView?.let { currentView ->
            newListener?.onPreviewViewAttached(currentView)
        }
        textureView?.let { currentView ->
            if (newListener != null && previewHidden) {
                newListener.onTextureViewAttached(currentView)
            }
        }
    }

    /**
     * Visibility is changed on the calling thread, and no listener callback is made.
     */
    fun setPreviewHidden(hidden: Boolean) {
        previewHidden = hidden
        updateVisibility()
    }

    fun setMirrored(shouldMirror: Boolean) {
        mirrored = shouldMirror
        textureView?.let { view ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                applyMirroring(view)
            } else {
                mainHandler.post { applyMirroring(view) }
            }
        }
    }

    // Exactly one of the two views is shown: the texture view while the preview is hidden.
    private fun updateVisibility() {
        previewView?.visibility = if (previewHidden) View.GONE else View.VISIBLE
        textureView?.visibility = if (previewHidden) View.VISIBLE else View.GONE
    }

    private fun applyMirroring(view: TextureView) {
        // For example, mirrored = true sets scaleX to -1, which flips the view horizontally; false
        // restores 1.
        view.scaleX = if (mirrored) -1f else 1f
    }

    private fun applyKeepScreenOn(view: PreviewView, keep: Boolean) {
        view.keepScreenOn = keep
    }

    /**
     * Callbacks run synchronously on whatever thread calls attach, detach or setPreviewListener.
     */
    interface PreviewListener {
        fun onPreviewViewAttached(view: PreviewView)
        fun onPreviewViewDetached()
        fun onTextureViewAttached(view: TextureView)
        fun onTextureViewDetached(view: TextureView)
    }
}
