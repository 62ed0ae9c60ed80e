/*
 * Gathers keystrokes from an external keyboard, such as a scanner acting as one, into an
 * upper-cased buffer before the input method sees them. Each key down appends its character and
 * reports the whole buffer through emitChars; an Enter, Tab or D-pad center key sends the buffer
 * through emitSubmit and empties it. The companion's current points at the last attached view and
 * is cleared on detach only if it still points at this one, so the module's focus and clear
 * functions reach the live view.
 */
package com.welvitec.scangun

import android.content.Context
import android.os.Build
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class PpScangunView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext) {

  /**
   * Grows until a terminator key arrives or clearBuffer runs; the module posts clearBuffer to the
   * view, so it runs on the UI thread like onKeyPreIme.
   */
  private val buffer = StringBuilder()

  init {
    isFocusable = true
    isFocusableInTouchMode = true
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    current = this
    post {
      if (isAttachedToWindow && !hasFocus()) {
        requestFocus()
      }
    }
  }

  override fun onDetachedFromWindow() {
    if (current === this) {
      current = null
    }
    super.onDetachedFromWindow()
  }

  private fun isFromExternalKeyboard(ev: KeyEvent): Boolean {
    // From Android Q the device's own isExternal flag decides; earlier versions accept any
    // keyboard-source device other than the virtual keyboard.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ev.device?.isExternal == true
    } else {
      ev.deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD &&
        ev.device?.supportsSource(InputDevice.SOURCE_KEYBOARD) == true
    }
  }

  fun clearBuffer() {
    buffer.setLength(0)
  }

  /**
   * 事件“前置”过滤点：
   * - 外接键盘事件：自己吞掉，不让系统输入法收到。
   * - 其他来源的事件：交给 super，走系统默认分发链。
   */
  override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
    val ev = event ?: return super.onKeyPreIme(keyCode, event)

    // 物理返回键、音量键：外接扫码枪也老老实实交给默认处理
    if (keyCode == KeyEvent.KEYCODE_BACK ||
      keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
      keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
      keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
    ) {
      return super.onKeyPreIme(keyCode, ev)
    }

    if (!isFromExternalKeyboard(ev)) {
      return super.onKeyPreIme(keyCode, ev)
    }

    // Key-up events and auto-repeats are consumed but add nothing, so a held key enters one
    // character.
    if (ev.action != KeyEvent.ACTION_DOWN) return true
    if (ev.repeatCount > 0) return true

    when (keyCode) {
      // 扫码枪结束符：提交缓冲
      KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_TAB,
      KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
        // With an empty buffer the terminator does nothing, so a bare Enter sends no event.
        if (buffer.isNotEmpty()) {
          val submitted = buffer.toString()
          buffer.setLength(0)
          emitSubmit?.invoke(submitted)
        }
      }
      else -> {
        val unicode = ev.unicodeChar
        if (unicode != 0) {
          // Code points above U+FFFF need two chars, so they go through toChars and
          // String.uppercase; in the other branch a scanned 'a' becomes 'A'.
          if (Character.isSupplementaryCodePoint(unicode)) {
            buffer
              .append(String(Character.toChars(unicode)).uppercase())
          } else {
            buffer.append(unicode.toChar().uppercaseChar())
          }
          emitChars?.invoke(buffer.toString())
        }
      }
    }
    return true
  }

  companion object {
    @Volatile
    var current: PpScangunView? = null

    @Volatile
    var emitChars: ((String) -> Unit)? = null

    @Volatile
    var emitSubmit: ((String) -> Unit)? = null
  }
}
