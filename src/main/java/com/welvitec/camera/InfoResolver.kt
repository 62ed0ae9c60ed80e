/*
 * Passes the info map unchanged to the promise's i method.
 */
package com.welvitec.camera

import Qc.t_2

private class InfoResolver(private val promise: t_2) : (Map<String, Any?>) -> Unit {
  override fun invoke(info: Map<String, Any?>) {
    promise.i(info)
  }
}
