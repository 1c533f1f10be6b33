package com.bravitix.client

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.toColorInt
import java.util.Random
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/**
 * A circular 8-segment joystick view. A press inside the wheel area arms it. A tap in the ring, or
 * the first segment with a command entered during a swipe, sends that point's command through
 * onJoystickExecute. joystickStyle picks one of five drawing styles.
 */
class JoystickWheel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var _config: JoystickConfig = JoystickConfig()
    val config: JoystickConfig
        get() = _config

    var isActive = false
    var currentSegment = 0 // 0 = none, 1-8 = segments
    var centerX = 0f
    var centerY = 0f
    /**
     * Base radius in px. Most geometry multiplies it by sizeMultiplier. The selectable ring spans
     * 0.5 to 1.5 times that product.
     */
    var wheelRadius = 160f
    private var baseCenterX = 0f
    private var baseCenterY = 0f
    private var consumingTouch = false
    private var isSwiping = false            // True once finger moves > tap slop threshold
    private var hasFiredThisSwipe = false    // Tracks first fire within current swipe
    private var lastSegmentForSwipe = 0      // Last segment checked for a swipe fire
    private var currentTouchX = 0f
    private var currentTouchY = 0f
    var displayText = ""

    var joystickStyle = JoystickSizeStore.JoystickStyle.CLASSIC
    var sizeMultiplier = 1f
    var positionOffsetX = 0f
    var positionOffsetY = 0f
    var opacity = 1.0f
    var textFontSize = 26f                   // Text font size in pixels

    /**
     * Invoked at most once per gesture: on the first segment with a command during a swipe, or on
     * release for a tap.
     */
    var onJoystickExecute: ((String) -> Unit)? = null

    // ── Glossy Orb physics ──────────────────────────────────────────────────────
    var orbStyle = false
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var lastTouchTime = 0L
    private var velocityX = 0f
    private var velocityY = 0f
    private var momentumHandler: android.os.Handler? = null
    private var momentumRunnable: Runnable? = null
    private var momentumOffsetX = 0f
    private var momentumOffsetY = 0f
    private var rotationAngle = 0f
    private var angularVelocity = 0f
    private var swipeStartX = 0f   // finger-down position (for swipe-distance detection)
    private var swipeStartY = 0f

    // ── Warp-Gate lightning ───────────────────────────────────────────────────
    private data class LightningBolt(
        val segments: List<Pair<Float, Float>>,
        val branches: List<List<Pair<Float, Float>>>,
        val birthTime: Long,
        val lifetime: Long,
        val alpha: Float
    )
    /**
     * The list is replaced as a whole, never mutated in place, and it is cleared on release.
     */
    private var lightningBolts: List<LightningBolt> = emptyList()
    private var lastLightningGenTime = 0L
    /**
     * With a fixed seed, the bolt pattern repeats identically each time a view is created.
     */
    private val lightningRandom = Random(42)

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        alpha = 51  // 0.2 opacity (20% of 255)
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    private val activeCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        alpha = 204  // 0.8 opacity (80% of 255)
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val activeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFD700")  // Bright gold for active segment
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val classicTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val classicActiveTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFD700")  // Bright gold for active segment
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val orbCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF9900")  // Bright orange ring
        alpha = 204  // 0.8 opacity (80% of 255)
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }

    private val orbTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFFF00")  // Bright yellow text
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val orbActiveTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFFF00")  // Bright yellow for active text
        textSize = 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val segmentPaints = listOf(
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF6B6B") // Red
            alpha = 40  // ~0.15 opacity
        },
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFA500") // Orange
            alpha = 40  // ~0.15 opacity
        },
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFD700") // Gold
            alpha = 40  // ~0.15 opacity
        },
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#90EE90") // Light green
            alpha = 40  // ~0.15 opacity
        },
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#4169E1") // Royal blue
            alpha = 40  // ~0.15 opacity
        },
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#9370DB") // Medium purple
            alpha = 40  // ~0.15 opacity
        },
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#20B2AA") // Light sea green
            alpha = 40  // ~0.15 opacity
        },
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF69B4") // Hot pink
            alpha = 40  // ~0.15 opacity
        }
    )

    private val segmentHighlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFD700") // Gold for current segment
        alpha = 200
    }

    private val erasePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val segmentStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = Color.parseColor("#333333")
    }

    private val segmentBounds = RectF()
    private val innerBounds = RectF()

    init {
        // Render into a software layer
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only set base position if not already set
        if (baseCenterX == 0f) baseCenterX = w / 2f
        if (baseCenterY == 0f) baseCenterY = h / 2f
        // Set current center to base on creation
        centerX = baseCenterX
        centerY = baseCenterY
    }

    /**
     * This sets both the base and the current center. The drawn center is base plus
     * positionOffset, recomputed in onDraw.
     */
    fun setWheelCenter(x: Float, y: Float) {
        baseCenterX = x
        baseCenterY = y
        centerX = x
        centerY = y
        invalidate()
    }

    /**
     * size scales wheelRadius for the ring geometry, hit testing and segment selection.
     */
    fun setSizeAndPosition(size: Float, offsetX: Float, offsetY: Float) {
        sizeMultiplier = size
        positionOffsetX = offsetX
        positionOffsetY = offsetY
        // Request layout update in case size changed
        requestLayout()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!config.enabled) return

        // Recalculate center position based on base position + offset (for dragging)
        centerX = (baseCenterX + positionOffsetX).coerceIn(0f, width.toFloat())
        centerY = (baseCenterY + positionOffsetY).coerceIn(0f, height.toFloat())

        // Render based on selected style
        when (joystickStyle) {
            JoystickSizeStore.JoystickStyle.MINIMALIST -> drawMinimalistStyle(canvas)
            JoystickSizeStore.JoystickStyle.CLASSIC -> drawClassicStyle(canvas)
            JoystickSizeStore.JoystickStyle.GLOSSY_ORB -> drawGlossyOrbStyle(canvas)
            JoystickSizeStore.JoystickStyle.WARP_GATE -> drawWarpGateStyle(canvas)
            JoystickSizeStore.JoystickStyle.RADAR -> drawRadarStyle(canvas)
        }
    }

    private fun drawMinimalistStyle(canvas: Canvas) {
        // Draw semi-transparent pie segments behind ring when swiping
        if (isActive) {
            drawSegments(canvas)
        }

        // Draw outer ring
        val paint = if (isActive) activeCirclePaint else circlePaint
        // The shared paint's alpha is overwritten every frame: 204 when active, 51 when idle,
        // times opacity. Opacity 0.5 while idle gives 25.
        paint.alpha = (opacity * if (isActive) 204 else 51).toInt()
        canvas.drawCircle(centerX, centerY, wheelRadius, paint)

        // Draw segment boundaries and labels when active
        if (isActive) {
            drawSegmentIndicators(canvas)
        } else {
            // Draw position number labels when not active
            drawPositionNumbers(canvas)
        }
    }

    private fun drawGlossyOrbStyle(canvas: Canvas) {
        // Draw semi-transparent pie segments behind ring when swiping (same as Minimalist)
        if (isActive) {
            drawSegments(canvas)
        }

        // Calculate orb position based on touch swipe offset
        var orbOffsetX = 0f
        var orbOffsetY = 0f

        // (0, 0) is the "no touch" marker written on release. A finger exactly at the view's
        // top-left corner is treated as no touch.
        if (currentTouchX != 0f || currentTouchY != 0f) {
            // Calculate direction from center to touch point
            val dx = currentTouchX - centerX
            val dy = currentTouchY - centerY
            val distance = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()

            // Move orb in swipe direction, clamped to ~20% of wheel radius
            val maxOffset = wheelRadius * 0.2f
            if (distance > 0) {
                val scale = minOf(1f, maxOffset / distance)
                orbOffsetX = dx * scale
                orbOffsetY = dy * scale
            }
        }

        // Draw the 3D glossy orb with swipe tracking offset
        drawGlossyOrb(canvas, orbOffsetX, orbOffsetY)

        // Draw outer ring (same as Minimalist style)
        val paint = if (isActive) {
            orbCirclePaint
        } else {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#FF9900")  // Bright orange ring
                alpha = 51  // 0.2 opacity (20% of 255)
                style = Paint.Style.STROKE
                strokeWidth = 4f
            }
        }
        paint.alpha = (opacity * if (isActive) 204 else 51).toInt()
        canvas.drawCircle(centerX, centerY, wheelRadius, paint)

        // Draw segment boundaries and labels when active
        if (isActive) {
            drawSegmentIndicators(canvas)
        } else {
            // Draw position number labels when not active
            drawPositionNumbers(canvas)
        }
    }

    private fun drawRadarStyle(canvas: Canvas) {
        // Draw green glow segments behind the radar when swiping
        if (isActive) {
            drawRadarGlowGradient(canvas)
        }

        // Draw dark green background circle
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#1a3a1a")
            style = Paint.Style.FILL
        }
        val actualRadius = wheelRadius * sizeMultiplier
        val backgroundRect = android.graphics.RectF(
            centerX - actualRadius,
            centerY - actualRadius,
            centerX + actualRadius,
            centerY + actualRadius
        )
        canvas.drawOval(backgroundRect, backgroundPaint)

        // Draw subtle green tint
        val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#00FF00")
            alpha = (30 * opacity).toInt()
        }
        canvas.drawOval(backgroundRect, tintPaint)

        // Draw 3 concentric rings
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#00FF00")
            style = Paint.Style.STROKE
            strokeWidth = 1.5f
            alpha = (150 * opacity).toInt()
        }
        for (i in 1..3) {
            val ringRadius = actualRadius / 3f * i
            canvas.drawCircle(centerX, centerY, ringRadius, ringPaint)
        }

        // Draw animated sweep line (radar rotation effect)
        drawRadarSweepLine(canvas)

        // Draw detected signal blips (glowing dots)
        drawRadarDetectedBlips(canvas)

        // Draw grid lines and crosshair
        drawRadarGridLines(canvas)

        // Draw center red triangle
        drawRadarCenterTriangle(canvas)

        // Draw direction markers (yellow triangles at cardinal directions)
        drawRadarDirectionMarkers(canvas)

        // Draw segment boundaries and labels when active
        if (isActive) {
            drawSegmentIndicators(canvas)
        } else {
            // Draw position number labels when not active
            drawPositionNumbers(canvas)
        }
        // As in the warp gate style, another frame is requested on every draw, so the sweep
        // animates. onDraw returns early when disabled, which ends the loop.
        postInvalidateOnAnimation()
    }

    private fun drawWarpGateStyle(canvas: Canvas) {
        // Dreamy cosmic black hole: warp-particle vortex + animated lightning
        if (isActive) drawWarpGateLightning(canvas)
        drawWarpGateVortex(canvas)
        if (isActive) drawSegmentIndicators(canvas) else drawPositionNumbers(canvas)
        // Another frame is requested on every draw, so this style animates continuously while
        // enabled. onDraw returns early when disabled, which ends the loop.
        postInvalidateOnAnimation()
    }

    private fun drawWarpGateVortex(canvas: Canvas) {
        val now = System.currentTimeMillis()
        val baseR = wheelRadius * sizeMultiplier
        val speed = if (isActive) 2.2f else 1.0f
        // Continuous clockwise rotation from time, boosted when swiping
        val spin = if (isActive) (now % 3600) / 3600f * 360f * speed % 360f else 0f

        // Layer 1: Deep space radial fill (dark blue → near-black at edges)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = android.graphics.RadialGradient(
                centerX, centerY, baseR,
                intArrayOf(
                    Color.parseColor("#000820"),  // dark navy center
                    Color.parseColor("#001040"),  // mid blue
                    Color.parseColor("#000010")   // near-black edge
                ),
                floatArrayOf(0f, 0.6f, 1f),
                android.graphics.Shader.TileMode.CLAMP
            )
            alpha = (opacity * 220f).toInt()
        }
        canvas.drawCircle(centerX, centerY, baseR, bgPaint)

        // Layer 2: 12 concentric halo rings, each wobbling slightly in its own phase
        val angleRad = (spin * Math.PI / 180.0).toFloat()
        for (i in 0..11) {
            val ringFrac = i.toFloat() / 12f
            val pulse = ((Math.sin(now / 1000.0 * 2.5 * speed + i * 0.5)
                .toFloat() * 0.02f) + 1.0f)
            // Ring i shrinks linearly with i, and each ring is scaled by a ±2% pulse. Ring 0 sits
            // at baseR, and ring 11 at baseR × (1 − 11/12 × 0.9) ≈ 0.175 × baseR.
            val ringR = baseR * (1f - ringFrac * 0.9f) * pulse

            // Teal → blue → indigo stroke color per ring
            val r = (0 + ringFrac * 10).toInt()
            val g = (50 + ringFrac * 160).toInt().coerceAtMost(255)
            val b = (180 + ringFrac * 60).toInt().coerceAtMost(255)

            // Sparse stroked "sea-urchin" ring (no fill)
            val haloPath = android.graphics.Path()
            val pts = 120
            for (j in 0..pts) {
                val a = angleRad + (j.toFloat() / pts) * 2f * Math.PI.toFloat()
                val x = centerX + ringR * Math.cos(a.toDouble()).toFloat()
                val y = centerY + ringR * Math.sin(a.toDouble()).toFloat()
                if (j == 0) haloPath.moveTo(x, y) else haloPath.lineTo(x, y)
            }
            haloPath.close()
            // The clamp keeps a floor of 40 regardless of opacity, so halos stay visible even at
            // opacity 0.
            val strokeAlpha = (opacity * (80 + ringFrac * 140)).toInt().coerceIn(40, 240)
            canvas.drawPath(haloPath, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(r, g, b)
                style = Paint.Style.STROKE
                strokeWidth = 1.2f + ringFrac * 1.8f
                alpha = strokeAlpha
            })
        }

        // Layer 3: Vortex spiral arm strokes (4 independent arms)
        val armCount = 4
        for (ai in 0 until armCount) {
            val armBase = ai * (2f * Math.PI.toFloat() / armCount)
            val path = android.graphics.Path()
            val steps = 200
            var started = false
            for (j in 0..steps) {
                val t = j.toFloat() / steps
                // 5 half turns inward, accelerating curve
                val angle = armBase + 5 * t * Math.PI.toFloat() + angleRad
                // The radius falls from 0.95 × baseR toward 0 as t^0.7. The break below 0.08 ×
                // baseR is reached near t ≈ 0.88 (about step 177 of 200), so arms stop short of
                // the center light.
                val r = baseR * (1f - Math.pow(t.toDouble(), 0.70).toFloat()) * 0.95f
                if (r < baseR * 0.08f) break
                val x = centerX + r * Math.cos(angle.toDouble()).toFloat()
                val y = centerY + r * Math.sin(angle.toDouble()).toFloat()
                if (!started) { path.moveTo(x, y); started = true }
                else path.lineTo(x, y)
            }
            // Color per arm
            val armColor = when (ai % 4) {
                0 -> Color.parseColor("#00FFFF")  // cyan
                1 -> Color.parseColor("#1080FF")  // electric blue
                2 -> Color.parseColor("#00EEFF")  // aqua
                else -> Color.parseColor("#0088FF")  // sky blue
            }
            // Outer arm stroke
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = armColor
                style = Paint.Style.STROKE
                strokeWidth = 4f
                alpha = (opacity * 200f).toInt()
                strokeCap = Paint.Cap.ROUND
            })
            // Bright inner core stroke (white-ish, thin)
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#CCFFFF")  // faint ice blue
                style = Paint.Style.STROKE
                strokeWidth = 1f
                alpha = (opacity * 80).toInt()
                strokeCap = Paint.Cap.ROUND
            })
        }

        // Layer 4: Dashed rim arcs around the edge
        val spokeCount = 16
        val spokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00FFFF")
            style = Paint.Style.STROKE
            strokeWidth = 3.5f
            alpha = (opacity * 220f).toInt()
            strokeCap = Paint.Cap.ROUND
        }
        for (i in 0 until spokeCount) {
            val a1 = angleRad + (i.toFloat() / spokeCount) * 2f * Math.PI.toFloat()
            // Each dash covers only 60% of its slot so gaps remain between dashes
            val a2 = angleRad + ((i + 0.6f) / spokeCount) * 2f * Math.PI.toFloat()
            canvas.drawLine(
                centerX + Math.cos(a1.toDouble()).toFloat() * baseR,
                centerY + Math.sin(a1.toDouble()).toFloat() * baseR,
                centerX + Math.cos(a2.toDouble()).toFloat() * baseR,
                centerY + Math.sin(a2.toDouble()).toFloat() * baseR,
                spokePaint
            )
        }

        // Layer 5: Beam ring and focused center light source
        val glowPulse = 0.90f + Math.sin(now / 1000.0 * 3 * speed).toFloat() * 0.10f
        canvas.drawCircle(centerX, centerY, baseR + 2.0f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0088FF")
            style = Paint.Style.STROKE
            strokeWidth = 6f
            // The clamp keeps this ring at alpha 40 or more regardless of opacity.
            alpha = (opacity * 80 * glowPulse).toInt().coerceIn(40, 180)
        })
        canvas.drawCircle(centerX, centerY, baseR, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00DDFF")
            alpha = (opacity * 150 * glowPulse).toInt().coerceIn(80, 255)
            style = Paint.Style.STROKE
            strokeWidth = 2f
        })
        // Center light source: strong halo + soft outer falloff (no hard disk)
        val corePulse = 0.80f + Math.sin(now / 1000.0 * 7 * speed).toFloat() * 0.20f
        // corePulse ranges from 0.6 to 1.0. With baseR 160, coreR runs from about 13.4 to 22.4 px,
        // and the gradient reaches twice that.
        val coreR = baseR * 0.140f * corePulse
        val sourcePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = android.graphics.RadialGradient(
                centerX, centerY, coreR * 2f,
                intArrayOf(
                    Color.parseColor("#FFFFFF"),   // bright source
                    Color.parseColor("#88DDFF"),   // fast halo
                    Color.parseColor("#0044AA"),   // soft tail
                    Color.TRANSPARENT   // fade out
                ),
                floatArrayOf(0f, 0.20f, 0.50f, 1f),
                android.graphics.Shader.TileMode.CLAMP
            )
            alpha = (opacity * 255f).toInt()
        }
        canvas.drawCircle(centerX, centerY, coreR * 2f, sourcePaint)
        canvas.drawCircle(centerX, centerY, coreR * 0.35f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // The floor of 150 keeps the white core visible at any opacity.
            alpha = (opacity * 255f * corePulse).toInt().coerceIn(150, 255)
        })
    }

    /** Generate one new lightning bolt with 1–3 branches. */
    private fun generateLightningBolt(
        startDeg: Float,
        now: Long,
        baseR: Float
    ): LightningBolt {
        val segs = mutableListOf<Pair<Float, Float>>()
        val branches = mutableListOf<List<Pair<Float, Float>>>()

        val startRad = ((startDeg).toDouble() * Math.PI / 180.0).toFloat()
        val startX = centerX + Math.cos(startRad.toDouble()).toFloat() * baseR
        val startY = centerY + Math.sin(startRad.toDouble()).toFloat() * baseR
        val endDist = baseR * (0.3f + lightningRandom.nextFloat() * 0.4f)
        // The start point lies on the rim at startDeg, so heading at startDeg would point straight
        // outward. Adding 20–65° bends each bolt clockwise from radial. Its length is 0.3–0.7 ×
        // baseR.
        val endDeg = startDeg + (20f + lightningRandom.nextFloat() * 45f)
        val endRad = ((endDeg).toDouble() * Math.PI / 180.0).toFloat()
        val endX = startX + Math.cos(endRad.toDouble()).toFloat() * endDist
        val endY = startY + Math.sin(endRad.toDouble()).toFloat() * endDist

        // Curved arc path (bulges away from center)
        val mainPath = generateCurvedBoltPath(startX, startY, endX, endY, centerX, centerY, baseR)
        segs.addAll(mainPath)

        val branchCount = 1 + lightningRandom.nextInt(3)
        for (b in 0 until branchCount) {
            // The curved path has 10 points (the start, 8 computed points, the end), so nextInt(8)
            // gives an index from 1 to 8. Branches never start at the first point. coerceAtLeast
            // keeps nextInt's bound positive for shorter paths, and coerceAtMost keeps the index
            // in range.
            val branchStartIdx = 1 + lightningRandom.nextInt((mainPath.size - 2).coerceAtLeast(1))
            val bs = mainPath[branchStartIdx.coerceAtMost(mainPath.size - 1)]
            val branchDeg = endDeg + (15f + lightningRandom.nextFloat() * 60f)
            val branchDist = endDist * (0.2f + lightningRandom.nextFloat() * 0.4f)
            val bRad = ((branchDeg).toDouble() * Math.PI / 180.0).toFloat()
            val branchEndX = bs.first + Math.cos(bRad.toDouble()).toFloat() * branchDist
            val branchEndY = bs.second + Math.sin(bRad.toDouble()).toFloat() * branchDist
            // Depth 3 gives 8 sub-segments (9 points) per branch. Roughness starts at 4% of baseR
            // at the first split and shrinks by a factor of 0.55 per level.
            branches.add(generateJaggedLine(bs.first, bs.second, branchEndX, branchEndY, 3, baseR * 0.04f))
        }

        // Short lifetime for snappy flicker (80–199 ms)
        val lt = (80L + lightningRandom.nextInt(120))
        // Higher peak brightness so bolts are clearly visible
        val a = 0.6f + lightningRandom.nextFloat() * 0.4f
        return LightningBolt(segs, branches, now, lt, a)
    }

    /** Generate a curved arc path that bulges away from center. */
    private fun generateCurvedBoltPath(
        startX: Float, startY: Float,
        endX: Float, endY: Float,
        centerX: Float, centerY: Float,
        baseR: Float
    ): List<Pair<Float, Float>> {
        val path = mutableListOf<Pair<Float, Float>>()

        // Start point
        path.add(Pair(startX, startY))

        // Generate 8 intermediate points with a bulge
        val numSegments = 8
        // i runs up to numSegments, so the last computed point lies at t = 1. Its bulge is sin π ≈
        // 0 plus jitter, and it sits just before the exact end point appended below.
        for (i in 1..numSegments) {
            val t = i.toFloat() / numSegments
            val midX = startX + t * (endX - startX)
            val midY = startY + t * (endY - startY)

            // Bulge outward (away from center)
            val bulgeAmount = (Math.sin(Math.PI * t)
                .toFloat()) * baseR * 0.15f
            val dirX = midX - centerX
            val dirY = midY - centerY
            val dist = Math.hypot(dirX.toDouble(), dirY.toDouble()).toFloat()
            val bulgeX = (dirX / dist) * bulgeAmount
            val bulgeY = (dirY / dist) * bulgeAmount

            // Add slight randomness to avoid mechanical look
            val jitterX = (lightningRandom.nextFloat() - 0.5f) * baseR * 0.05f
            val jitterY = (lightningRandom.nextFloat() - 0.5f) * baseR * 0.05f

            path.add(Pair(midX + bulgeX + jitterX, midY + bulgeY + jitterY))
        }

        // End point
        path.add(Pair(endX, endY))
        return path
    }

    /** Recursively displace a line segment to produce jagged lightning. */
    private fun generateJaggedLine(
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        depth: Int,
        roughness: Float
    ): List<Pair<Float, Float>> {
        // Depth 0 is the base case: a single straight segment.
        if (depth <= 0) return listOf(Pair(x1, y1), Pair(x2, y2))
        val mx = (x1 + x2) / 2f + (lightningRandom.nextFloat() - 0.5f) * roughness
        val my = (y1 + y2) / 2f + (lightningRandom.nextFloat() - 0.5f) * roughness
        val left = generateJaggedLine(x1, y1, mx, my, depth - 1, roughness * 0.55f)
        val right = generateJaggedLine(mx, my, x2, y2, depth - 1, roughness * 0.55f)
        // right starts with the shared midpoint, which left already ends with. drop(1) avoids a
        // duplicate vertex.
        return left + right.drop(1)
    }

    /** Draw animated lightning bolts: generate new ones, fade out old ones. */
    private fun drawWarpGateLightning(canvas: Canvas) {
        val now = System.currentTimeMillis()
        val baseR = wheelRadius * sizeMultiplier

        // Throttle generation to one batch every 35 ms
        if (now - lastLightningGenTime > 35L) {
            lastLightningGenTime = now
            val updated = lightningBolts.filter { now - it.birthTime < it.lifetime }.toMutableList()
            // 2–4 new bolts per batch
            val newCount = 2 + lightningRandom.nextInt(3)
            for (i in 0 until newCount) {
                updated.add(generateLightningBolt(lightningRandom.nextFloat() * 360f, now, baseR))
            }
            // The newest 24 bolts are kept. New batches of 2–4 arrive every 35 ms, and bolts live
            // 80–199 ms. So roughly six batches can overlap, and up to 24 bolts.
            lightningBolts = if (updated.size > 24) updated.takeLast(24) else updated
        }

        for (bolt in lightningBolts) {
            val age = (now - bolt.birthTime).toFloat()
            if (age > bolt.lifetime) continue
            val progress = age / bolt.lifetime

            // Strobe flicker: frequency makes it visibly flickery, not a smooth fade
            val flickerFreq = 0.05f  // fast oscillation for visible flicker
            // sin(age × 0.05) has a period of about 126 ms, so a bolt flickers about once over its
            // life. The result stays within 0.4..1.0.
            val flicker = (Math.sin((age * flickerFreq).toDouble()).toFloat() * 0.3f + 0.7f).coerceIn(0.3f, 1.0f)

            // Fade out in last 40% of lifetime
            val fade = if (progress > 0.60f) (1f - progress) / 0.40f else 1f
            val alpha = (opacity * bolt.alpha * flicker * fade * 255f).toInt().coerceIn(0, 255)
            // Bolts below alpha 10 are skipped entirely, so every bolt is dropped when opacity is
            // near 0.
            if (alpha < 10) continue

            // Bright white-blue core (thin, intense)
            val corePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#CCEEFF")  // light sky blue (very bright)
                style = Paint.Style.STROKE
                strokeWidth = 2.5f
                this.alpha = alpha
                this.strokeCap = Paint.Cap.ROUND
                this.strokeJoin = Paint.Join.ROUND
            }

            // Vivid blue glow (wide, medium intensity)
            val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#4488FF")  // bright vivid blue
                style = Paint.Style.STROKE
                strokeWidth = 6f
                this.alpha = (alpha * 0.4f).toInt().coerceIn(0, 255)
                this.strokeCap = Paint.Cap.ROUND
                this.strokeJoin = Paint.Join.ROUND
            }

            // Main path
            val mainPath = android.graphics.Path()
            for ((si, pt) in bolt.segments.withIndex()) {
                if (si == 0) mainPath.moveTo(pt.first, pt.second)
                else mainPath.lineTo(pt.first, pt.second)
            }

            // Glow first, then the bright core on top
            canvas.drawPath(mainPath, glowPaint)
            canvas.drawPath(mainPath, corePaint)

            // Branches: render their aura first, then glow
            val branchGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#99CCFF")  // soft sky blue
                style = Paint.Style.STROKE
                strokeWidth = 1.5f
                this.alpha = (alpha * 0.7f).toInt().coerceIn(0, 255)
                this.strokeCap = Paint.Cap.ROUND
                this.strokeJoin = Paint.Join.ROUND
            }
            val branchAura = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#3366CC")  // very subtle deep blue
                style = Paint.Style.STROKE
                strokeWidth = 4f
                this.alpha = (alpha * 0.25f).toInt().coerceIn(0, 255)
                this.strokeCap = Paint.Cap.ROUND
                this.strokeJoin = Paint.Join.ROUND
            }
            for (branch in bolt.branches) {
                val bPath = android.graphics.Path()
                for ((bi, pt) in branch.withIndex()) {
                    if (bi == 0) bPath.moveTo(pt.first, pt.second)
                    else bPath.lineTo(pt.first, pt.second)
                }
                canvas.drawPath(bPath, branchAura)
                canvas.drawPath(bPath, branchGlow)
            }
        }
    }

    private fun drawClassicStyle(canvas: Canvas) {
        // ── 1. Coloured segment shading (revealed on active) ──
        if (isActive) drawClassicSegments(canvas)

        // ── 2. Metallic bezel background ring ──
        val bezelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#505050")
            style = Paint.Style.STROKE
            strokeWidth = 8f
            this.alpha = (255 * opacity).toInt()
        }
        canvas.drawCircle(centerX, centerY, wheelRadius * sizeMultiplier, bezelPaint)

        // ── 3. Dead zone ball (follows the thumb, always visible) ──
        var joyOffsetX = 0f
        var joyOffsetY = 0f
        if (currentTouchX != 0f || currentTouchY != 0f) {
            val dx = currentTouchX - centerX
            val dy = currentTouchY - centerY
            val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            val maxOff = wheelRadius * 0.20f
            if (dist > 0) {
                val s = minOf(1f, maxOff / dist)
                joyOffsetX = dx * s
                joyOffsetY = dy * s
            }
        }
        drawClassicDeadZone(canvas, joyOffsetX, joyOffsetY)

        // ── 4. Segment indicators (when active) or position numbers ──
        if (isActive) drawSegmentIndicators(canvas) else drawPositionNumbers(canvas)
    }

    private fun drawClassicDeadZone(canvas: Canvas, offsetX: Float, offsetY: Float) {
        val cx = centerX + offsetX
        val cy = centerY + offsetY
        val r = wheelRadius * 0.35f * sizeMultiplier

        // ── Gray base ball (glossy ping-pong ball) ──
        val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#A0A0A0")
            style = Paint.Style.FILL
            alpha = (255 * opacity).toInt()
        }
        canvas.drawCircle(cx, cy, r, basePaint)

        // Subtle dimple rings to suggest glossy ping-pong texture
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#808080")
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            alpha = (140 * opacity).toInt()
        }
        for (i in 1..3) {
            canvas.drawCircle(cx, cy, r * (i / 3f), ringPaint)
        }

        // ── 3D thumb cap: light gray circle with subtle shadow ──
        val ovalR = r * 0.35f

        // Shadow beneath the cap (overlap-based)
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#404040")
            style = Paint.Style.FILL
            alpha = (150 * opacity).toInt()
        }
        canvas.drawCircle(cx, cy + ovalR * 0.3f, ovalR, shadowPaint)

        // Main cap shape
        val fingerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D0D0D0")
            style = Paint.Style.FILL
            alpha = (255 * opacity).toInt()
        }
        canvas.drawCircle(cx, cy, ovalR, fingerPaint)

        // Subtle highlight (glossy reflection)
        val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
            alpha = (200 * opacity).toInt()
        }
        canvas.drawCircle(cx - ovalR * 0.25f, cy - ovalR * 0.25f, ovalR * 0.35f, highlightPaint)

        // Rim shadow for depth
        val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#606060")
            style = Paint.Style.STROKE
            strokeWidth = 1f
            alpha = (200 * opacity).toInt()
        }
        canvas.drawCircle(cx, cy, ovalR, rimPaint)
    }

    /** Draw 8 position marker lines at compass points (N/S/E/W/NE/NW/SE/SW). */
    private fun drawClassicPositionMarkers(canvas: Canvas) {
        val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#606060")
            strokeWidth = 3f
            strokeCap = Paint.Cap.ROUND
        }
        // Each tick is 15 px long, ends at the rim, and lies on its segment's label angle.
        val innerR = wheelRadius - 15f
        val outerR = wheelRadius
        for (pos in 1..8) {
            val angleRad = (getAngleForSegment(pos) * Math.PI / 180.0)
            canvas.drawLine(
                centerX + innerR * Math.cos(angleRad).toFloat(),
                centerY + innerR * Math.sin(angleRad).toFloat(),
                centerX + outerR * Math.cos(angleRad).toFloat(),
                centerY + outerR * Math.sin(angleRad).toFloat(),
                markerPaint
            )
        }
    }

    /** Draw the 8 semi-transparent pie-slice backgrounds. */
    private fun drawClassicSegments(canvas: Canvas) {
        val outerRadius = wheelRadius * 0.95f * sizeMultiplier
        for (i in 0 until 8) {
            // This uses the same wedge angles as drawSegments, but draws full pie slices out to
            // 0.95 of the radius with no center cut-out. The dead-zone ball is drawn on top.
            val startAngle = (i * 45f) - 90f - 22.5f
            segmentBounds.set(
                centerX - outerRadius, centerY - outerRadius,
                centerX + outerRadius, centerY + outerRadius
            )
            val segPaint = segmentPaints[i]
            // These are the same paint objects drawSegments uses. The alpha set here is replaced
            // the next time drawSegments runs.
            segPaint.alpha = (50 * opacity).toInt()  // Slightly brighter for classic
            canvas.drawArc(segmentBounds, startAngle, 45f, true, segPaint)
        }
    }

    private fun drawSegments(canvas: Canvas) {
        val innerRadius = wheelRadius / 2f * sizeMultiplier
        val outerRadius = wheelRadius * 1.5f * sizeMultiplier

        for (i in 0 until 8) {
            val segNum = i + 1
            // Canvas arcs run clockwise from +x. Starting segment 1 at -112.5° gives a 45° wedge
            // centered on -90° (up), which matches getAngleForSegment and updateCurrentSegment.
            val startAngle = (i * 45f) - 90f - 22.5f  // Offset by 22.5 to center segments

            // Draw segment arc
            segmentBounds.set(
                centerX - outerRadius,
                centerY - outerRadius,
                centerX + outerRadius,
                centerY + outerRadius
            )

            val paint = if (segNum == currentSegment) {
                segmentHighlightPaint
            } else {
                segmentPaints[i]
            }

            // This overwrites the alpha from the paint declarations on every draw: 40 × opacity
            // for the wedges, and segmentHighlightPaint's 200 × opacity for the highlighted one.
            paint.alpha = ((if (paint === segmentHighlightPaint) 200 else 40) * opacity).toInt()
            canvas.drawArc(segmentBounds, startAngle, 45f, true, paint)
        }

        // Clear center circle
        innerBounds.set(
            centerX - innerRadius,
            centerY - innerRadius,
            centerX + innerRadius,
            centerY + innerRadius
        )
        // This clears everything drawn so far inside the inner radius, so it must run before any
        // center content. Callers draw the ring, orb or labels after this call.
        canvas.drawArc(innerBounds, 0f, 360f, true, erasePaint)
    }

    private fun drawGlossyOrb(canvas: Canvas, touchOffsetX: Float = 0f, touchOffsetY: Float = 0f) {
        val orbRadius = wheelRadius / 2f * sizeMultiplier  // Consistent scaling like other styles
        val orbX = centerX + touchOffsetX  // Apply touch tracking offset
        val orbY = centerY + touchOffsetY

        // 3D Radial gradient: bright yellow top-left → orange middle → dark red bottom-right
        val gradient = RadialGradient(
            orbX - orbRadius * 0.15f,
            orbY - orbRadius * 0.15f,
            orbRadius,
            intArrayOf(
                Color.parseColor("#FFCC00"),    // Bright yellow (3D highlight)
                Color.parseColor("#FF7700"),    // Orange (middle)
                Color.parseColor("#CC2200")     // Dark red (3D shadow)
            ),
            floatArrayOf(0f, 0.5f, 1f),
            android.graphics.Shader.TileMode.CLAMP
        )

        val orbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = gradient
            alpha = (255 * opacity).toInt()
        }
        canvas.drawCircle(orbX, orbY, orbRadius, orbPaint)

        // Glossy reflection (upper-left quadrant highlight)
        val reflectionRadius = orbRadius * 0.45f
        val reflectionX = orbX - orbRadius * 0.28f
        val reflectionY = orbY - orbRadius * 0.28f

        val reflectionGradient = RadialGradient(
            reflectionX, reflectionY, reflectionRadius,
            intArrayOf(
                Color.WHITE,
                Color.TRANSPARENT
            ),
            floatArrayOf(0f, 1f),
            android.graphics.Shader.TileMode.CLAMP
        )

        val reflectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = reflectionGradient
            alpha = (170 * opacity).toInt()
        }
        canvas.drawCircle(reflectionX, reflectionY, reflectionRadius, reflectionPaint)

        // Draw 4 red stars orbiting the orb
        drawOrbStars(canvas, orbRadius, orbX, orbY)
    }

    private fun drawOrbStars(canvas: Canvas, orbRadius: Float, orbCenterX: Float, orbCenterY: Float) {
        val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = "#FF0033".toColorInt()  // Red star color
            alpha = (255 * opacity).toInt()
        }

        val starSize = orbRadius * 0.15f
        val orbitRadius = orbRadius * 0.45f
        val starAngles = listOf(0f, 90f, 180f, 270f)  // 4 stars at cardinal directions

        for (angle in starAngles) {
            // The stars sit at 0.45 × orbRadius on the four axes (right, down, left, up), each
            // sized 0.15 × orbRadius.
            val angleRad = angle * Math.PI / 180.0f
            val starX = orbCenterX + orbitRadius * kotlin.math.cos(angleRad).toFloat()
            val starY = orbCenterY + orbitRadius * sin(angleRad).toFloat()

            drawStar(canvas, starX, starY, starSize, starPaint)
        }
    }

    private fun drawStar(canvas: Canvas, centerX: Float, centerY: Float, radius: Float, paint: Paint) {
        val points = FloatArray(10)  // x,y for the 5 star points, in drawing order
        for (i in 0 until 5) {
            // Stepping 144° visits the five outer points in pentagram order, every second vertex.
            // Joining them in sequence draws a star with no inner vertices. Under Path's default
            // winding fill, the inner pentagon is filled too.
            val outerAngle = (i * 144 - 90) * Math.PI / 180.0  // -90 to start from top
            points[i * 2] = centerX + (radius * cos(outerAngle)).toFloat()
            points[i * 2 + 1] = centerY + (radius * sin(outerAngle)).toFloat()
        }

        // Draw star using path
        val starPath = Path()
        starPath.moveTo(points[0], points[1])
        for (i in 1 until 5) {
            // For i from 1 to 4, idx stays below 10, so the % 10 never wraps.
            val idx = (i * 2) % 10
            starPath.lineTo(points[idx], points[(idx + 1) % 10])
        }
        starPath.close()

        canvas.drawPath(starPath, paint)
    }

    private fun drawRadarCenterTriangle(canvas: Canvas) {
        // Draw red triangle at center
        val triangleSize = wheelRadius * 0.08f * sizeMultiplier
        val trianglePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = "#FF0000".toColorInt()  // Red triangle
            style = Paint.Style.FILL
            alpha = (220 * opacity).toInt()
        }

        val path = Path().apply {
            // Upward-pointing triangle centered at joystick center
            moveTo(centerX, centerY - triangleSize)
            lineTo(centerX - triangleSize * 0.7f, centerY + triangleSize * 0.5f)
            lineTo(centerX + triangleSize * 0.7f, centerY + triangleSize * 0.5f)
            close()
        }

        canvas.drawPath(path, trianglePaint)
    }

    private fun drawRadarGridLines(canvas: Canvas) {
        val radius = wheelRadius * sizeMultiplier
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = "#00FF00".toColorInt()  // Green grid lines
            strokeWidth = 1.2f
            alpha = (100 * opacity).toInt()
        }

        // Create circular clipping path to keep lines inside the radar circle
        val clipPath = Path().apply {
            addCircle(centerX, centerY, radius, Path.Direction.CW)
        }

        // save and restore bracket the clip, so it does not affect drawing after the grid.
        canvas.save()
        canvas.clipPath(clipPath)

        // Grid lines spaced a quarter radius apart
        val lineLength = radius * 0.95f
        val startX = centerX - lineLength
        val endX = centerX + lineLength
        // spacing is truncated to Int and used as a range step, which must be positive. A radius
        // below 4 px makes it 0, and step throws. Offsets start at −lineLength. With radius 160,
        // lineLength 152 and spacing 40 give −152, −112, …, 128. So 0 is only hit when lineLength
        // is a multiple of spacing.
        val spacing = (radius * 0.25f).toInt()
        val range = -lineLength.toInt()..lineLength.toInt()

        // Draw horizontal lines
        for (offset in range step spacing) {
            if (offset != 0) {  // Skip center horizontal line
                val yPos = centerY + offset
                canvas.drawLine(startX, yPos, endX, yPos, gridPaint)
            }
        }

        // Draw vertical lines
        for (offset in range step spacing) {
            if (offset != 0) {  // Skip center vertical line
                val xPos = centerX + offset
                canvas.drawLine(xPos, centerY - lineLength, xPos, centerY + lineLength, gridPaint)
            }
        }

        // Draw thicker center cross lines (brighter green for crosshair effect)
        val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = "#00FF00".toColorInt()  // Bright green crosshair
            strokeWidth = 1.5f
            alpha = (120 * opacity).toInt()
        }
        canvas.drawLine(startX, centerY, endX, centerY, centerPaint)  // Horizontal center
        canvas.drawLine(centerX, centerY - lineLength, centerX, centerY + lineLength, centerPaint)  // Vertical center

        canvas.restore()
    }

    private fun drawRadarDirectionMarkers(canvas: Canvas) {
        // Draw 4 yellow triangles at cardinal directions
        val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = "#FFFF00".toColorInt()  // Yellow warning
            style = Paint.Style.FILL
            alpha = (200 * opacity).toInt()
        }

        val markerSize = wheelRadius * 0.06f * sizeMultiplier
        val markerRadius = wheelRadius * 0.92f * sizeMultiplier

        // Top marker
        drawDirectionTriangle(
            canvas,
            centerX,
            centerY - markerRadius,
            0f,
            markerSize,
            markerPaint
        )

        // Right marker
        drawDirectionTriangle(
            canvas,
            centerX + markerRadius,
            centerY,
            90f,
            markerSize,
            markerPaint
        )

        // Bottom marker
        drawDirectionTriangle(
            canvas,
            centerX,
            centerY + markerRadius,
            180f,
            markerSize,
            markerPaint
        )

        // Left marker
        drawDirectionTriangle(
            canvas,
            centerX - markerRadius,
            centerY,
            270f,
            markerSize,
            markerPaint
        )
    }

    private fun drawDirectionTriangle(
        canvas: Canvas,
        x: Float,
        y: Float,
        directionDegrees: Float,
        size: Float,
        paint: Paint
    ) {
        val path = Path()
        val rad = directionDegrees * Math.PI / 180.0f

        // Triangle tip points in the direction specified
        val tipX = x + (cos(rad) * size).toFloat()
        val tipY = y + (sin(rad) * size).toFloat()

        // Base vertices are perpendicular to direction
        val baseSize = size * 0.6f
        val perpRad = rad + Math.PI / 2f

        val baseLeftX = x + (cos(perpRad) * baseSize).toFloat()
        val baseLeftY = y + (sin(perpRad) * baseSize).toFloat()

        val baseRightX = x - (cos(perpRad) * baseSize).toFloat()
        val baseRightY = y - (sin(perpRad) * baseSize).toFloat()

        // Draw triangle: tip + two base corners
        path.moveTo(tipX, tipY)
        path.lineTo(baseLeftX, baseLeftY)
        path.lineTo(baseRightX, baseRightY)
        path.close()

        canvas.drawPath(path, paint)
    }

    private fun drawRadarSweepLine(canvas: Canvas) {
        // Continuous 4-second rotation cycle
        val rotationPeriod = 4000L  // 4 seconds per full rotation
        // The angle comes from the wall clock at draw time, one full turn per 4000 ms. At 1000 ms
        // it is 90°, pointing down. drawRadarStyle requests the next frame, so the sweep keeps
        // moving.
        val rotationMs = (System.currentTimeMillis() % rotationPeriod).toFloat()
        val sweepAngle = (rotationMs / rotationPeriod) * 360f

        // Draw the main sweep line
        val sweepPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = "#00FF00".toColorInt()
            alpha = (255 * opacity).toInt()
            strokeWidth = 3f
        }
        val sweepAngleRad = sweepAngle * Math.PI / 180.0f
        val sweepEndX = centerX + wheelRadius * sizeMultiplier * cos(sweepAngleRad).toFloat()
        val sweepEndY = centerY + wheelRadius * sizeMultiplier * sin(sweepAngleRad).toFloat()
        canvas.drawLine(centerX, centerY, sweepEndX, sweepEndY, sweepPaint)

        // Draw fading trail
        val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = "#00FF00".toColorInt()
            strokeWidth = 2f
        }
        for (i in 1..3) {
            val trailAngle = (sweepAngle - i * 10f) % 360f
            val trailAngleRad = trailAngle * Math.PI / 180.0f
            val trailEndX = centerX + wheelRadius * sizeMultiplier * cos(trailAngleRad).toFloat()
            val trailEndY = centerY + wheelRadius * sizeMultiplier * sin(trailAngleRad).toFloat()
            trailPaint.alpha = ((80 - i * 20) * opacity).toInt().coerceAtLeast(10)
            canvas.drawLine(centerX, centerY, trailEndX, trailEndY, trailPaint)
        }
    }

    private fun drawRadarDetectedBlips(canvas: Canvas) {
        // Draw glowing dots at detected signal positions
        val rotationPeriod = 4000L
        val rotationMs = (System.currentTimeMillis() % rotationPeriod).toFloat()
        val sweepAngle = (rotationMs / rotationPeriod) * 360f

        val blipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }

        // Blip angles, one every 45 degrees
        val blipPositions = listOf(
            0f,
            45f,
            90f,
            135f,
            180f,
            225f,
            270f,
            315f
        )

        for (angle in blipPositions) {
            val blipRadius = wheelRadius * 0.5f * sizeMultiplier  // Blips at 50% radius
            val blipRad = angle * Math.PI / 180.0f
            val blipX = centerX + blipRadius * cos(blipRad).toFloat()
            val blipY = centerY + blipRadius * sin(blipRad).toFloat()

            // Calculate distance to sweep line
            val angleDiff = abs(angle - sweepAngle)
            // The difference wraps around 360. A blip at 0° with the sweep at 350° gives min(350,
            // 10) = 10°, so intensity is 1 − 10/25 = 0.6.
            val normalizedAngleDiff = min(angleDiff, 360f - angleDiff)

            // Blip is "active" when sweep line is close to it (within 25 degrees)
            val isActive = normalizedAngleDiff < 25f
            val intensity = if (isActive) 1f - (normalizedAngleDiff / 25f) else 0.25f

            // Draw blip with varying intensity
            blipPaint.color = "#00FF00".toColorInt()  // Green blips
            blipPaint.alpha = (opacity * (60 + 160 * intensity)).toInt()

            // Example with wheelRadius 160 at size 1: intensity 0.6 gives 10.67 + 6.4 × 1.2 ≈
            // 18.3 px. Idle blips at intensity 0.25 are about 13.9 px.
            val blipSize = ((wheelRadius / 15f) + (wheelRadius / 25f) * (intensity * 2)) * sizeMultiplier
            canvas.drawCircle(blipX, blipY, blipSize, blipPaint)

            // Draw glow ring on active blips
            if (isActive && intensity > 0.3f) {
                val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = "#FFFF00".toColorInt()  // Yellow glow for active
                    alpha = (opacity * 120 * intensity).toInt()
                    style = Paint.Style.STROKE
                    strokeWidth = 1.5f
                }
                canvas.drawCircle(blipX, blipY, blipSize * 2.2f, glowPaint)
            }
        }
    }

    private fun drawRadarGlowGradient(canvas: Canvas) {
        // Draw green glow segments, same geometry as drawSegments
        val innerRadius = wheelRadius / 2f * sizeMultiplier
        val outerRadius = wheelRadius * 1.5f * sizeMultiplier

        for (i in 0 until 8) {
            val startAngle = (i * 45f) - 90f - 22.5f

            segmentBounds.set(
                centerX - outerRadius,
                centerY - outerRadius,
                centerX + outerRadius,
                centerY + outerRadius
            )

            val greenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#00FF00".toColorInt()
                alpha = (50 * opacity).toInt()
            }
            canvas.drawArc(segmentBounds, startAngle, 45f, true, greenPaint)
        }

        innerBounds.set(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius)
        // The radar background circle is drawn after this erase, so the cleared center is filled
        // again. Only the wedge parts outside the radar disc stay visible.
        canvas.drawArc(innerBounds, 0f, 360f, true, erasePaint)
    }

    private fun drawSegmentIndicators(canvas: Canvas) {
        // CLASSIC always uses the classic paints. Otherwise the orbStyle flag, not joystickStyle,
        // chooses between the orb and default paints.
        val activePaintToUse = if (joystickStyle == JoystickSizeStore.JoystickStyle.CLASSIC) classicActiveTextPaint
                               else if (orbStyle) orbActiveTextPaint else activeTextPaint
        val inactivePaintToUse = if (joystickStyle == JoystickSizeStore.JoystickStyle.CLASSIC) classicTextPaint
                                   else if (orbStyle) orbTextPaint else textPaint

        // Apply customizable text font size
        inactivePaintToUse.textSize = textFontSize
        activePaintToUse.textSize = textFontSize

        // Apply opacity to text paints
        inactivePaintToUse.alpha = (255 * opacity).toInt()
        activePaintToUse.alpha = (255 * opacity).toInt()

        // Draw labels for each segment position
        for (pos in 1..8) {
            val labelAngle = getAngleForSegment(pos)
            val labelRadius = wheelRadius * 0.75f * sizeMultiplier

            // Calculate label position
            val angleRad = (labelAngle * Math.PI / 180.0)
            val labelX = centerX + labelRadius * cos(angleRad).toFloat()
            val labelY = centerY + labelRadius * sin(angleRad).toFloat()

            // Get the point name for this position
            val point = config.points.getOrNull(pos - 1)
            // A name is used only when it is non-empty. Missing points (config.points shorter than
            // 8) and blank names fall back to the position number.
            val label = point?.name?.takeIf { it.isNotEmpty() } ?: pos.toString()

            // Use active paint if this is the current segment
            val paintToUse = if (pos == currentSegment) activePaintToUse else inactivePaintToUse

            // No background circle - just the text
            canvas.drawText(label, labelX, labelY, paintToUse)
        }

        // Update display text
        if (currentSegment > 0) {
            val point = config.points.getOrNull(currentSegment - 1)
            displayText = point?.name?.takeIf { it.isNotEmpty() } ?: currentSegment.toString()
        }
    }

    private fun drawPositionNumbers(canvas: Canvas) {
        val inactivePaintToUse = if (joystickStyle == JoystickSizeStore.JoystickStyle.CLASSIC) classicTextPaint
                                   else if (orbStyle) orbTextPaint else textPaint

        // Apply customizable text font size
        inactivePaintToUse.textSize = textFontSize
        inactivePaintToUse.alpha = (255 * opacity).toInt()

        // Draw position numbers (or point names if configured) when joystick is not active
        for (pos in 1..8) {
            val labelAngle = getAngleForSegment(pos)
            val labelRadius = wheelRadius * 0.75f * sizeMultiplier

            // Calculate label position
            val angleRad = (labelAngle * Math.PI / 180.0)
            val labelX = centerX + labelRadius * cos(angleRad).toFloat()
            val labelY = centerY + labelRadius * sin(angleRad).toFloat()

            // Get the point name for this position, or use position number if empty
            val point = config.points.getOrNull(pos - 1)
            val label = point?.name?.takeIf { it.isNotEmpty() } ?: pos.toString()

            // Draw the label
            canvas.drawText(label, labelX, labelY, inactivePaintToUse)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When disabled, the view returns false so touches reach views beneath it. onDraw also
        // draws nothing in this state.
        if (!config.enabled) return false

        val touchX = event.x
        val touchY = event.y

        // event.action is compared unmasked. Secondary-pointer events carry a pointer index, so
        // they fall through to else and return false.
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A press is accepted anywhere in the full disc of radius 1.5 × wheelRadius ×
                // sizeMultiplier, including the inner dead zone. Selection only happens in the
                // ring between 0.5× and 1.5×.
                if (isWithinJoystickArea(touchX, touchY)) {
                    // Stop any ongoing momentum animation
                    momentumRunnable?.let { momentumHandler?.removeCallbacks(it) }
                    momentumOffsetX = 0f
                    momentumOffsetY = 0f
                    rotationAngle = 0f
                    isActive = true  // Expand immediately on touch
                    consumingTouch = true
                    swipeStartX = touchX
                    swipeStartY = touchY
                    currentTouchX = touchX
                    currentTouchY = touchY
                    isSwiping = false
                    hasFiredThisSwipe = false
                    lastSegmentForSwipe = 0

                    updateCurrentSegment(touchX, touchY)
                    invalidate()
                    true
                } else {
                    consumingTouch = false
                    false
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (!consumingTouch) return false

                // Track current touch position for the thumb offset
                currentTouchX = touchX
                currentTouchY = touchY

                // Track velocity for momentum
                val currentTime = System.currentTimeMillis()
                // A lastTouchTime of 0 means there is no earlier sample. It is reset on release,
                // so the first move of a gesture never measures velocity against the previous
                // gesture. Velocity is in px per second. Two events in the same millisecond give
                // dt 0 and keep the old velocity.
                if (lastTouchTime > 0) {
                    val dt = (currentTime - lastTouchTime) / 1000f
                    if (dt > 0) {
                        velocityX = (touchX - lastTouchX) / dt
                        velocityY = (touchY - lastTouchY) / dt
                    }
                }
                lastTouchX = touchX
                lastTouchY = touchY
                lastTouchTime = currentTime

                // Detect swipe (movement >= 5px tap slop)
                if (!isSwiping) {
                    val swipeDistX = touchX - swipeStartX
                    val swipeDistY = touchY - swipeStartY
                    // 25 is the square of the 5 px slop. It is compared against the squared
                    // distance, so no square root is needed.
                    if (swipeDistX * swipeDistX + swipeDistY * swipeDistY >= 25f) {
                        isSwiping = true
                    }
                }

                // Only process touches within the wheel range
                if (isWithinWheelRange(touchX, touchY)) {
                    updateCurrentSegment(touchX, touchY)
                    // Expand joystick when swipe enters wheel range (relative positioning)
                    if (isSwiping && currentSegment > 0 && !isActive) {
                        isActive = true
                    }

                    // Fire once per swipe, on the first newly entered segment
                    // whose bound point has a command.
                    if (isSwiping && !hasFiredThisSwipe && currentSegment > 0
                        && currentSegment != lastSegmentForSwipe) {
                        // lastSegmentForSwipe advances even when the point has no command. A
                        // segment with no command is therefore tried once, and the swipe can still
                        // fire on the next different segment it enters. Re-entering the same
                        // segment does not retry.
                        lastSegmentForSwipe = currentSegment
                        val point = config.points.getOrNull(currentSegment - 1)
                        if (point != null && point.command.isNotEmpty()) {
                            onJoystickExecute?.invoke(point.command)
                            hasFiredThisSwipe = true
                        }
                    }
                } else if (!isSwiping) {
                    // Deselect whenever finger is outside wheel range and not actively swiping
                    currentSegment = 0
                    displayText = ""
                }

                invalidate()
                true
            }

            // ACTION_CANCEL shares this branch for the reset, but only ACTION_UP runs the tapped
            // segment's command. A tap's segment comes from ACTION_DOWN. A press in the inner dead
            // zone leaves it at 0 and fires nothing.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (consumingTouch) {
                    // Tap (no swipe): execute current segment
                    // Swipe: MOVE handling already fired it — don't double-fire
                    if (!isSwiping && event.action == MotionEvent.ACTION_UP && currentSegment in 1..8) {
                        val point = config.points.getOrNull(currentSegment - 1)
                        if (point != null && point.command.isNotEmpty()) {
                            onJoystickExecute?.invoke(point.command)
                        }
                    }
                    currentSegment = 0
                    displayText = ""
                    currentTouchX = 0f
                    currentTouchY = 0f
                    isActive = false  // Hide immediately on touch release

                    // Reset physics
                    momentumOffsetX = 0f
                    momentumOffsetY = 0f
                    rotationAngle = 0f
                    lightningBolts = emptyList()
                    momentumRunnable?.let { momentumHandler?.removeCallbacks(it) }

                    lastTouchTime = 0L
                    invalidate()
                    consumingTouch = false
                    true
                } else false
            }

            else -> false
        }
    }

    private fun startMomentumAnimation() {
        if (momentumHandler == null) {
            // The Handler is created lazily on the main looper, so runs and invalidate happen on
            // the UI thread. An existing Handler has its pending runnable removed first, so two
            // loops never run at once.
            momentumHandler = android.os.Handler(context.mainLooper)
        } else {
            momentumRunnable?.let { momentumHandler?.removeCallbacks(it) }
        }

        isActive = true  // Start animation - expand the joystick
        val startTime = System.currentTimeMillis()
        val animationDuration = 2000L  // 2 seconds of decay
        val maxOffset = wheelRadius * 0.2f

        momentumRunnable = object : Runnable {
            override fun run() {
                val elapsed = System.currentTimeMillis() - startTime
                val progress = elapsed.toFloat() / animationDuration

                // Returning without reposting ends the loop.
                if (progress >= 1f) {
                    // Animation complete
                    momentumOffsetX = 0f
                    momentumOffsetY = 0f
                    rotationAngle = 0f
                    isActive = false  // Stop animation - shrink revealed segments
                    return
                }

                // Quadratic ease-out: strong at start, decaying to zero
                val eased = (1f - progress).let { it * it }

                // Update momentum offset
                val vel = Math.hypot(velocityX.toDouble(), velocityY.toDouble()).toFloat()
                if (vel > 0) {
                    // The offset is velocity / 100 × eased × 2, where 2 is the 2000 ms duration in
                    // seconds. At progress 0, 1000 px/s gives 20 px. With wheelRadius 160 the
                    // clamp below caps it at 32 px.
                    momentumOffsetX = (velocityX / 100f) * eased * animationDuration / 1000f
                    momentumOffsetY = (velocityY / 100f) * eased * animationDuration / 1000f

                    // Clamp to max range
                    val mag = Math.hypot(momentumOffsetX.toDouble(), momentumOffsetY.toDouble()).toFloat()
                    if (mag > maxOffset) {
                        momentumOffsetX = (momentumOffsetX / mag) * maxOffset
                        momentumOffsetY = (momentumOffsetY / mag) * maxOffset
                    }
                }

                // Update rotation
                if (abs(angularVelocity) > 0.1f) {
                    // The factor 0.016 assumes one 16 ms tick per run.
                    rotationAngle += angularVelocity * eased * 0.016f  // ~60fps
                }

                invalidate()
                momentumHandler?.postDelayed(this, 16)  // 60fps animation
            }
        }
        // momentumRunnable was assigned just above, so !! cannot fail here.
        momentumHandler?.post(momentumRunnable!!)
    }

    private fun updateCurrentSegment(x: Float, y: Float) {
        val dx = x - centerX
        val dy = y - centerY
        val distance = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()

        // Only select if within the pie wheel ring (between inner and outer edges)
        val innerRadius = wheelRadius / 2f * sizeMultiplier
        val outerRadius = wheelRadius * 1.5f * sizeMultiplier

        // A distance exactly on the inner or outer edge counts as inside. This matches the >= and
        // <= in isWithinWheelRange.
        if (distance < innerRadius || distance > outerRadius) {
            currentSegment = 0  // No segment outside the ring
            return
        }

        // Angle of the touch, measured from the positive x axis
        var angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()

        // Rotate 0° to point north (12 o'clock), then offset by 22.5 so
        // segment boundaries fall exactly on the 8 rendered wedge edges.
        // Each segment occupies a clean 45° zone centered on its label position.
        angle = (angle + 90f) % 360f
        if (angle < 0f) angle += 360f

        // Adding 22.5 shifts each 45° zone so it is centered on its label, and % 8 folds the last
        // half-zone back into segment 1. Straight up gives 0 → floor(0.5) = 0 → segment 1. Due
        // east gives 90 → floor(2.5) = 2 → segment 3. An angle of 350 gives floor(8.27) = 8 → 0 →
        // segment 1.
        val segmentIndex = floor((angle + 22.5f) / 45f).toInt() % 8
        currentSegment = segmentIndex + 1  // 1-8
    }

    private fun isWithinWheelRange(x: Float, y: Float): Boolean {
        val dx = x - centerX
        val dy = y - centerY
        val distance = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()

        // Only accept touches within the pie wheel ring (doughnut shape)
        // Between inner circle (wheelRadius/2) and outer circle (wheelRadius * 1.5)
        val innerRadius = wheelRadius / 2f * sizeMultiplier
        val outerRadius = wheelRadius * 1.5f * sizeMultiplier

        return distance >= innerRadius && distance <= outerRadius
    }

    private fun isWithinJoystickArea(x: Float, y: Float): Boolean {
        // Only accept touches that START within the active wheel range
        val wheelForTouches = wheelRadius * 1.5f * sizeMultiplier

        val dx = x - centerX
        val dy = y - centerY
        val distance = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()

        return distance <= wheelForTouches
    }

    private fun getAngleForSegment(segment: Int): Float {
        // Position calculation: 1=N(270°), 2=NE(315°), 3=E(0°), 4=SE(45°),
        //                        5=S(90°), 6=SW(135°), 7=W(180°), 8=NW(225°)
        return (segment - 1) * 45f - 90f
    }

    /**
     * The whole config is replaced. Touch handling and labels read it live, so new points apply
     * from the next event or frame.
     */
    fun setConfig(newConfig: JoystickConfig) {
        _config = newConfig
        invalidate()
    }
}
