/*
 * Ignores its arguments and returns the milliseconds since ProcessState's last active time, or -1
 * when that time is not positive, together with the lifecycle stamp.
 */
package com.welvitec.camera

internal class RecreateInfoProvider : (Array<out Any?>) -> Map<String, Any?> {
  override fun invoke(args: Array<out Any?>): Map<String, Any?> {
    val age =
      if (ProcessState.getLastActiveTime() > 0) System.currentTimeMillis() - ProcessState.getLastActiveTime() else -1L
    return mapOf(
      "recreateAgeMs" to age,
      "recreateMask" to ProcessState.getLifecycleStamp()
    )
  }
}
