/*
 * Draws the enabled overlay widgets onto a transparent bitmap the size of the canvas, or returns
 * null when there is nothing to draw. render first checks whether any widget has content, then
 * goes through the widgets and sends alert boxes to drawAlert and chat boxes to drawChat. Both use
 * the same steps: frame gives the pixel rect, fontSize gives the em, and drawCard paints the
 * background. Each then clips to a padded inner rect and places StaticLayout text built by
 * staticLayout. withAlpha and colorFromHex produce the packed ARGB ints that every paint uses.
 */
package dev.evdebex.connected.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.ScaleXSpan
import android.text.style.StyleSpan
import kotlin.math.max

/**
 * Android Canvas renderer for the two overlay widgets, ALERT BOX and CHAT BOX,
 * drawn as cards and rasterized into an ARGB_8888 [Bitmap].
 *
 * Font sizes follow the canvas height: textScale × [BASE_TEXT_FRACTION] × canvasH,
 * clamped between [MIN_FONT_PX] and a per-widget maximum.
 */
object OverlayRenderer {
    /**
     * message may be null, in which case drawAlert lays out only the title with no gap below it.
     */
    data class Alert(val id: String, val title: String, val message: String?)
    /**
     * color is an optional six-digit hex string, with or without a leading '#'; any other value
     * falls back to ACCENT for the user name.
     */
    data class ChatLine(val user: String, val color: String?, val text: String)

    // Font size per unit of textScale, as a fraction of the canvas height.
    private const val BASE_TEXT_FRACTION = 0.021f
    /**
     * Example: textScale 1.0 on a 1080px canvas gives 0.021 × 1080 ≈ 22.7px, while textScale 3.0
     * gives ≈ 68px, which clamps to 64 for alerts and 44 for chat.
     */
    private const val MAX_CHAT_FONT_PX = 44f
    private const val MAX_ALERT_FONT_PX = 64f
    private const val MIN_FONT_PX = 9f

    // Number of most recent chat lines drawn.
    private const val CHAT_DRAW = 8

    // Overlay palette.
    private const val TEXT = 0xFFF4F4F5.toInt()
    /**
     * Only the RGB part of these is used for cards, because withAlpha replaces the alpha byte.
     */
    private const val CARD_BASE = 0xFF08080A.toInt()
    private const val ACCENT = 0xFF7C3AED.toInt()

    fun render(
        layout: OverlayLayout,
        playingAlerts: Map<String, Alert>,
        chatLines: List<ChatLine>,
        canvasW: Int,
        canvasH: Int,
    ): Bitmap? {
        // The content check runs before the size check and the allocation, so an idle overlay or
        // an empty widget list allocates no bitmap.
        val anyVisible = layout.widgets.any { w ->
            when (w.type) {
                OverlayWidget.Type.ALERT_BOX -> playingAlerts[w.id] != null
                OverlayWidget.Type.CHAT_BOX -> chatLines.isNotEmpty()
            }
        }
        if (!anyVisible) return null
        if (canvasW <= 0 || canvasH <= 0) return null

        // A new ARGB_8888 bitmap starts fully transparent, so pixels outside the cards stay
        // see-through.
        val bitmap = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Widgets paint in list order, so a later widget covers an earlier one where they overlap.
        for (widget in layout.widgets) {
            when (widget.type) {
                OverlayWidget.Type.ALERT_BOX -> {
                    // Alerts are looked up by the widget's id, not by Alert.id, and a widget with
                    // no playing alert draws nothing.
                    val alert = playingAlerts[widget.id] ?: continue
                    drawAlert(canvas, alert, widget, canvasW, canvasH)
                }
                OverlayWidget.Type.CHAT_BOX -> {
                    if (chatLines.isEmpty()) continue
                    drawChat(canvas, chatLines, widget, canvasW, canvasH)
                }
            }
        }
        return bitmap
    }

