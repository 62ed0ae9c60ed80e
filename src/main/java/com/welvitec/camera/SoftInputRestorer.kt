/*
 * When suppress is true, keeps the soft keyboard suppressed on the current activity; when it
 * is false, restores the soft-input mode saved earlier. Each run first removes any layout listener
 * and repeating runnable left in ProcessState, so repeated runs do not stack them. In ProcessState's
 * saved soft-input mode, -1 means nothing is saved.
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
  private val suppress: Boolean,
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
    if (!suppress) {
      if (ProcessState.getSavedSoftInputMode(processState) != -1) {
        // Set on the attributes, as setSoftInputMode ignores mode 0.
        runCatching {
          activity.window.attributes =
            activity.window.attributes.apply { softInputMode = ProcessState.getSavedSoftInputMode(processState) }
        }
        ProcessState.setSavedSoftInputMode(processState, -1)
      }
      return
    }

    // The current mode is stored before it is overridden, so the false path or
    // SoftInputResetRunnable can write it back; a mode already stored is the original and stays.
    if (ProcessState.getSavedSoftInputMode(processState) == -1) {
      ProcessState.setSavedSoftInputMode(processState, activity.window.attributes.softInputMode)
    }
    runCatching {
      activity.window.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
          WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
      )
    }

    val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
      val visibleFrame = Rect()
      decor.getWindowVisibleDisplayFrame(visibleFrame)
      // For example, on a 2400 px screen the limit is 400 px, so a visible frame of 1900 px (500
      // px covered) leads to hiding the keyboard.
      val screenHeight = activity.resources.displayMetrics.heightPixels
      // The keyboard counts as shown once it covers more than a sixth of the screen.
      val keyboardHidden = (screenHeight - visibleFrame.height()) <= (screenHeight / 6)
      if (!keyboardHidden) {
        runCatching {
          val token = activity.currentFocus?.windowToken
          inputManager.hideSoftInputFromWindow(token, 0)
        }
      }
    }
    ProcessState.setLayoutListener(processState, layoutListener)
    decor.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

    // Keeps hiding the keyboard every 300 ms until it is cancelled.
    val hideLoop = object : Runnable {
      override fun run() {
        runCatching {
          val token = activity.currentFocus?.windowToken
          inputManager.hideSoftInputFromWindow(token, 0)
        }
        ProcessState.getMainHandler(processState).postDelayed(this, 300)
      }
    }
    // The loop reposts itself, so it stops only when removeCallbacks gets this stored reference,
    // as at the start of run and in SoftInputResetRunnable.
    ProcessState.setPendingRunnable(processState, hideLoop)
    ProcessState.getMainHandler(processState).postDelayed(hideLoop, 300)
  }
}
