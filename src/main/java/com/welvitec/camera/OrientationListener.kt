/*
 * Emits onOrientationChanged with the received name stored under the key orientation.
 */
package com.welvitec.camera

internal class OrientationListener(private val processState: ProcessState) : (String) -> Unit {
  override fun invoke(name: String) {
    processState.sendEvent(
      "onOrientationChanged",
      mapOf("orientation" to name)
    )
  }
}
