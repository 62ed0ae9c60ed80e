/*
 * Resolves the promise with the finished recording's info (path, duration, size, frames) through i.
 */
package com.welvitec.camera

import Qc.t_2

internal class StopSuccessHandler(private val promise: t_2) : (Map<String, Any?>) -> Unit {
  override fun invoke(info: Map<String, Any?>) {
    promise.i(info)
  }
}
