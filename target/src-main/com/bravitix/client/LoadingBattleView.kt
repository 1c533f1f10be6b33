package com.bravitix.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.provider.Settings
import android.view.View

class LoadingBattleView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val sheet: Bitmap = context.assets.open("visual/loading-combat-v8.webp").use { BitmapFactory.decodeStream(it) }
    /**
     * The sheet is a 2x2 grid of 768x512 frames in row-major order. Index 3 maps to Rect(768, 512,
     * 1536, 1024).
     */
    private val sources = List(4) { index ->
        val x = (index % 2) * 768
        val y = (index / 2) * 512
        Rect(x, y, x + 768, y + 512)
    }
    /**
     * This is a 384x256 box centred on the origin, the same 3:2 shape as one source frame.
     */
    private val destination = RectF(-192f, -128f, 192f, 128f)
    private val glow = RadialGradient(0f, 0f, 235f, intArrayOf(0xff244258.toInt(), 0xff091923.toInt()), null, Shader.TileMode.CLAMP)
    private val started = SystemClock.uptimeMillis()
    var running = true
        set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        // A duration scale of 0 means animations are off. Elapsed then stays 0, so frame 0 is
        // drawn with no pulse and no redraw loop.
        val enabled = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        val elapsed = if (enabled) SystemClock.uptimeMillis() - started else 0L
        // Each frame lasts 720 ms, so a full cycle takes 2880 ms. For example, elapsed 2000 gives
        // frame 2 and phase about 0.78.
        val frame = ((elapsed / 720L) % 4L).toInt()
        val phase = (elapsed % 720L) / 720f
        // This fits a 400x285 design box. An 800x400 view gives min(2.0, 1.40) = 1.40.
        val scale = minOf(width / 400f, height / 285f)

        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        canvas.scale(scale, scale)
        paint.shader = glow
        // The rectangle spans twice the view in scaled units, so the glow covers the whole view at
        // any scale.
        canvas.drawRect(-width / scale, -height / scale, width / scale, height / scale, paint)
        paint.shader = null
        paint.color = 0x2678CFDF
        paint.strokeWidth = 0.7f
        for (i in 0 until 8) {
            val y = -100f + i * 28f
            // Streaks move 1 unit per 22 ms and wrap across -230..230.
            val x = -230f + ((elapsed / 22f) + i * 61f) % 460f
            canvas.drawLine(x, y, x + 24f, y - 4f, paint)
        }

        canvas.save()
        // Within each 720 ms frame, the zoom eases from 1 toward 1.025.
        val hit = if (enabled) 1f + (1f - kotlin.math.exp(-(phase * 6f))) * 0.025f else 1f
        canvas.scale(hit, hit)
        paint.color = Color.WHITE
        canvas.drawBitmap(sheet, sources[frame], destination, paint)
        canvas.restore()
        canvas.restore()

        // Redraws about every 40 ms, and only while running, animated and visible.
        // onWindowVisibilityChanged restarts the loop.
        if (running && enabled && isShown && windowVisibility == VISIBLE) postInvalidateDelayed(40L)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) invalidate()
    }
}
