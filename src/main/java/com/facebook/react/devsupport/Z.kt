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

import com.facebook.react.p_2

import h2.E0_2
import h2.b0_2

/**
 * A title-less dialog on a black background whose content view gets the window insets applied
 * as margins.
 */
internal class Z(context: Activity, private val contentView: View?) :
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
      val insetTypes = E0_2.n_2.h() or E0_2.n_2.b()
      b0_2.A0(view) { insetView, windowInsets ->
        val i = windowInsets.f(insetTypes)
        // The cast requires FrameLayout.LayoutParams; any other type throws ClassCastException.
        val lp = insetView.layoutParams as FrameLayout.LayoutParams
        lp.setMargins(i.a, i.b, i.c, i.d)
        E0_2.b
      }
    }
  }
}
