/*
 * Stand-in for the media3 transformer (not rebuilt). Y0_2 takes an edited media item (C_2: the
 * input's media item and its effects j0_2) and an output path and runs on its own thread. Its asset
 * loader p_2 reads the input's MP4 boxes: the duration from mvhd and the first video track's size
 * from tkhd (a file that is missing or has no such boxes is unreadable). Each overlay of the video
 * effects is configured with that size, then asked for its settings and bitmap at every frame time,
 * 30 frames a second across the duration, and released. The output is then written as a copy of
 * the input's bytes: there is no encoder, so the bitrate settings (A_2, k1_2) are only kept. G
 * gives the share of frames driven. The end reaches the listener on the looper that built the
 * transformer: a() with an export result (l: frames driven; q: 1 when video effects were applied,
 * that is transcoded, else 2, transmuxed), or c() with an export exception. After E (cancel)
 * nothing is written and no callback comes.
 */
package a4

import G2.G_2
import J2.L_2
import J2.j_2
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.concurrent.thread

class C_2(val mediaItem: G_2, val effects: j0_2) {
  class b_2(private val item: G_2) {
    private var effects = j0_2(emptyList(), emptyList())

    fun c(effects: j0_2): b_2 = apply { this.effects = effects }

    fun a(): C_2 = C_2(item, effects)
  }
}

class j0_2(val audioProcessors: List<Any>, val videoEffects: List<Any>)

class I0_2 {
  @JvmField var a: Int = 0
}

class k_2(val items: List<C_2>)

class v0_2(@JvmField val l: Int, @JvmField val q: Int)

class u0_2(message: String?, cause: Throwable? = null) : Exception(message, cause)

class t_2(val decoderFallback: Boolean) {
  class b_2(context: Context) {
    private var fallback = false

    fun j(enable: Boolean): b_2 = apply { fallback = enable }

    fun i(): t_2 = t_2(fallback)
  }
}

class p_2(context: Context, decoderFactory: t_2, clock: j_2, mediaSourceFactory: Any?) {
  /** Returns the duration in microseconds and the video size. */
  internal fun load(file: File): Pair<Long, L_2> = RandomAccessFile(file, "r").use { f ->
    var durationUs = -1L
    var size: L_2? = null
    fun walk(start: Long, end: Long) {
      var pos = start
      while (pos + 8 <= end) {
        f.seek(pos)
        var length = f.readInt().toLong() and 0xffffffffL
        val type = ByteArray(4).also { f.readFully(it) }.toString(Charsets.ISO_8859_1)
        var header = 8
        if (length == 1L) {
          length = f.readLong()
          header = 16
        } else if (length == 0L) {
          length = end - pos
        }
        if (length < header || pos + length > end) throw IOException("bad MP4 box $type at $pos")
        when (type) {
          "moov", "trak" -> walk(pos + header, pos + length)
          "mvhd" -> {
            val v1 = f.readInt() ushr 24 == 1
            f.skipBytes(if (v1) 16 else 8)
            val timescale = f.readInt()
            val duration = if (v1) f.readLong() else f.readInt().toLong() and 0xffffffffL
            if (timescale <= 0) throw IOException("bad MP4 timescale $timescale")
            durationUs = duration * 1_000_000 / timescale
          }
          "tkhd" -> {
            val v1 = f.readInt() ushr 24 == 1
            f.skipBytes(if (v1) 84 else 72)
            val width = f.readInt() shr 16
            val height = f.readInt() shr 16
            if (size == null && width > 0 && height > 0) size = L_2(width, height)
          }
        }
        pos += length
      }
    }
    walk(0, f.length())
    if (durationUs < 0) throw IOException("no MP4 movie header in $file")
    durationUs to (size ?: throw IOException("no video track in $file"))
  }
}

class k1_2(val bitrate: Int) {
  class b_2 {
    private var bitrate = -1

    fun b(bitrate: Int): b_2 = apply { this.bitrate = bitrate }

    fun a(): k1_2 = k1_2(bitrate)
  }
}

class A_2(val videoSettings: k1_2?) {
  class b_2(context: Context) {
    private var settings: k1_2? = null

    fun i(settings: k1_2): b_2 = apply { this.settings = settings }

    fun h(): A_2 = A_2(settings)
  }
}

class Y0_2 private constructor(
  private val loader: p_2,
  private val listener: e_2?,
  private val looper: Looper,
) {
  interface e_2 {
    fun a(composition: k_2, exportResult: v0_2)

    fun c(composition: k_2, exportResult: v0_2, exportException: u0_2)
  }

  class c_2(private val context: Context) {
    private var loader: p_2? = null
    private var listener: e_2? = null
    private var videoMime = "video/avc"
    private var encoderFactory: A_2? = null

    fun e(factory: p_2): c_2 = apply { loader = factory }

    fun g(mime: String): c_2 = apply { videoMime = mime }

    fun f(factory: A_2): c_2 = apply { encoderFactory = factory }

    fun b(listener: e_2): c_2 = apply { this.listener = listener }

    fun c(): Y0_2 = Y0_2(
      loader ?: p_2(context, t_2.b_2(context).i(), j_2.a, null),
      listener,
      Looper.myLooper() ?: Looper.getMainLooper(),
    )
  }

  /** 0 not started or ended, 1 reading the input, 2 progress available. */
  @Volatile private var state = 0
  @Volatile private var progress = 0
  @Volatile private var cancelled = false

  fun G(holder: I0_2): Int {
    val now = state
    if (now == 2) holder.a = progress
    return now
  }

  fun Y(item: C_2, path: String) {
    val handler = Handler(looper)
    val composition = k_2(listOf(item))
    val overlays = item.effects.videoEffects.filterIsInstance<androidx.media3.effect.u0_2>().flatMap { it.overlays }
    state = 1
    thread(name = "transformer", isDaemon = true) {
      var frames = 0
      val end: () -> Unit = try {
        val input = File(item.mediaItem.uri.path.orEmpty())
        val (durationUs, size) = try {
          loader.load(input)
        } catch (e: IOException) {
          throw u0_2("cannot read input $input", e)
        }
        val total = ((durationUs * 30 + 999_999) / 1_000_000).toInt()
        try {
          overlays.forEach { it.a(size) }
          progress = 0
          state = 2
          while (frames < total && !cancelled) {
            val timeUs = frames * 1_000_000L / 30
            overlays.forEach { overlay ->
              overlay.b(timeUs)
              overlay.g(timeUs)
            }
            frames++
            progress = frames * 100 / total
          }
        } finally {
          overlays.forEach { it.f() }
        }
        if (!cancelled) input.copyTo(File(path), overwrite = true)
        val result = v0_2(frames, if (item.effects.videoEffects.isEmpty()) 2 else 1)
        ({ listener?.a(composition, result) })
      } catch (e: Exception) {
        val error = e as? u0_2 ?: u0_2("export failed", e)
        ({ listener?.c(composition, v0_2(frames, 0), error) })
      }
      state = 0
      if (!cancelled) handler.post(end)
    }
  }

  fun E() {
    cancelled = true
    state = 0
  }
}