    private fun drawAlert(
        canvas: Canvas,
        alert: Alert,
        widget: OverlayWidget,
        canvasW: Int,
        canvasH: Int,
    ) {
        val em = fontSize(widget.textScale, canvasH, MAX_ALERT_FONT_PX)
        val f = frame(widget, canvasW, canvasH)
        // fillAlpha = 0.78 × bgOpacity, strokeAlpha = 0.45 × bgOpacity,
        // glow, centered content.
        val bg = widget.bgOpacity.toFloat()
        // Blur scales with both em and bgOpacity, so bgOpacity 0 gives a transparent fill, a
        // transparent stroke and no shadow layer.
        drawCard(canvas, f, widget.rounded, em, fill = withAlpha(CARD_BASE, 0.78f * bg),
            stroke = withAlpha(ACCENT, 0.45f * bg), blur = 1.9f * em * bg)

        val pad = RectF(f).apply { inset(em, em * 0.5f) }
        // The early return comes before canvas.save(), so the save/restore pair at the end stays
        // balanced. The card is still drawn.
        if (pad.width() <= 1f || pad.height() <= 1f) return
        canvas.save()
        canvas.clipRect(pad)

        val contentW = pad.width().toInt()
        // Title: bold at em px.
        val titleLayout = staticLayout(
            alert.title,
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = em
                typeface = Typeface.DEFAULT_BOLD
                color = TEXT
            }, contentW,
        )
        // Body: em × 0.8125, separated from the title by em × 0.25.
        val bodyLayout = alert.message?.let { msg ->
            staticLayout(
                msg,
                TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = em * 0.8125f
                    color = withAlpha(0xFFFFFFFF.toInt(), 0.85f)
                }, contentW,
            )
        }
        val gap = if (bodyLayout != null) em * 0.25f else 0f
        val totalH = titleLayout.height + gap + (bodyLayout?.height ?: 0)
        // When the content is taller than pad, centering would push it above the top, so it is
        // pinned to pad.top instead. Example: top 100, centerY 150, totalH 200 gives 50, which
        // becomes 100, and the overflow is clipped at the bottom.
        var y = max(pad.top, pad.centerY() - totalH / 2)
        // StaticLayout draws at the origin, so each block is translated into place.
        canvas.save(); canvas.translate(pad.left, y); titleLayout.draw(canvas); canvas.restore()
        y += titleLayout.height + gap
        if (bodyLayout != null) {
            canvas.save(); canvas.translate(pad.left, y); bodyLayout.draw(canvas); canvas.restore()
        }
        canvas.restore()
    }

    private fun drawChat(
        canvas: Canvas,
        lines: List<ChatLine>,
        widget: OverlayWidget,
        canvasW: Int,
        canvasH: Int,
    ) {
        val em = fontSize(widget.textScale, canvasH, MAX_CHAT_FONT_PX)
        val f = frame(widget, canvasW, canvasH)
        // fillAlpha = 0.62 × bgOpacity, strokeAlpha = 0.12 × bgOpacity,
        // flat fill (no glow), newest at the anchored edge.
        val bg = widget.bgOpacity.toFloat()
        drawCard(canvas, f, widget.rounded, em, withAlpha(CARD_BASE, 0.62f * bg),
            withAlpha(0xFFFFFFFF.toInt(), 0.12f * bg))

        val pad = RectF(f).apply { inset(0.75f * em, 0.5f * em) }
        if (pad.width() <= 1f || pad.height() <= 1f) return
        canvas.save()
        canvas.clipRect(pad)

        val lineHeight = 1.3f * em
        val rowGap = 0.15f * em
        // Any value other than "top" puts the newest line at the bottom.
        val newestAtTop = widget.chatNewestAt == "top"
        // The last CHAT_DRAW entries are the newest. When they are reversed, the newest becomes
        // the first row drawn at the top.
        val shown = lines.takeLast(CHAT_DRAW).let { if (newestAtTop) it.reversed() else it }
        val contentW = pad.width().toInt()
        val layouts = shown.map { messageLayout(it, em, contentW, lineHeight) }
        // Example: em 20 gives lineHeight 26 and rowGap 3, so three messages of 1, 2 and 1 lines
        // give 4 × 26 + 2 × 3 = 110px. render guarantees at least one layout.
        val totalH = layouts.sumOf { it.lineCount } * lineHeight +
            (layouts.size - 1) * rowGap

        // When anchored at the bottom, the last row ends exactly at pad.bottom. If totalH is
        // taller than pad, the oldest rows start above pad and are clipped.
        var rowY = if (newestAtTop) pad.top else pad.bottom - totalH
        for (messageLayout in layouts) {
            val rowH = messageLayout.lineCount * lineHeight
            // Center the layout vertically within its row slot.
            val contentTop = rowY + (rowH - messageLayout.height) / 2f
            canvas.save(); canvas.translate(pad.left, contentTop); messageLayout.draw(canvas); canvas.restore()
            rowY += rowH + rowGap
        }
        canvas.restore()
    }

    /** Chat row: bold, colored user name, a widened space, then the message, with a soft shadow. */
    private fun messageLayout(
        line: ChatLine,
        em: Float,
        contentW: Int,
        lineHeight: Float,
    ): StaticLayout {
        // The shadow is set on the base paint, so it applies to the whole row, including the name.
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = em
            color = withAlpha(0xFFFFFFFF.toInt(), 0.92f)
            setShadowLayer(4f, 0f, 1f, withAlpha(0xFF000000.toInt(), 0.6f))
        }
        val text = SpannableStringBuilder().apply {
            append(line.user)
            // The exclusive span flags keep text appended later from picking up the bold style and
            // the name color.
            setSpan(StyleSpan(Typeface.BOLD), 0, line.user.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(
                ForegroundColorSpan(colorFromHex(line.color) ?: ACCENT),
                0, line.user.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            val start = length
            append(' ')
            // Only the single separator space is stretched to 1.6× width.
            setSpan(ScaleXSpan(1.6f), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            append(line.text)
        }
        return staticLayout(text, paint, contentW, lineHeight)
    }

    /**
     * Card with corner radius em·0.875 when rounded, optional soft shadow,
     * fill, and a 1px inset stroke.
     */
    private fun drawCard(
        canvas: Canvas,
        rect: RectF,
        rounded: Boolean,
        em: Float,
        fill: Int,
        stroke: Int,
        blur: Float = 0f,
    ) {
        // Example: em 20 gives a radius of 17.5px.
        val radius = if (rounded) 0.875f * em else 0f
        canvas.drawRoundRect(rect, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = fill
            // The shadow is offset downward by half an em, which gives the glow under alert cards.
            if (blur > 0f) setShadowLayer(blur, 0f, em * 0.5f, withAlpha(0xFF000000.toInt(), 0.45f))
        })
        // A 1px stroke is centered on its path, so insetting by 0.5 keeps the whole line inside
        // rect. The radius shrinks by the same amount so the stroke follows the fill's corners.
        val strokeRect = RectF(rect).apply { inset(0.5f, 0.5f) }
        canvas.drawRoundRect(
            strokeRect, max(0f, radius - 0.5f), max(0f, radius - 0.5f),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1f
                color = stroke
            },
        )
    }

    /** Widget rect in canvas pixels; x is the horizontal center, y the top edge. */
    private fun frame(widget: OverlayWidget, canvasW: Int, canvasH: Int): RectF {
        // Converts the center x to a left edge. Example: x 0.5 and w 0.4 give 0.3 to 0.7, which is
        // 576 to 1344px on a 1920px canvas.
        val x = widget.x - widget.w / 2
        return RectF(
            (x * canvasW).toFloat(),
            (widget.y * canvasH).toFloat(),
            ((x + widget.w) * canvasW).toFloat(),
            ((widget.y + widget.h) * canvasH).toFloat(),
        )
    }

    private fun fontSize(scale: Double, canvasH: Int, maxPx: Float): Float =
        (scale.toFloat() * BASE_TEXT_FRACTION * canvasH).coerceIn(MIN_FONT_PX, maxPx)

    private fun staticLayout(
        text: CharSequence,
        paint: TextPaint,
        width: Int,
        lineHeight: Float = 0f,
    ): StaticLayout {
        // Width is forced to at least 1 because the builder does not accept a width of zero or
        // less.
        val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, max(1, width))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
        if (lineHeight > 0f) {
            // Adds lineHeight minus the font's ascent-to-descent height as extra spacing, so each
            // line advances by about lineHeight. Example: 26 target with 23 measured adds 3.
            val measured = paint.fontMetrics.let { it.descent - it.ascent }
            builder.setLineSpacing(lineHeight - measured, 1f)
        }
        return builder.build()
    }

    private fun colorFromHex(hex: String?): Int? {
        hex ?: return null
        val s = hex.trim().removePrefix("#")
        // Only six hex digits are accepted, so three-digit and eight-digit forms fall back to
        // ACCENT.
        if (s.length != 6) return null
        val v = s.toLongOrNull(16) ?: return null
        // Forces full opacity. Example: "#FF8800" becomes 0xFFFF8800.
        return (0xFF000000L or v).toInt()
    }

    private fun withAlpha(color: Int, alpha: Float): Int {
        // Rounds to the nearest step. Example: 0.5 gives 127.5 + 0.5 = 128. Values outside 0..1
        // are clamped first.
        val a = (alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        // Any alpha already in color is discarded and replaced.
        return (color and 0xFFFFFF) or (a shl 24)
    }
}
