/*
 * Resolves the promise with the recording's start info (path and encode size).
 */
package com.welvitec.camera

import expo.modules.kotlin.Promise

internal class StartSuccessHandler(private val promise: Promise) : (Map<String, Any?>) -> Unit {
  override fun invoke(info: Map<String, Any?>) {
    promise.resolve(info)
  }
}
