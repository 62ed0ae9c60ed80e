/*
 * Renders a timestamp watermark, with optional packer and tracking text below it, into one
 * reusable transparent bitmap sized to its widest content. Construction wraps and pre-renders the
 * two text blocks once. drawFrame then redraws the time and pastes those blocks in only when the
 * shown second changes, and snapshot hands out a copy. Both methods lock on frameBitmap. release
 * recycles every bitmap, so drawing afterwards would touch recycled bitmaps.
 */
package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

internal class Watermark(
    private val frameWidth: Int,
    private val frameHeight: Int,
    tracking: String,
    packer: String,
    colorScheme: String?,
    dateStyle: String?,
    context: Context,
) {
    /**
     * Scales with the shorter frame side, with a floor of 20 px. A 1920x1080 frame gives 1080/22.5
     * = 48, so small text is 38.4 and padding is 19.2.
     */
    private val textSize = textSizeFor(frameWidth, frameHeight)
    private val smallTextSize = textSize * 0.8f
    private val padding = textSize * 0.4f
    private val strokeWidth = max(2f, textSize * 0.06f)
    private val typeface = loadTypeface(context)
    private val colors = resolveColors(colorScheme)
    private val textColor = colors.first
    private val outlineColor = colors.second

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.typeface = this@Watermark.typeface
        textSize = this@Watermark.textSize
        color = textColor
    }
    private val smallTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.typeface = this@Watermark.typeface
        textSize = smallTextSize
        color = textColor
    }
    /**
     * Both outline paints are null when the scheme has no outline colour, and every stroke pass is
     * then skipped.
     */
    private val outlinePaint = outlineColor?.let { makeOutlinePaint(textSize, it) }
    private val smallOutlinePaint = outlineColor?.let { makeOutlinePaint(smallTextSize, it) }

    private val dateFormat = SimpleDateFormat(
        if (dateStyle == "date") "yyyy-MM-dd" else "yyyy-MM-dd HH:mm:ss",
        Locale.ROOT,
    )

    /**
     * The wrap width leaves padding on both sides of the frame. Blank text yields no lines, so no
     * bitmap is made for it.
     */
    private val trackingLines = if (tracking.isBlank()) emptyList() else wrapText(
        tracking,
        smallTextPaint,
        frameWidth - 2 * padding,
    )
    private val packerLines = if (packer.isBlank()) emptyList() else wrapText(
        packer,
        smallTextPaint,
        frameWidth - 2 * padding,
    )

    private val lineHeight = textPaint.fontMetrics.run { bottom - top }
    private val smallLineHeight = smallTextPaint.fontMetrics.run { bottom - top }

    private val bitmapWidth: Int
    private val bitmapHeight: Int
    private val frameBitmap: Bitmap
    private val canvas: Canvas

    // Widest possible timestamp, used to size the bitmap.
    private val timeText = "8888-88-88 88:88:88"

    private val packerBitmap: Bitmap?
    private val trackingBitmap: Bitmap?
    private val packerY: Float
    private val trackingY: Float
    /**
     * Starts at Long.MIN_VALUE so that the first drawFrame call redraws for any ordinary elapsed
     * value.
     */
    @Volatile private var lastTime = Long.MIN_VALUE

    private fun makeOutlinePaint(size: Float, color: Int): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = this@Watermark.typeface
            textSize = size
            style = Paint.Style.STROKE
            strokeWidth = this@Watermark.strokeWidth
            strokeJoin = Paint.Join.ROUND
            this.color = color
        }
    }

    private fun widestLine(lines: List<String>): Float? = lines.maxOfOrNull { smallTextPaint.measureText(it) }

    private fun renderLines(lines: List<String>): Bitmap {
        // Each side is at least 1 px, so an empty measurement still yields a valid bitmap.
        val w = ceil(widestLine(lines) ?: 0f).toInt().coerceAtLeast(1)
        val h = ceil(smallLineHeight * lines.size).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.density = Bitmap.DENSITY_NONE
        val c = Canvas(bmp)
        var y = 0f
        val fm = smallTextPaint.fontMetrics
        for (line in lines) {
            // fm.top is negative, so subtracting it pushes the baseline down far enough to fit the
            // tallest glyph. The next line starts at this line's bottom.
            val lineBaseline = y - fm.top
            // The stroke is drawn first so the filled text sits on top of the outline.
            smallOutlinePaint?.let { c.drawText(line, 0f, lineBaseline, it) }
            c.drawText(line, 0f, lineBaseline, smallTextPaint)
            y = lineBaseline + fm.bottom
        }
        return bmp
    }

    // Breaks the text at character boundaries so that each line fits maxWidth.
    private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        // Text that already fits, or a non-positive width, stays as one line.
        if (maxWidth <= 0f || paint.measureText(text) <= maxWidth) return listOf(text)
        val lines = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            var end = text.length
            // Shrinks the end one character at a time. Keeping end above i+1 guarantees at least
            // one character per line, so a glyph wider than maxWidth still advances instead of
            // looping.
            while (end > i + 1 && paint.measureText(text, i, end) > maxWidth) end--
            lines.add(text.substring(i, end))
            i = end
        }
        return lines
    }

    init {
        val maxLineWidth = max(
            textPaint.measureText(timeText),
            max(widestLine(packerLines) ?: 0f, widestLine(trackingLines) ?: 0f),
        )
        // Width covers the widest of the time template and both wrapped blocks, plus padding on
        // each side. Height stacks one large line and all the small lines between the top and
        // bottom padding.
        bitmapWidth = ceil(maxLineWidth + 2 * padding).toInt().coerceAtLeast(1)
        bitmapHeight = ceil(lineHeight + smallLineHeight * (packerLines.size + trackingLines.size) + 2 * padding).toInt().coerceAtLeast(1)
        frameBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        frameBitmap.density = Bitmap.DENSITY_NONE
        canvas = Canvas(frameBitmap)

        packerBitmap = if (packerLines.isNotEmpty()) renderLines(packerLines) else null
        // The packer block sits right under the time line. The tracking block sits under the
        // packer block, so its offset grows with packerLines.size.
        packerY = padding + lineHeight
        trackingBitmap = if (trackingLines.isNotEmpty()) renderLines(trackingLines) else null
        trackingY = padding + lineHeight + smallLineHeight * packerLines.size
    }

    // Redraws only when the shown second changes; returns whether it redrew.
    fun drawFrame(baseMillis: Long, elapsedSec: Long): Boolean {
        if (elapsedSec == lastTime) return false
        lastTime = elapsedSec
        val now = Date(baseMillis + elapsedSec * 1000L)
        val timeStr = dateFormat.format(now)
        // Erasing and redrawing happen under the same lock that snapshot takes, so a copy never
        // shows a half-drawn frame.
        synchronized(frameBitmap) {
            frameBitmap.eraseColor(Color.TRANSPARENT)
            val bl = padding - textPaint.fontMetrics.top
            outlinePaint?.let { canvas.drawText(timeStr, padding, bl, it) }
            canvas.drawText(timeStr, padding, bl, textPaint)
            packerBitmap?.let { canvas.drawBitmap(it, padding, packerY, null) }
            trackingBitmap?.let { canvas.drawBitmap(it, padding, trackingY, null) }
        }
        return true
    }

    fun release() {
        // Each recycle is wrapped separately, so a failure on one still releases the others. The
        // isRecycled checks make repeated calls harmless.
        runCatching {
            if (!frameBitmap.isRecycled) frameBitmap.recycle()
        }
        packerBitmap?.let { bmp ->
            runCatching {
                if (!bmp.isRecycled) bmp.recycle()
            }
        }
        trackingBitmap?.let { bmp ->
            runCatching {
                if (!bmp.isRecycled) bmp.recycle()
            }
        }
    }

    fun snapshot(): Bitmap {
        return synchronized(frameBitmap) {
            frameBitmap.copy(Bitmap.Config.ARGB_8888, false)
        }
    }

    companion object {
        /**
         * Returns the text colour and an optional outline colour. A null or unknown scheme gives
         * white text with a black outline.
         */
        fun resolveColors(colorScheme: String?): Pair<Int, Int?> = when (colorScheme) {
            "green_black" -> 0xFF22C55E.toInt() to Color.BLACK
            "green_none" -> 0xFF22C55E.toInt() to null
            "blue_black" -> 0xFF2E90FA.toInt() to Color.BLACK
            "blue_none" -> 0xFF2E90FA.toInt() to null
            "yellow_black" -> 0xFFFFD400.toInt() to Color.BLACK
            "yellow_none" -> 0xFFFFD400.toInt() to null
            "red_black" -> 0xFFEF4444.toInt() to Color.BLACK
            "red_none" -> 0xFFEF4444.toInt() to null
            "white_none" -> Color.WHITE to null
            else -> Color.WHITE to Color.BLACK
        }

        fun textSizeFor(frameWidth: Int, frameHeight: Int): Float =
            max(min(frameWidth, frameHeight) / 22.5f, 20f)

        /**
         * Falls back to bold system sans-serif when the bundled font asset cannot be loaded.
         */
        fun loadTypeface(context: Context): Typeface = runCatching {
            Typeface.createFromAsset(context.assets, "fonts/welvitec-watermark.ttf")
        }.getOrNull() ?: Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
}
