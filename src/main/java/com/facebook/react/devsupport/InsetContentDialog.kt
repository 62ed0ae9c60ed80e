/*
 * Hosts an optional content view in a dialog: the constructor drops the title bar and sets the
 * view, and onCreate paints the window black and registers the insets listener.
 */
package com.facebook.react.devsupport

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.facebook.react.p_2

/**
 * A title-less dialog on a black background whose content view gets the window insets applied
 * as margins.
 */
internal class InsetContentDialog(context: Activity, private val contentView: View?) :
    Dialog(context, p_2.b) {

  /**
   * A window feature must be requested before content is added, so this precedes setContentView.
   */
  init {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    contentView?.let { setContentView(it) }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))

    contentView?.let { view ->
      // Apply the selected window insets as margins of the content view
      val insetTypes = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
      ViewCompat.setOnApplyWindowInsetsListener(view) { insetView, windowInsets ->
        val i = windowInsets.getInsets(insetTypes)
        // The cast requires FrameLayout.LayoutParams; any other type throws ClassCastException.
        val lp = insetView.layoutParams as FrameLayout.LayoutParams
        lp.setMargins(i.left, i.top, i.right, i.bottom)
        WindowInsetsCompat.CONSUMED
      }
    }
  }
}
