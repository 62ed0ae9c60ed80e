/*
 * Ignores its arguments and returns the milliseconds since the last destroy for a configuration
 * change that ProcessState holds, or -1 when that time is not positive, together with its mask.
 */
package com.welvitec.camera

internal class RecreateInfoProvider : (Array<out Any?>) -> Map<String, Any?> {
  override fun invoke(args: Array<out Any?>): Map<String, Any?> {
    val age =
      if (ProcessState.getLastDestroyedAt() > 0) System.currentTimeMillis() - ProcessState.getLastDestroyedAt() else -1L
    return mapOf(
      "recreateAgeMs" to age,
      "recreateMask" to ProcessState.getRecreateMask()
    )
  }
}
