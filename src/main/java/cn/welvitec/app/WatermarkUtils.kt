/*
 * Helpers for the watermark: a check that an export kept its contract, a lookup from style key to
 * colors, text and stroke sizes scaled from the image, and line wrapping by character.
 */
package cn.welvitec.app

import android.graphics.Paint

import androidx.media3.transformer.ExportResult

import kotlin.math.max

internal object WatermarkUtils {
  fun meetsExportContract(
    configured: Boolean,
    bitmapRequests: Int,
    videoFrameCount: Int,
    videoConversionProcess: Int,
    outputValid: Boolean
  ): Boolean {
    return configured &&
      bitmapRequests > 0 &&
      videoFrameCount > 0 &&
      videoConversionProcess == ExportResult.CONVERSION_PROCESS_TRANSCODED &&
      outputValid
  }

  /**
   * Null or unknown keys fall back to white with a black stroke; the _none keys leave the stroke
   * null.
   */
  fun styleColorsFor(style: String?): StyleColors {
    return when (style) {
      "red_none" -> StyleColors(0xFFEF4444.toInt(), null)
      "blue_none" -> StyleColors(0xFF3B82F6.toInt(), null)
      "green_none" -> StyleColors(0xFF10B981.toInt(), null)
      "yellow_none" -> StyleColors(0xFFFFD400.toInt(), null)
      "white_none" -> StyleColors(0xFFFFFFFF.toInt(), null)
      "red_black" -> StyleColors(0xFFEF4444.toInt(), 0xFF000000.toInt())
      "blue_black" -> StyleColors(0xFF3B82F6.toInt(), 0xFF000000.toInt())
      "green_black" -> StyleColors(0xFF10B981.toInt(), 0xFF000000.toInt())
      "yellow_black" -> StyleColors(0xFFFFD400.toInt(), 0xFF000000.toInt())
      else -> StyleColors(0xFFFFFFFF.toInt(), 0xFF000000.toInt())
    }
  }

  fun computeTextSize(bitmapWidth: Int, bitmapHeight: Int): Float {
    require(bitmapWidth > 0 && bitmapHeight > 0)
    // The shorter side over 22.5, at least 20: 300x400 gives 13.3, so 20.
    return max(minOf(bitmapWidth, bitmapHeight) / 22.5f, 20f)
  }

  /**
   * Six percent of the size, at least 2: size 20 gives 2, size 48 gives 2.88.
   */
  fun computeStrokeWidth(textSize: Float): Float = max(2f, textSize * 0.06f)

  /**
   * Breaks greedily at any character, ignoring spaces, and remeasures the whole line after each
   * character.
   */
  fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
    if (maxWidth <= 0 || paint.measureText(text) <= maxWidth) {
      return listOf(text)
    }

    val lines = mutableListOf<String>()
    val current = StringBuilder()

    text.forEach { char ->
      current.append(char)
      // Checking length above 1 keeps one too-wide character on its own line instead of emitting
      // an empty line.
      if (current.length > 1 && paint.measureText(current.toString()) > maxWidth) {
        current.deleteCharAt(current.lastIndex)
        lines.add(current.toString())
        current.clear()
        current.append(char)
      }
    }

    if (current.isNotEmpty()) {
      lines.add(current.toString())
    }

    return lines.ifEmpty { listOf(text) }
  }
}
