package com.bravitix.client

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A small overlay on the game screen listing the active `#wait`s of a session's [WaitRegistry]:
 * label, seconds left and a bar. Waits shorter than [minSeconds] are not shown; the view is gone
 * while nothing is shown.
 */
class WaitWidgetView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var registry: WaitRegistry? = null
    private var shown: List<WaitRegistry.Ticket> = emptyList()
    private val density = resources.displayMetrics.density
    private val rowHeight = 20f * density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f * density }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tick = Runnable { refresh() }

    /** Shows the waits of [r] (null: none); the registry reports its changes to this view. */
    fun bind(r: WaitRegistry?) {
        if (registry !== r) registry?.onWaitsChanged = null
        registry = r
        r?.onWaitsChanged = { post(tick) }
        refresh()
    }

    private fun refresh() {
        removeCallbacks(tick)
        val r = registry
        val now = System.currentTimeMillis()
        r?.pruneExpired(now)
        val min = minSeconds * 1000L
        val next = r?.activeAt(now)?.filter { it.durationMs >= min } ?: emptyList()
        if (next.size != shown.size) requestLayout()
        shown = next
        visibility = if (shown.isEmpty()) GONE else VISIBLE
        invalidate()
        // Waits that start later are not listed yet, so the view keeps looking while bound.
        if (r != null && isAttachedToWindow) postDelayed(tick, 250L)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refresh()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension((170f * density).toInt(), (shown.size * rowHeight + 4f * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now = System.currentTimeMillis()
        bgPaint.color = (Th.bgChrome and 0x00FFFFFF) or 0xC0000000.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
        shown.forEachIndexed { i, t ->
            val top = i * rowHeight + 2f * density
            val remainingMs = (t.expiresAtMs - now).coerceAtLeast(0L)
            val part = if (t.durationMs > 0) remainingMs.toFloat() / t.durationMs else 0f
            barPaint.color = (Th.accent and 0x00FFFFFF) or 0x66000000
            canvas.drawRect(0f, top + rowHeight - 4f * density, width * part, top + rowHeight - 2f * density, barPaint)
            textPaint.color = Th.textBright
            canvas.drawText("${t.scriptLabel}  ${"%.1f".format(remainingMs / 1000f)}s", 4f * density, top + rowHeight - 7f * density, textPaint)
        }
    }

    companion object {
        private const val KEY = "wait_widget_min_seconds"

        /** Waits shorter than this many seconds stay off the widget (kept in [Prefs]). */
        val minSeconds: Int get() = Prefs.get().getInt(KEY, 0)

        fun setMinSeconds(seconds: Int) = Prefs.get().putInt(KEY, seconds)
    }
}
