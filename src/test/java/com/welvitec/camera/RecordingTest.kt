/*
 * Tests recording with the PpCamera module on back camera 0, opened by the lazy controller on
 * first use in each test. Starting a recording writes to the given file and starts
 * PpRecordService; stopping returns the path and duration and stops the service. The service shows
 * the notice JavaScript sets. Going to the background schedules a finalizer that salvages the
 * recording, or retries while a stop is pending; private ProcessState fields are read by
 * reflection so the tests can inspect that task and run it directly.
 */
package com.welvitec.camera

import android.app.Notification
import android.app.NotificationManager
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.AppHarness
import java.io.File
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
  @get:Rule val tmp = TemporaryFolder()

  /**
   * On first use in each test this prepares the host, starts the app, mounts a preview and opens
   * back camera 0, and it waits for the open to settle before any recording call.
   */
  private val controller by lazy {
    example.Host.prepare()
    AppHarness.start().also {
      AppHarness.host(it.get()).mountView("PpCamera", it.get())
      AppHarness.await(AppHarness.call(it.get(), "PpCamera", "open", "back", "0", false, false))
    }
  }
  private val activity get() = controller.get()
  private val module by lazy { AppHarness.host(activity).expoModules.getValue("PpCamera").module }

  private fun call(function: String, vararg args: Any?) = AppHarness.await(AppHarness.call(activity, "PpCamera", function, *args))

  /**
   * Records to a file in the temporary folder with camera id 0 and the four trailing arguments
   * null.
   */
  private fun start(name: String) = call("startRecording", File(tmp.root, name).path, "0", null, null, null, null)

  private fun recording() = (call("getRecordingState").value as Map<*, *>)["recording"]

  /**
   * Reads a private ProcessState field by name from the module object, which must therefore be a
   * ProcessState.
   */
  private fun field(name: String) = ProcessState::class.java.getDeclaredField(name).apply { isAccessible = true }.get(module)

  /** The background task's delay in seconds, as notifyAppBackground or the finalizer's retry left it. */
  private fun taskDelay() = (field("backgroundTask") as ScheduledFuture<*>?)?.getDelay(TimeUnit.SECONDS)

  /**
   * Runs the finalizer on the test thread at once rather than after its scheduled delay.
   */
  private fun runFinalizer() = (field("backgroundFinalizer") as Runnable).run()

  private fun services() = shadowOf(activity.application)

  @Test
  fun screenIsKeptOnWhenTheAppResumesWhileRecording() {
    val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    controller.pause().resume()
    // Without a recording, a pause and resume leaves FLAG_KEEP_SCREEN_ON clear; once recording,
    // the resume sets it.
    assertEquals(0, activity.window.attributes.flags and keepOn)
    start("k.mp4")
    controller.pause().resume()
    assertEquals(keepOn, activity.window.attributes.flags and keepOn)
  }

  @Test
  fun recordsToFileUntilStopped() {
    val started = start("a.mp4")
    assertEquals(File(tmp.root, "a.mp4").path, (started.value as Map<*, *>)["path"])
    assertEquals(true, recording())
    // The service start is read from the application's shadow.
    assertEquals(PpRecordService::class.java.name, services().nextStartedService.component!!.className)
    AppHarness.idle(300)
    val info = call("stopRecording").value as Map<*, *>
    assertTrue(File(info["path"] as String).exists())
    // The recording ran for at least the 300 ms idled, so durationMs must be at least 300.
    assertTrue((info["durationMs"] as Long) >= 300)
    assertEquals(false, recording())
    assertEquals(PpRecordService::class.java.name, services().nextStoppedService.component!!.className)
  }

  @Test
  fun serviceShowsTheNoticeJavaScriptSets() {
    start("e.mp4")
    // The service is built from the started intent and taken through create and startCommand, so
    // it has a notification for the notice to change.
    val service = Robolectric.buildService(PpRecordService::class.java, services().nextStartedService).create().startCommand(0, 1)
    call("setForegroundNotice", "录像中", "SF123")
    // single() requires exactly one notification, so setting the notice replaces the shown title
    // and text rather than adding a second notification.
    val shown = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single().extras
    assertEquals("录像中" to "SF123", shown.getString(Notification.EXTRA_TITLE) to shown.getString(Notification.EXTRA_TEXT))
    service.destroy()
  }

  @Test
  fun backgroundTimeoutFinalizesAsSalvaged() {
    val events = AppHarness.events(activity)
    start("b.mp4")
    call("notifyAppBackground")
    // A background notice schedules the finalizer more than 170 s ahead; the foreground notice
    // then cancels it and clears the field.
    assertTrue(taskDelay()!! > 170)
    call("notifyAppForeground")
    assertNull(field("backgroundTask"))
    call("notifyAppBackground")
    // Run at once, the finalizer stops the recording and reports onRecordingSalvaged with reason
    // background_timeout, while the file is kept.
    runFinalizer()
    // Two seconds let the salvage stop finish before the event and the file are checked.
    AppHarness.idle(2000)
    val salvaged = events.single { it.first == "onRecordingSalvaged" }.second as Map<*, *>
    assertEquals("background_timeout", salvaged["reason"])
    assertTrue(File(tmp.root, "b.mp4").exists())
    assertEquals(false, recording())
  }

  @Test
  fun finalizerRetriesWhileStopIsPending() {
    val events = AppHarness.events(activity)
    start("c.mp4")
    call("notifyAppBackground")
    val stop = AppHarness.call(activity, "PpCamera", "stopRecording")
    // With a stop still pending, the finalizer reschedules itself 1 to 30 s ahead instead of
    // salvaging.
    runFinalizer()
    assertTrue(taskDelay()!! in 1..30)
    AppHarness.await(stop)
    val retry = field("backgroundTask")
    // After the stop has settled, running the finalizer again leaves the same task in place and
    // sends no salvage event.
    runFinalizer()
    assertSame(retry, field("backgroundTask"))
    assertEquals(listOf<Any?>(), events.filter { it.first == "onRecordingSalvaged" })
  }

  @Test
  fun stopFailsWithoutRecordingOrFile() {
    // Stopping with nothing recorded rejects with E_STOP_FAILED.
    assertEquals("E_STOP_FAILED", call("stopRecording").code)
    start("d.mp4")
    // When the file is deleted under a running recording, stop rejects with output_missing, yet
    // the recording still ends and the service is stopped.
    File(tmp.root, "d.mp4").delete()
    val stop = call("stopRecording")
    assertEquals("E_STOP_FAILED" to "output_missing", stop.code to stop.message)
    assertEquals(false, recording())
    assertEquals(PpRecordService::class.java.name, services().nextStoppedService.component!!.className)
    // A null token still closes the session, after which stop rejects with E_CAMERA_NOT_READY
    // instead of E_STOP_FAILED.
    call("close", null)
    assertEquals("E_CAMERA_NOT_READY", call("stopRecording").code)
  }
}
