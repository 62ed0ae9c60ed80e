/*
 * Covers the activity's content with a splash overlay until JavaScript hides it through
 * SplashOverlayModule.
 */
package cn.welvitec.app

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Keeps a reference to only the latest overlay; a second show replaces that reference and leaves
 * the earlier view on screen.
 */
object SplashScreenHelper {
    /**
     * Weak, so the overlay, and the activity through it, can be collected if the activity goes
     * before hide; hide then finds nothing to remove.
     */
    private var overlay: WeakReference<View>? = null

    fun show(activity: Activity) {
        val view = FrameLayout(activity).apply {
            setBackgroundColor(activity.getColor(R.color.splash_background))
            addView(
                TextView(activity).apply {
                    setText(R.string.app_name)
                    setTextColor(activity.getColor(R.color.splash_text))
                    textSize = 28f
                },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
            )
        }
        // Added over the content set earlier, and filling it all.
        activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay = WeakReference(view)
    }

    fun hide() {
        val view = overlay?.get() ?: return
        // Removal is posted to the view's thread, so hide works from the module's thread; the
        // parent check skips an already detached view.
        view.post { (view.parent as? ViewGroup)?.removeView(view) }
        // Cleared at once, so a second hide returns early even before the posted removal has run.
        overlay = null
    }
}
