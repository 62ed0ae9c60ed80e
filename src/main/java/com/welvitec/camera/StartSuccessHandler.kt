/*
 * Resolves the promise with the recording's start info (path and encode size) through i.
 */
package com.welvitec.camera

import Qc.t_2

internal class StartSuccessHandler(private val promise: t_2) : (Map<String, Any?>) -> Unit {
  override fun invoke(info: Map<String, Any?>) {
    promise.i(info)
  }
}
