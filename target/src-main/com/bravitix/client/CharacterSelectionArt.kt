package com.bravitix.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import java.util.Random

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

class CharacterSelectionArt(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * Both assets are read once, at construction. A missing or unreadable asset throws from the
     * constructor.
     */
    private val sheet: Bitmap = context.assets.open("visual/races.webp").use(BitmapFactory::decodeStream)
    private val bounds: JSONArray = JSONObject(context.assets.open("visual/catalog.json").bufferedReader().use { it.readText() })
        .getJSONObject("bounds").getJSONArray("races")

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Fits a 400x210 design space into the view while keeping its aspect ratio. For example,
        // an 800x210 view gives scale min(2, 1) = 1 and xShift (800 - 400) / 2 = 200, so the scene
        // is centred.
        val scale = min(width / 400f, height / 210f)
        // Width or height of zero, as before layout, gives a scale of 0, and nothing is drawn.
        if (scale <= 0) return
        val xShift = ((width / scale) - 400f) / 2f
        canvas.save()
        canvas.scale(scale, scale)
        canvas.translate(xShift, 0f)
        paint.shader = LinearGradient(0f, 0f, 0f, 210f, intArrayOf(0xff0d263c.toInt(), 0xff226877.toInt(), 0xff122f42.toInt()), null, Shader.TileMode.CLAMP)
        // Spans -xShift to 400 + xShift so the extra side area is filled too.
        canvas.drawRect(-xShift, 0f, 400f + xShift, 210f, paint)
        // The shader must be cleared, or later fills would paint the gradient instead of
        // paint.color.
        paint.shader = null
        paint.color = 0xff7ac9d4.toInt(); paint.alpha = 30; canvas.drawCircle(315f, 53f, 55f, paint)
        paint.alpha = 110; canvas.drawCircle(315f, 53f, 38f, paint)
        paint.alpha = 255; paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f; paint.color = 0x557ad6dd
        canvas.drawOval(251f, 30f, 379f, 76f, paint); paint.style = Paint.Style.FILL
        // The fixed seed 91 puts the stars in the same places on every redraw. Every fourth star
        // is drawn larger.
        val random = Random(91); paint.color = 0x779fe9ef.toInt()
        repeat(30) { canvas.drawCircle(random.nextFloat() * (400 + xShift * 2) - xShift, random.nextFloat() * 120, if (it % 4 == 0) 1.1f else .5f, paint) }
        // Points are x,y pairs, and the path is closed along the bottom edge across the full
        // width. An odd-length array throws at points[i + 1].
        fun ridge(color: Int, points: FloatArray) {
            paint.color = color
            val path = Path()
            path.moveTo(-xShift, 210f)
            for (i in points.indices step 2) path.lineTo(points[i], points[i + 1])
            path.lineTo(400f + xShift, 210f)
            path.close(); canvas.drawPath(path, paint)
        }
        // Draws the race sprite at the given catalog index, standing at (cx, feet) with the given height
        fun actor(index: Int, cx: Float, feet: Float, height: Float) {
            val r = bounds.getJSONArray(index)
            // Each catalog entry is [x, y, w, h] in sheet pixels.
            val source = Rect(r.getInt(0), r.getInt(1), r.getInt(0) + r.getInt(2), r.getInt(1) + r.getInt(3))
            // Keeps the source aspect ratio. For example, a 60x120 source drawn 119 tall is 59.5
            // wide.
            val width = source.width() * height / source.height()
            paint.color = 0x55051019
            canvas.drawOval(cx - 20f, feet - 5f, cx + 20f, feet + 5f, paint)
            paint.color = Color.WHITE
            canvas.drawBitmap(sheet, source, RectF(cx - width / 2f, feet - height, cx + width / 2f, feet), paint)
        }
        ridge(0xff245364.toInt(), floatArrayOf(0f, 133f, 38f, 101f, 63f, 124f, 112f, 77f, 172f, 137f, 218f, 112f, 267f, 148f, 324f, 92f, 400f, 140f))
        ridge(0xff183e50.toInt(), floatArrayOf(0f, 171f, 72f, 136f, 125f, 159f, 186f, 133f, 264f, 169f, 345f, 130f, 400f, 155f))
        paint.color = 0xff102c3b.toInt(); canvas.drawOval(42f, 162f, 358f, 234f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.3f; paint.color = 0x7777ced9
        canvas.drawOval(66f, 170f, 334f, 215f, paint); paint.style = Paint.Style.FILL
        // Draw order sets overlap: the centre figure, lower and taller, goes last so it stands in
        // front.
        actor(1, 133f, 181f, 119f)
        actor(6, 269f, 181f, 119f)
        actor(0, 200f, 199f, 151f)
        // Fades the bottom strip over the figures' feet toward the base colour.
        paint.shader = LinearGradient(0f, 187f, 0f, 210f, Color.TRANSPARENT, 0xff091923.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRect(-xShift, 187f, 400f + xShift, 210f, paint)
        paint.shader = null
        canvas.restore()
    }
}
