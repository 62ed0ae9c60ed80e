/*
 * Stand-in for the media3 transformer (not rebuilt). Transformer takes an edited media item (the
 * input's media item and its effects) and an output path and runs on its own thread. Its asset
 * loader reads the input's MP4 boxes: the duration from mvhd and the first video track's size from
 * tkhd (a file that is missing or has no such boxes is unreadable). Each overlay of the video
 * effects is configured with that size, then asked for its settings and bitmap at every frame time,
 * 30 frames a second across the duration, and released. The output is then written as a copy of
 * the input's bytes: there is no encoder, so the encoder settings are only kept. getProgress gives
 * the share of frames driven. The end reaches the listener on the looper that built the
 * transformer: onCompleted with an export result (the frames driven, and the conversion process:
 * transcoded when video effects were applied, else transmuxed), or onError with an export
 * exception. After cancel nothing is written and no callback comes.
 */
package androidx.media3.transformer

import androidx.media3.common.MediaItem
import androidx.media3.common.util.Clock
import androidx.media3.common.util.Size
import androidx.media3.effect.OverlayEffect
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.concurrent.thread

class EditedMediaItem(val mediaItem: MediaItem, val effects: Effects) {
  class Builder(private val item: MediaItem) {
    private var effects = Effects(emptyList(), emptyList())

    fun setEffects(effects: Effects): Builder = apply { this.effects = effects }

    fun build(): EditedMediaItem = EditedMediaItem(item, effects)
  }
}

class Effects(val audioProcessors: List<Any>, val videoEffects: List<Any>)

class ProgressHolder {
  @JvmField var progress: Int = 0
}

class Composition(val items: List<EditedMediaItem>)

class ExportResult(@JvmField val videoFrameCount: Int, @JvmField val videoConversionProcess: Int) {
  companion object {
    const val CONVERSION_PROCESS_NA = 0
    const val CONVERSION_PROCESS_TRANSCODED = 1
    const val CONVERSION_PROCESS_TRANSMUXED = 2
  }
}

class ExportException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class DefaultDecoderFactory(val decoderFallback: Boolean) {
  class Builder(context: Context) {
    private var fallback = false

    fun setEnableDecoderFallback(enable: Boolean): Builder = apply { fallback = enable }

    fun build(): DefaultDecoderFactory = DefaultDecoderFactory(fallback)
  }
}

class DefaultAssetLoaderFactory(context: Context, decoderFactory: DefaultDecoderFactory, clock: Clock, mediaSourceFactory: Any?) {
  /** Returns the duration in microseconds and the video size. */
  internal fun load(file: File): Pair<Long, Size> = RandomAccessFile(file, "r").use { f ->
    var durationUs = -1L
    var size: Size? = null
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
            if (size == null && width > 0 && height > 0) size = Size(width, height)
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

class VideoEncoderSettings(val bitrate: Int) {
  class Builder {
    private var bitrate = -1

    fun setBitrate(bitrate: Int): Builder = apply { this.bitrate = bitrate }

    fun build(): VideoEncoderSettings = VideoEncoderSettings(bitrate)
  }
}

class DefaultEncoderFactory(val videoSettings: VideoEncoderSettings?) {
  class Builder(context: Context) {
    private var settings: VideoEncoderSettings? = null

    fun setRequestedVideoEncoderSettings(settings: VideoEncoderSettings): Builder = apply { this.settings = settings }

    fun build(): DefaultEncoderFactory = DefaultEncoderFactory(settings)
  }
}

class Transformer private constructor(
  private val loader: DefaultAssetLoaderFactory,
  private val listener: Listener?,
  private val looper: Looper,
) {
  interface Listener {
    fun onCompleted(composition: Composition, exportResult: ExportResult)

    fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException)
  }

  class Builder(private val context: Context) {
    private var loader: DefaultAssetLoaderFactory? = null
    private var listener: Listener? = null
    private var videoMime = "video/avc"
    private var encoderFactory: DefaultEncoderFactory? = null

    fun setAssetLoaderFactory(factory: DefaultAssetLoaderFactory): Builder = apply { loader = factory }

    fun setVideoMimeType(mime: String): Builder = apply { videoMime = mime }

    fun setEncoderFactory(factory: DefaultEncoderFactory): Builder = apply { encoderFactory = factory }

    fun addListener(listener: Listener): Builder = apply { this.listener = listener }

    fun build(): Transformer = Transformer(
      loader ?: DefaultAssetLoaderFactory(context, DefaultDecoderFactory.Builder(context).build(), Clock.DEFAULT, null),
      listener,
      Looper.myLooper() ?: Looper.getMainLooper(),
    )
  }

  companion object {
    const val PROGRESS_STATE_NOT_STARTED = 0
    const val PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1
    const val PROGRESS_STATE_AVAILABLE = 2
  }

  /** Not started (or ended), waiting while the input is read, or progress available. */
  @Volatile private var state = PROGRESS_STATE_NOT_STARTED
  @Volatile private var progress = 0
  @Volatile private var cancelled = false

  fun getProgress(holder: ProgressHolder): Int {
    val now = state
    if (now == PROGRESS_STATE_AVAILABLE) holder.progress = progress
    return now
  }

  fun start(item: EditedMediaItem, path: String) {
    val handler = Handler(looper)
    val composition = Composition(listOf(item))
    val overlays = item.effects.videoEffects.filterIsInstance<OverlayEffect>().flatMap { it.overlays }
    state = PROGRESS_STATE_WAITING_FOR_AVAILABILITY
    thread(name = "transformer", isDaemon = true) {
      var frames = 0
      val end: () -> Unit = try {
        val input = File(item.mediaItem.uri.path.orEmpty())
        val (durationUs, size) = try {
          loader.load(input)
        } catch (e: IOException) {
          throw ExportException("cannot read input $input", e)
        }
        val total = ((durationUs * 30 + 999_999) / 1_000_000).toInt()
        try {
          overlays.forEach { it.configure(size) }
          progress = 0
          state = PROGRESS_STATE_AVAILABLE
          while (frames < total && !cancelled) {
            val timeUs = frames * 1_000_000L / 30
            overlays.forEach { overlay ->
              overlay.getOverlaySettings(timeUs)
              overlay.getBitmap(timeUs)
            }
            frames++
            progress = frames * 100 / total
          }
        } finally {
          overlays.forEach { it.release() }
        }
        if (!cancelled) input.copyTo(File(path), overwrite = true)
        val result = ExportResult(frames, if (item.effects.videoEffects.isEmpty()) {
          ExportResult.CONVERSION_PROCESS_TRANSMUXED
        } else {
          ExportResult.CONVERSION_PROCESS_TRANSCODED
        })
        ({ listener?.onCompleted(composition, result) })
      } catch (e: Exception) {
        val error = e as? ExportException ?: ExportException("export failed", e)
        ({ listener?.onError(composition, ExportResult(frames, ExportResult.CONVERSION_PROCESS_NA), error) })
      }
      state = PROGRESS_STATE_NOT_STARTED
      if (!cancelled) handler.post(end)
    }
  }

  fun cancel() {
    cancelled = true
    state = PROGRESS_STATE_NOT_STARTED
  }
}
