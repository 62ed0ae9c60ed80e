/*
 * Renders a transparent watermark image with one large timestamp line above wrapped packer and
 * tracking text in a smaller size. The constructor measures the text once, allocates one bitmap
 * sized for a sample timestamp and the widest wrapped line, and pre-renders the packer and
 * tracking lines into their own bitmaps. Each drawTimestamp call erases that bitmap, draws the
 * timestamp outline then fill, copies the two cached bitmaps below it and returns the same
 * instance. recycle frees all three bitmaps.
 */
package cn.welvitec.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import kotlin.math.ceil
import kotlin.math.max

internal class WatermarkBitmap(
  private val width: Int,
  height: Int,
  tracking: String,
  packer: String,
  private val styleColors: StyleColors,
  typeface: Typeface
) {
  /**
   * For 1080x1920 the text size is 48, so the small size is 38.4 and the padding 19.2.
   */
  private val textSize = WatermarkUtils.computeTextSize(width, height)
  private val smallTextSize = textSize * 0.8f
  private val padding = textSize * 0.4f
  private val textPaint: Paint
  private val smallTextPaint: Paint
  private val strokePaint: Paint?
  private val smallStrokePaint: Paint?
  private val bitmap: Bitmap
  private val canvas: Canvas
  private val packerBitmap: Bitmap?
  private val trackingBitmap: Bitmap?
  private val packerTop: Float
  private val trackingTop: Float

  private companion object {
    /**
     * Each line gets exactly lineHeight: the baseline moves down by -top to draw, then by bottom
     * to reach the next line's top, so with top -40 and bottom 10 the baselines are 40 and 90.
     * Text uses the watermark's small paints, so those must be set before this runs.
     */
    private fun renderLines(
      lineHeight: Float,
      fontMetrics: Paint.FontMetrics,
      watermark: WatermarkBitmap,
      lines: List<String>
    ): Bitmap? {
      if (lines.isEmpty()) {
        return null
      }

      // Bitmap.createBitmap rejects zero sizes, hence the minimum of 1.
      val bitmapHeight = max(1, ceil(lines.size * lineHeight).toInt())
      val bitmapWidth = max(
        1,
        ceil(lines.maxOf { line -> watermark.smallTextPaint.measureText(line) }).toInt()
      )
      val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
      bitmap.density = Bitmap.DENSITY_NONE
      val canvas = Canvas(bitmap)
      var baseline = 0f

      lines.forEach { line ->
        baseline += -fontMetrics.top
        // The stroke goes first so the fill covers its inner half.
        watermark.smallStrokePaint?.let { paint ->
          canvas.drawText(line, 0f, baseline, paint)
        }
        canvas.drawText(line, 0f, baseline, watermark.smallTextPaint)
        baseline += fontMetrics.bottom
      }

      return bitmap
    }
  }

  init {
    require(width > 0 && height > 0)

    val strokeWidth = WatermarkUtils.computeStrokeWidth(textSize)

    textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.typeface = typeface
      textSize = this@WatermarkBitmap.textSize
      color = styleColors.fillColor
    }

    smallTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.typeface = typeface
      textSize = this@WatermarkBitmap.smallTextSize
      color = styleColors.fillColor
    }

    strokePaint = styleColors.strokeColor?.let { strokeColor ->
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.typeface = typeface
        textSize = this@WatermarkBitmap.textSize
        style = Paint.Style.STROKE
        this.strokeWidth = strokeWidth
        strokeJoin = Paint.Join.ROUND
        color = strokeColor
      }
    }

    smallStrokePaint = styleColors.strokeColor?.let { strokeColor ->
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.typeface = typeface
        textSize = this@WatermarkBitmap.smallTextSize
        style = Paint.Style.STROKE
        this.strokeWidth = strokeWidth
        strokeJoin = Paint.Join.ROUND
        color = strokeColor
      }
    }

    // Lines wrap at the image width less both paddings, e.g. 1080 - 38.4 = 1041.6.
    val wrapLimit = width - padding * 2f
    // Blank text gives no lines, so its bitmap is null and it takes no height.
    val trackingLines = if (tracking.isBlank()) {
      emptyList()
    } else {
      WatermarkUtils.wrapText(tracking, smallTextPaint, wrapLimit)
    }
    val packerLines = if (packer.isBlank()) {
      emptyList()
    } else {
      WatermarkUtils.wrapText(packer, smallTextPaint, wrapLimit)
    }

    val fontMetrics = textPaint.fontMetrics
    val lineHeight = fontMetrics.bottom - fontMetrics.top
    val smallFontMetrics = smallTextPaint.fontMetrics
    val smallLineHeight = smallFontMetrics.bottom - smallFontMetrics.top
    // Width is reserved for this sample at full size; drawTimestamp rejects a wider timestamp.
    val maxTimeWidth = textPaint.measureText("8888-88-88 88:88:88")
    val maxPackerWidth = packerLines.maxOfOrNull { line -> smallTextPaint.measureText(line) } ?: 0f
    val maxTrackingWidth = trackingLines.maxOfOrNull { line ->
      smallTextPaint.measureText(line)
    } ?: 0f
    val requiredWidth = max(maxTimeWidth, max(maxPackerWidth, maxTrackingWidth)) + padding * 2f
    // With line heights 56 and 45, three small lines and padding 19.2, this is 56 + 135 + 38.4 =
    // 229.4, rounded up to 230.
    val requiredHeight = lineHeight +
      smallLineHeight * (packerLines.size + trackingLines.size) +
      padding * 2f

    val bwidth = max(1, ceil(requiredWidth).toInt())
    val bheight = max(1, ceil(requiredHeight).toInt())

    bitmap = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888)
    bitmap.density = Bitmap.DENSITY_NONE
    canvas = Canvas(bitmap)

    // These calls read the small paints through this, so they must stay after those paints are
    // assigned.
    packerBitmap = renderLines(smallLineHeight, smallFontMetrics, this, packerLines)
    trackingBitmap = renderLines(smallLineHeight, smallFontMetrics, this, trackingLines)
    // The timestamp takes padding plus one large line; tracking starts below all packer lines.
    packerTop = padding + lineHeight
    trackingTop = packerTop + smallLineHeight * packerLines.size
  }

  fun getBitmap(): Bitmap = bitmap

  fun drawTimestamp(timestamp: String): Bitmap {
    val fontMetrics = textPaint.fontMetrics
    val requiredWidth = textPaint.measureText(timestamp) + padding * 2f
    // Half a pixel of slack covers rounding; a wider timestamp throws IllegalArgumentException.
    require(requiredWidth <= bitmap.width + 0.5f) {
      "Watermark timestamp exceeds the preallocated bitmap bounds"
    }
    // Without erasing, the previous timestamp's pixels would stay under the new one.
    bitmap.eraseColor(Color.TRANSPARENT)

    // top is negative, so the tallest glyph's top lands at padding.
    val baseline = padding - fontMetrics.top
    strokePaint?.let { paint ->
      canvas.drawText(timestamp, padding, baseline, paint)
    }
    canvas.drawText(timestamp, padding, baseline, textPaint)

    // Inside these lets, bitmap names the cached bitmap; the return below gives back the shared
    // field.
    packerBitmap?.let { bitmap ->
      canvas.drawBitmap(bitmap, padding, packerTop, null)
    }
    trackingBitmap?.let { bitmap ->
      canvas.drawBitmap(bitmap, padding, trackingTop, null)
    }

    return bitmap
  }

  fun recycle() {
    if (!bitmap.isRecycled) {
      bitmap.recycle()
    }
    packerBitmap?.takeIf { !it.isRecycled }?.recycle()
    trackingBitmap?.takeIf { !it.isRecycled }?.recycle()
  }
}
