/*
 * Tests the key handling of PpScangunView. Keys marked through Host.external are collected
 * upper-cased, with onGunChars sending the whole buffer after each key, and Enter, Tab or D-pad
 * center submits the buffer as onGunSubmit. An empty buffer submits nothing, a key from an
 * unmarked device is not consumed, and clearBuffer drops what was typed before.
 */
package com.welvitec.scangun

import android.view.KeyCharacterMap
import android.view.KeyEvent
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppHarness

@RunWith(RobolectricTestRunner::class)
class PpScangunTest {
  private val activity by lazy { AppHarness.start().get() }
  private val events by lazy { AppHarness.events(activity) }
  /**
   * Mounting is followed by 20 ms of idling so the view is ready before keys arrive.
   */
  private val view by lazy { AppHarness.host(activity).mountView("PpScangun", activity).also { AppHarness.idle(20) } as PpScangunView }

  private fun type(text: String) =
    KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).forEach { view.dispatchKeyEventPreIme(Host.external(it)) }

  private fun press(code: Int, external: Boolean = true): Boolean {
    val down = KeyEvent(KeyEvent.ACTION_DOWN, code)
    val consumed = view.dispatchKeyEventPreIme(if (external) Host.external(down) else down)
    // The up event is always marked external, and only the consumed result of the down event is
    // returned.
    view.dispatchKeyEventPreIme(Host.external(KeyEvent(KeyEvent.ACTION_UP, code)))
    return consumed
  }

  private fun sent(name: String) = events.filter { it.first == name }.map { (it.second as Map<*, *>)["text"] }

  @Test
  fun scannedCodeIsSentUpperCasedKeyByKeyThenSubmittedOnEnter() {
    // Touching events first attaches the listeners before any key is sent.
    events
    type("ab12")
    press(KeyEvent.KEYCODE_ENTER)
    assertEquals(listOf("A", "AB", "AB1", "AB12"), sent("onGunChars"))
    assertEquals(listOf("AB12"), sent("onGunSubmit"))
  }

  @Test
  fun tabAndCenterSubmitWhileEmptyBufferKeysAndOtherDevicesSendNothing() {
    events
    // Enter on an empty buffer sends no submit.
    press(KeyEvent.KEYCODE_ENTER)
    assertFalse(press(KeyEvent.KEYCODE_A, external = false))
    type("x")
    // clearBuffer drops the typed X, so the following Tab submits nothing; X still shows in
    // onGunChars, but only C and D are submitted.
    AppHarness.call(activity, "PpScangun", "clearBuffer")
    AppHarness.idle(20)
    press(KeyEvent.KEYCODE_TAB)
    type("c")
    press(KeyEvent.KEYCODE_TAB)
    type("d")
    assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER))
    assertEquals(listOf("C", "D"), sent("onGunSubmit"))
    assertEquals(listOf("X", "C", "D"), sent("onGunChars"))
  }
}
