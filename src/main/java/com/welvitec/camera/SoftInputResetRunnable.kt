/*
 * Undoes what SoftInputRestorer installs. It detaches the stored global layout listener from the
 * current activity's decor view, cancels the repeating keyboard-hide runnable, and writes back the
 * saved soft-input mode if one is stored. The stored references are cleared even when no activity
 * is available. In that case the listener is dropped without being detached, and the mode slot is
 * reset to -1 without the mode being restored.
 */
package com.welvitec.camera

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

internal class SoftInputResetRunnable(
  private val processState: ProcessState,
  private val module: ModuleDefinitionBuilder
) : Runnable {
  override fun run() {
    ProcessState.getLayoutListener(processState)?.let { listener ->
      runCatching {
        ProcessState.getCurrentActivityOf(processState)
          ?.window
          ?.decorView
          ?.viewTreeObserver
          ?.removeOnGlobalLayoutListener(listener)
      }
    }
    ProcessState.setLayoutListener(processState, null)
    ProcessState.getPendingRunnable(processState)
      ?.let { ProcessState.getMainHandler(processState).removeCallbacks(it) }
    ProcessState.setPendingRunnable(processState, null)
    if (ProcessState.getSavedSoftInputMode(processState) != -1) {
      // Set on the attributes, as setSoftInputMode ignores mode 0.
      runCatching {
        ProcessState.getCurrentActivityOf(processState)?.window?.let { window ->
          window.attributes =
            window.attributes.apply { softInputMode = ProcessState.getSavedSoftInputMode(processState) }
        }
      }
      ProcessState.setSavedSoftInputMode(processState, -1)
    }
  }
}
