/*
 * When adjustResize is true, keeps the soft keyboard suppressed on the current activity; when it
 * is false, restores the soft-input mode saved earlier. Each run first removes any layout listener
 * and repeating runnable left in ProcessState, so repeated runs do not stack them. ProcessState's
 * display-rotation slot holds the saved soft-input mode, and -1 there means nothing is saved.
 * SoftInputResetRunnable tears down the same state.
 */
package com.welvitec.camera

import android.content.Context
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

internal class SoftInputRestorer(
  private val processState: ProcessState,
  private val adjustResize: Boolean,
  private val module: ModuleDefinitionBuilder
) : Runnable {
  override fun run() {
    // With no activity or no InputMethodManager the run returns at once, and any earlier listener
    // and hide loop stay installed.
    val activity = ProcessState.getCurrentActivityOf(processState) ?: return
    val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    val decor = activity.window.decorView

    // Failures while removing the listener are swallowed. The stored references are cleared either
    // way, and the pending hide loop is cancelled on the main handler.
    val existingListener = ProcessState.getLayoutListener(processState)
    if (existingListener != null) {
      runCatching { decor.viewTreeObserver.removeOnGlobalLayoutListener(existingListener) }
    }
    ProcessState.setLayoutListener(processState, null)
    ProcessState.getPendingRunnable(processState)
      ?.let { ProcessState.getMainHandler(processState).removeCallbacks(it) }
    ProcessState.setPendingRunnable(processState, null)

    // The saved mode is written back only when one is stored, and the slot is then reset to -1.
    if (!adjustResize) {
      if (ProcessState.getDisplayRotation(processState) != -1) {
        // Set on the attributes, as setSoftInputMode ignores mode 0.
        runCatching {
          activity.window.attributes =
            activity.window.attributes.apply { softInputMode = ProcessState.getDisplayRotation(processState) }
        }
        ProcessState.setDisplayRotation(processState, -1)
      }
      return
    }

    // The current mode is stored before it is overridden, so the false path or
    // SoftInputResetRunnable can write it back; a mode already stored is the original and stays.
    if (ProcessState.getDisplayRotation(processState) == -1) {
      ProcessState.setDisplayRotation(processState, activity.window.attributes.softInputMode)
    }
    runCatching {
      activity.window.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
          WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
      )
    }

    val l = ViewTreeObserver.OnGlobalLayoutListener {
      val r = Rect()
      decor.getWindowVisibleDisplayFrame(r)
      // For example, on a 2400 px screen the limit is 400 px, so a visible frame of 1900 px (500
      // px covered) leads to hiding the keyboard.
      val sh = activity.resources.displayMetrics.heightPixels
      // The keyboard counts as shown once it covers more than a sixth of the screen.
      val keyboardHidden = (sh - r.height()) <= (sh / 6)
      if (!keyboardHidden) {
        runCatching {
          val tok = activity.currentFocus?.windowToken
          inputManager.hideSoftInputFromWindow(tok, 0)
        }
      }
    }
    ProcessState.setLayoutListener(processState, l)
    decor.viewTreeObserver.addOnGlobalLayoutListener(l)

    // Keeps hiding the keyboard every 300 ms until it is cancelled.
    val r = object : Runnable {
      override fun run() {
        runCatching {
          val tok = activity.currentFocus?.windowToken
          inputManager.hideSoftInputFromWindow(tok, 0)
        }
        ProcessState.getMainHandler(processState).postDelayed(this, 300)
      }
    }
    // The loop reposts itself, so it stops only when removeCallbacks gets this stored reference,
    // as at the start of run and in SoftInputResetRunnable.
    ProcessState.setPendingRunnable(processState, r)
    ProcessState.getMainHandler(processState).postDelayed(r, 300)
  }
}
