/*
 * Resolves the promise with the finished recording's info (path, duration, size, frames).
 */
package com.welvitec.camera

import expo.modules.kotlin.Promise

internal class StopSuccessHandler(private val promise: Promise) : (Map<String, Any?>) -> Unit {
  override fun invoke(info: Map<String, Any?>) {
    promise.resolve(info)
  }
}
