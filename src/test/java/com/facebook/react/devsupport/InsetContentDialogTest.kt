/*
 * Checks that InsetContentDialog shows its content on a window whose decor background is solid
 * black, and that window insets reaching the content become its FrameLayout margins. The expected
 * margins show that each side takes the larger of the system-bar and display-cutout insets. The
 * bars give 1, 2, 3 and 4 and the cutout only a top of 9, so the top margin is 9 and the other
 * sides keep the bar values.
 */
package com.facebook.react.devsupport

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppHarness

@RunWith(RobolectricTestRunner::class)
class InsetContentDialogTest {
  @Test
  fun showsContentOnBlackWindowWithInsetsAsMargins() {
    val activity = AppHarness.start().get()
    val content = View(activity)
    val dialog = InsetContentDialog(activity, content)
    dialog.show()
    assertTrue(dialog.isShowing)
    assertEquals(Color.BLACK, (dialog.window!!.decorView.background as ColorDrawable).color)

    val insets = WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4))
      .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 9, 0, 0))
      .build()
    content.dispatchApplyWindowInsets(insets.toWindowInsets())
    // The cast requires the content view to carry FrameLayout parameters once the dialog has added
    // it.
    val lp = content.layoutParams as FrameLayout.LayoutParams
    assertEquals(listOf(1, 9, 3, 4), listOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))
  }
}
