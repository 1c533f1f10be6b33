/*
 * Draws a hue/saturation disc into a bitmap sized to the view's smaller side, and places a
 * two-ring selector at a polar position where hue is the angle and saturation is the fraction of
 * the radius. Touch input reverses that mapping and reports the result through onChanged, while
 * setHueSat updates the state without calling back. onSizeChanged must run before anything is
 * drawn, because onDraw returns early while no bitmap exists.
 */
package com.bravitix.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Hue/saturation colour wheel (hue angle, saturation radius) that
 * leaves **value/brightness to the caller**.
 * Selector: a black ring with a white ring inside it, no drop shadow.
 */
class HueSaturationWheelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** hue 0..360, sat 0..1 */
    var onChanged: ((hue: Float, sat: Float) -> Unit)? = null

    private var wheelBitmap: Bitmap? = null
    private var radius = 0f
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Gap between the wheel rim and the view edge for the selector at full saturation (its outer
     * ring reaches 10 dp plus half its 2 dp stroke); at density 2 this is 22 px.
     */
    private val rimPadding = 11f * resources.displayMetrics.density

    /**
     * Hue is in degrees in [0, 360), measured from the positive x axis. Screen y points down, so
     * hue grows clockwise on screen.
     */
    var pickedHue: Float = 0f; private set
    var pickedSat: Float = 1f; private set

    /**
     * The double modulo wraps negative input: -30 gives -30 % 360 = -30, then +360 = 330, then %
     * 360 = 330. onChanged is not invoked, so programmatic updates do not echo back to the caller.
     */
    fun setHueSat(hue: Float, sat: Float) {
        pickedHue = ((hue % 360f) + 360f) % 360f
        pickedSat = sat.coerceIn(0f, 1f)
        invalidate()
    }

    private val selectorOuter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF000000.toInt()
        strokeWidth = 2f * resources.displayMetrics.density
    }
    private val selectorInner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFFFFFFF.toInt()
        strokeWidth = 3f * resources.displayMetrics.density
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The wheel fits the smaller side: 400×300 px at density 2 gives radius 150 − 22 = 128.
        val size = minOf(w, h)
        // The centre comes from the full width and height, so in a non-square view the wheel sits
        // in the middle. onDraw then offsets the square bitmap around this centre.
        centerX = w / 2f; centerY = h / 2f
        radius = size / 2f - rimPadding
        // A zero-sized view builds no bitmap, and onDraw draws nothing.
        if (size > 0) rebuildBitmap(size)
    }

    private fun rebuildBitmap(size: Int) {
        // The old bitmap is recycled before it is replaced on every size change.
        wheelBitmap?.recycle()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val cx = size / 2f; val cy = size / 2f; val r = size / 2f - rimPadding
        // Seven stops at 0, 60, …, 360 degrees start and end on red, so the sweep closes without a
        // seam. Passing null positions spaces the stops evenly.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        canvas.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = SweepGradient(cx, cy, hues, null)
        })
        // A white centre fading to transparent white at the rim makes saturation 0 at the centre
        // and 1 at the edge. This matches the selector placement dist = pickedSat * radius in
        // onDraw.
        canvas.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(cx, cy, r, 0xFFFFFFFF.toInt(), 0x00FFFFFF, Shader.TileMode.CLAMP)
        })
        wheelBitmap = bmp
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = wheelBitmap ?: return
        // The bitmap side equals min(w, h), so subtracting half its size centres it on (centerX,
        // centerY).
        canvas.drawBitmap(bmp, centerX - bmp.width / 2f, centerY - bmp.height / 2f, null)
        val rad = Math.toRadians(pickedHue.toDouble())
        val dist = pickedSat * radius
        val cx = centerX + cos(rad).toFloat() * dist
        val cy = centerY + sin(rad).toFloat() * dist
        val dr = 10f * resources.displayMetrics.density
        val ri = 7f * resources.displayMetrics.density
        canvas.drawCircle(cx, cy, dr, selectorOuter)   // black outer ring
        canvas.drawCircle(cx, cy, ri, selectorInner)   // white inner ring
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val dx = event.x - centerX; val dy = event.y - centerY
                val distance = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // Distance past the rim clamps to 1, so dragging outside keeps the selector on the
                // edge. For example, with radius 128, a touch 64 px from the centre gives
                // saturation 0.5.
                pickedSat = (distance / radius).coerceIn(0f, 1f)
                // atan2 returns -180..180 degrees; the wrap below turns -90 into 270, matching the
                // clockwise hue used in onDraw.
                val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
                pickedHue = ((angle % 360f) + 360f) % 360f
                onChanged?.invoke(pickedHue, pickedSat)
                invalidate()
                // Stops a scrolling parent from taking over the gesture mid-drag; ACTION_UP and
                // ACTION_CANCEL release the request again.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.onTouchEvent(event)
    }
}
