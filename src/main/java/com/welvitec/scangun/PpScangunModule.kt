/*
 * Registers the PpScangun module with its two events, its view and two functions callable from JS.
 * On create it sets the view's static emitChars and emitSubmit hooks to sendEvent calls; focusView
 * and clearBuffer act on whichever view is current, posted to its UI thread.
 */
package com.welvitec.scangun

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo 原生模块（Android）：把外接扫码枪（HID 键盘 wedge）的输入
 * 通过 onGunChars / onGunSubmit 事件发给 JS。
 */
class PpScangunModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PpScangun")

    Events("onGunChars", "onGunSubmit")

    OnCreate {
      PpScangunView.emitChars = { text -> sendEvent("onGunChars", mapOf("text" to text)) }
      PpScangunView.emitSubmit = { text -> sendEvent("onGunSubmit", mapOf("text" to text)) }
    }

    View(PpScangunView::class) {}

    Function<Any?>("focusView") {
      val view = PpScangunView.current
      view?.post {
        if (view.isAttachedToWindow && !view.hasFocus()) {
          view.requestFocus()
        }
      }
      null
    }

    Function<Any?>("clearBuffer") {
      val view = PpScangunView.current
      view?.post { view.clearBuffer() }
      null
    }
  }
}
