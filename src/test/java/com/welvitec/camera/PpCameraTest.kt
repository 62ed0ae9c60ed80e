/*
 * Drives the PpCamera Expo module as JavaScript would, on a MainActivity with a PpCamera view
 * mounted unless a test asks for none. The tests cover what open returns and its session token,
 * torch, zoom and scan settings reported through onScanCapability, the camera catalog and keyboard
 * mode, props reaching a preview mounted later, and close needing the open token. They also cover
 * session reuse, open failures and the order in which settings pages are tried; each test's
 * activity is destroyed afterwards.
 */
package com.welvitec.camera

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import cn.welvitec.app.MainActivity
import example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.AppHarness

@RunWith(RobolectricTestRunner::class)
class PpCameraTest {
  private lateinit var app: ActivityController<MainActivity>
  private val act get() = app.get()

  /**
   * With cameras false, Host.prepare is skipped, and open then fails with no_camera; with view
   * false, no preview view is mounted.
   */
  private fun start(cameras: Boolean = true, view: Boolean = true) {
    if (cameras) Host.prepare()
    app = AppHarness.start()
    if (view) AppHarness.host(act).mountView("PpCamera", act)
  }

  @After
  fun stop() = app.destroy().let { }

  private fun call(function: String, vararg args: Any?) = AppHarness.await(AppHarness.call(act, "PpCamera", function, *args))
  /**
   * The default open targets the back camera with id 0, with both trailing flags false.
   */
  private fun open(mode: String = "back", id: String = "0") = call("open", mode, id, false, false)
  private fun state() = call("getRecordingState").value as Map<*, *>
  /**
   * The cast requires the PpCamera module object to be a ProcessState, whose getSession gives the
   * current session or null.
   */
  private fun session() = ProcessState.getSession(AppHarness.host(act).expoModules.getValue("PpCamera").module as ProcessState)

  @Test
  fun openResolvesWithSizeOrientationAndToken() {
    start()
    val info = open().value as Map<*, *>
    // The back camera reports 1920x1080, a sensor orientation of 90 and a torch.
    assertEquals(listOf(1920, 1080, 90, true), listOf(info["width"], info["height"], info["sensorOrientation"], info["hasTorch"]))
    assertNotNull(info["sessionToken"])
    assertEquals(true, state()["opened"])
    assertEquals(true, call("hasTorch").value)
  }

  @Test
  fun torchZoomAndScanSettingsReachTheSession() {
    start()
    val events = AppHarness.events(act)
    // Before open the torch cannot be set, and the call rejects with E_CAMERA_NOT_READY.
    assertEquals("E_CAMERA_NOT_READY", call("setTorch", true).code)
    open()
    assertEquals(true, call("setTorch", true).value)
    // Categories are passed as a JSONArray, the form in which JavaScript arrays arrive.
    call("setScanCategories", org.json.JSONArray(listOf("qr")))
    call("setZoom", 20.0)
    call("setScanScope", "square")
    call("setLockedOrientation", "landscape-left")
    // The settings take effect asynchronously, so 200 ms pass before the last onScanCapability
    // event is read.
    AppHarness.idle(200)
    // The ratio is held inside the camera's 1–8x range.
    val capability = events.last { it.first == "onScanCapability" }.second as Map<*, *>
    // A requested zoom of 20.0 is reported as 8.0, fovScale follows at 8.0, and the qr category
    // comes back as QR_CODE.
    assertEquals(listOf(8.0, 8.0, listOf("QR_CODE")), listOf(capability["zoom"], capability["fovScale"], capability["categories"]))
  }

