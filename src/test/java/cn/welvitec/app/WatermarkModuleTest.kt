/*
 * Tests WatermarkModule.apply and WatermarkFrameProcessor using small synthetic MP4 files. A good
 * export resolves with the output's absolute path and ends with a progress event of 1.0. Bad
 * arguments and a missing input are rejected with their own codes, and failed exports reject with
 * a stage-tagged message and leave no output file. A stalled export keeps the module busy until a
 * watchdog rejects it after 300 s without progress, and the overlay bitmap is reused until the
 * shown second changes.
 */
package cn.welvitec.app

import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import androidx.media3.common.util.Size
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testsupport.AppHarness
import testsupport.TestPromise
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WatermarkModuleTest {
  @get:Rule val tmp = TemporaryFolder()

  private val activity by lazy { AppHarness.start().get() }
  private val module by lazy { AppHarness.host(activity).nativeModules.getValue("WatermarkModule") as WatermarkModule }

  /**
   * Lays out one MP4 box: a 4-byte big-endian size that includes the 8 header bytes, then the
   * 4-byte type, then the body; for a 100-byte mvhd body the size field is 108.
   */
  private fun box(type: String, body: ByteArray) =
    ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()

  /** An MP4 with a movie header of the given duration, one 320x240 video track and some media data. */
  private fun mp4(name: String, durationMs: Int): File {
    // In the version 0 mvhd body, offset 12 holds the timescale 1000 and offset 16 the duration,
    // so durationMs is read as milliseconds; every other byte stays zero.
    val mvhd = box("mvhd", ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, durationMs).array())
    // The tkhd width and height are 16.16 fixed-point values at offsets 76 and 80, hence shl 16 on
    // 320 and 240.
    val tkhd = box("tkhd", ByteBuffer.allocate(84).putInt(76, 320 shl 16).putInt(80, 240 shl 16).array())
    return tmp.newFile(name).apply {
      // The file is ftyp, then moov holding mvhd and a single trak with the tkhd, then an mdat of
      // 512 counting bytes; no sample tables are written.
      writeBytes(box("ftyp", "isom".toByteArray()) + box("moov", mvhd + box("trak", tkhd)) + box("mdat", ByteArray(512) { it.toByte() }))
    }
  }

  /**
   * startedAtMs defaults to a non-zero epoch millisecond value because a start time of 0.0 is
   * rejected as invalid_watermark.
   */
  private fun apply(input: String, output: String, startedAtMs: Double = 1.7672256E12) =
    TestPromise().also { module.apply(input, output, startedAtMs, "SF1234567890", "white_black", "Packer Li", null, it) }

  @Test
  fun exportsInputWithWatermarkAndProgress() {
    val events = AppHarness.events(activity)
    val input = mp4("in.mp4", 2000)
    val output = File(tmp.root, "out/wm.mp4")
    val promise = AppHarness.await(apply(input.path, output.path))
    assertEquals(output.absolutePath, promise.value)
    // The output, written into an out directory that did not exist before, must be a byte-for-byte
    // copy of the input.
    assertArrayEquals(input.readBytes(), output.readBytes())
    val progress = events.filter { it.first == "WatermarkProgress" }.map { (it.second as Map<*, *>)["progress"] }
    // Only the last progress value is checked, and it must be exactly 1.0.
    assertEquals(1.0, progress.last())
  }

  @Test
  fun rejectsBadArgumentsAndMissingInput() {
    val input = mp4("in.mp4", 1000).path
    val out = File(tmp.root, "out.mp4").path
    // A blank input, an empty output and a zero start time each fail validation; these promises
    // are checked without await, so the rejection is settled inside the apply call itself.
    for (promise in listOf(apply(" ", out), apply(input, ""), apply(input, out, 0.0))) {
      assertEquals("invalid_watermark", promise.code)
    }
    // An input path that names no file gets its own code, missing_input, also settled
    // synchronously.
    assertEquals("missing_input", apply(File(tmp.root, "none.mp4").path, out).code)
  }

  @Test
  fun failedExportsRejectWithTheirStageAndDeleteOutput() {
    val output = File(tmp.root, "out.mp4")
    // A zero-length movie gives no frames, so the export breaks the watermark contract.
    val empty = AppHarness.await(apply(mp4("empty.mp4", 0).path, output.path))
    assertEquals("watermark_failed", empty.code)
    assertTrue(empty.message, empty.message!!.startsWith("stage=export_contract :: IllegalStateException"))
    // The message joins the stage and the exception with " :: ", and for the empty movie it
    // reports frames=0 together with conversion=1 and outputValid=true.
    assertTrue(empty.message, "frames=0 conversion=1 outputValid=true" in empty.message!!)
    // A rejected export deletes any output it wrote.
    assertFalse(output.exists())

    val text = tmp.newFile("notes.mp4").apply { writeText("not a video") }
    val unreadable = AppHarness.await(apply(text.path, output.path))
    // A text file with an .mp4 name fails at an earlier stage, in the transformer, with the
    // ExportException text.
    assertTrue(unreadable.message, unreadable.message!!.startsWith("stage=transformer :: ExportException: cannot read input"))
    assertFalse(output.exists())
  }

  @Test
  @Config(instrumentedPackages = ["cn.welvitec.app"])
  fun stalledExportIsBusyThenAbortedByWatchdog() {
    val input = mp4("in.mp4", 1000)
    // Not awaited, so this export stays pending for the rest of the test.
    val promise = apply(input.path, File(tmp.root, "out.mp4").path)
    // Busy already before the posted start has run.
    assertEquals("watermark_busy", apply(input.path, File(tmp.root, "early.mp4").path).code)
    // The input becomes a pipe that nothing writes to, so the export waits without progress.
    input.delete()
    // mkfifo replaces the input with a named pipe, and exit code 0 confirms it was made, so this
    // test needs a host that has the mkfifo command.
    assertEquals(0, ProcessBuilder("mkfifo", input.path).start().waitFor())
    val looper = shadowOf(Looper.getMainLooper())
    // 299 s of looper time pass without progress, just under the 300 s limit, so the promise is
    // still unsettled and a further apply is still refused as busy.
    looper.idleFor(Duration.ofSeconds(299))
    assertEquals(0, promise.settled)
    assertEquals("watermark_busy", apply(input.path, File(tmp.root, "other.mp4").path).code)
    // Two more seconds take the quiet time past 300 s, and the watchdog rejects the first export.
    looper.idleFor(Duration.ofSeconds(2))
    assertEquals("watermark_failed", promise.code)
    assertEquals("stage=watchdog :: Exception: transcode stalled: no progress for 300s", promise.message)
    // Opening the pipe for writing and closing it releases any reader blocked on it, so the
    // export's thread is not left stuck after the test.
    FileOutputStream(input).close()
  }

  @Test
  fun timestampIsRedrawnWhenTheShownSecondChanges() {
    // Started at a .500 s mark, so the shown second changes 0.5 s into the video.
    val overlay = WatermarkFrameProcessor(null, "SF1", "", WatermarkUtils.styleColorsFor(null), Typeface.DEFAULT, 1_767_225_600_500L)
    overlay.configure(Size(320, 240))
    // A redraw erases the mark set on the returned bitmap; the cached bitmap keeps it.
    overlay.getBitmap(0).setPixel(0, 0, Color.RED)
    // At 400 000 µs the clock reads 500 + 400 = 900 ms past the start mark, still the same second,
    // so the cached bitmap with the red pixel comes back; at 600 000 µs it reads 1100 ms, the
    // second changes and a redraw clears the pixel.
    assertEquals(Color.RED, overlay.getBitmap(400_000).getPixel(0, 0))
    assertEquals(Color.TRANSPARENT, overlay.getBitmap(600_000).getPixel(0, 0))
  }
}