  @Test
  fun catalogHostStateAndKeyboard() {
    start(view = false)
    // Two camera2 ids, 0 and 1, are listed even though no preview is mounted.
    assertEquals(listOf("0", "1"), (call("probeCameraCatalog").value as Map<*, *>)["camera2Ids"])
    assertEquals(true, call("isAvailable").value)
    // On this first start, recreateAgeMs is -1.
    assertEquals(-1L, (call("getHostState").value as Map<*, *>)["recreateAgeMs"])
    val original = act.window.attributes.softInputMode
    call("setKeyboardSuppress", true)
    // The repeated true call must not store the already suppressed mode as the one to restore, or
    // turning suppression off would not bring back the original.
    call("setKeyboardSuppress", true)
    AppHarness.idle(50)
    // Suppression uses a hidden keyboard state with adjust-nothing; it is checked after 50 ms
    // because the change is only seen once the main looper has run.
    val mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    assertEquals(mode, act.window.attributes.softInputMode)
    call("setKeyboardSuppress", false)
    AppHarness.idle(50)
    assertEquals(original, act.window.attributes.softInputMode)
  }

  @Test
  fun keepScreenOnReachesAPreviewViewMountedLater() {
    start(view = false)
    val host = AppHarness.host(act)
    // keepScreenOn is set on a first view, and then a second PpCamera view is mounted; its first
    // child already keeps the screen on, so CameraPreviewController holds the value and applies it
    // to views mounted later.
    host.setViewProp("PpCamera", host.mountView("PpCamera", act), "keepScreenOn", true)
    val replacement = host.mountView("PpCamera", act) as ViewGroup
    assertTrue(replacement.getChildAt(0).keepScreenOn)
    host.setViewProp("PpCamera", replacement, "keepScreenOn", false)
  }

  @Test
  fun closeNeedsTheOpenToken() {
    start()
    val token = (open().value as Map<*, *>)["sessionToken"] as String
    // A token with an extra leading x is refused: close resolves false and the session stays open.
    assertEquals(false, call("close", "x$token").value)
    assertEquals(true, state()["opened"])
    assertEquals(true, call("close", token).value)
    assertEquals(false, state()["opened"])
  }

  @Test
  fun readySessionIsReusedOnlyForTheSameConfiguration() {
    start()
    val first = (open().value as Map<*, *>)["sessionToken"]
    val firstSession = session()
    // Opening again with the same back camera and id 0 reuses the ready session and returns the
    // same token.
    assertEquals(first, (open().value as Map<*, *>)["sessionToken"])
    // The front camera with an empty id is a different configuration, so it gets a new token, an
    // orientation of 270 and no torch; the first session becomes inactive, and its old token no
    // longer closes anything.
    val front = open("front", "").value as Map<*, *>
    assertNotEquals(first, front["sessionToken"])
    assertEquals(listOf(270, false), listOf(front["sensorOrientation"], front["hasTorch"]))
    assertEquals(false, firstSession!!.isActive())
    assertEquals(false, call("close", first).value)
  }

  @Test
  fun openFailuresRejectAndCleanUp() {
    start(cameras = false)
    assertEquals(listOf("E_OPEN_FAILED", "no_camera"), open().let { listOf(it.code, it.message) })
    // A failed open leaves no session behind.
    assertNull(session())
    AppHarness.host(act).reactContext!!.currentActivity = null
    assertEquals("E_NO_ACTIVITY", open().code)
  }

  @Test
  fun openWithoutPreviewKeepsTheSession() {
    start(view = false)
    // Without a mounted view, open rejects with E_PREVIEW_NOT_READY, yet the session it created is
    // kept.
    assertEquals("E_PREVIEW_NOT_READY", open().code)
    assertNotNull(session())
  }

  @Test
  fun settingsPagesAreTriedInOrder() {
    start(view = false)
    assertEquals(true, call("openSystemSettingsPage", "xiaomi_autostart").value)
    // With no vendor autostart activity installed, the call still resolves true by falling back to
    // the app's details settings page.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(act).nextStartedActivity.action)
    val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
    // Once the vendor component is registered with a default-category filter it can be resolved,
    // and it is then started in place of the fallback.
    shadowOf(act.packageManager).addActivityIfNotPresent(miui)
    shadowOf(act.packageManager).addIntentFilterForActivity(miui, IntentFilter().apply { addCategory(Intent.CATEGORY_DEFAULT) })
    assertEquals(true, call("openSystemSettingsPage", "xiaomi_autostart").value)
    assertEquals(miui, shadowOf(act).nextStartedActivity.component)
  }
}
