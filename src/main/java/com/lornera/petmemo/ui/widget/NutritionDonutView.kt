/*
 * Draws a ring chart of three food shares, with the daily energy number and a unit label centered
 * inside. setNutritionData normalizes the shares into ratios, stores the palette mode, and
 * invalidates the view. onDraw reads those fields to draw a full background track, then one arc
 * per visible share clockwise from the top, then the two text lines. The view always measures as a
 * square, and its stroke width and text sizes scale with the side length within fixed dp or sp
 * bounds. One palette uses fixed ARGB constants and the other uses color resources, chosen by
 * onDarkHero.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.lornera.petmemo.R

import kotlin.math.min

/**
 * 饮食比例环形图：按干粮/湿粮/零食占比绘制，中心展示每日热量。
 */
class NutritionDonutView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * These defaults are shown until setNutritionData is first called. They already sum to 1, like
     * the normalized ratios.
     */
    private var dryRatio = 0.68f
    private var wetRatio = 0.24f
    private var treatRatio = 0.08f
    private var centerKcal = 260
    private var centerUnit = "kcal/日"
    private var onDarkHero = true

    /**
     * This rectangle is reused on every draw instead of being allocated inside onDraw.
     */
    private val arcRect = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }

    /** @param onDarkHero true=深色背景(白字)，false=浅色背景 */
    fun setNutritionData(
        merKcal: Int,
        dryShare: Float,
        wetShare: Float,
        treatShare: Float,
        onDarkHero: Boolean = true,
        unitLabel: String = "kcal/日"
    ) {
        // Negative shares are clamped to zero before summing. For example, (3, 1, -2) gives a
        // total of 4 and ratios of 0.75, 0.25 and 0.
        val total = (dryShare.coerceAtLeast(0f) + wetShare.coerceAtLeast(0f) + treatShare.coerceAtLeast(0f))
        // If every share is zero or negative, the ring shows entirely as dry food instead of
        // dividing by a near-zero total.
        if (total <= 0.001f) {
            dryRatio = 1f
            wetRatio = 0f
            treatRatio = 0f
        } else {
            dryRatio = dryShare.coerceAtLeast(0f) / total
            wetRatio = wetShare.coerceAtLeast(0f) / total
            treatRatio = treatShare.coerceAtLeast(0f) / total
        }
        // Negative energy values are shown as 0.
        centerKcal = merKcal.coerceAtLeast(0)
        centerUnit = unitLabel
        this.onDarkHero = onDarkHero
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desired = dp(116).toInt()
        // resolveSize respects EXACTLY and AT_MOST specs and falls back to 116 dp. Taking the
        // smaller side keeps the view square, so the ring stays round.
        val width = View.resolveSize(desired, widthMeasureSpec)
        val height = View.resolveSize(desired, heightMeasureSpec)
        val diameter = min(width, height)
        setMeasuredDimension(diameter, diameter)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width, height).toFloat()
        if (size <= 0f) return
        // The stroke is 14% of the side, clamped to 10–18 dp. For example, a 300 px side at
        // density 2 gives 42 px, which is clamped to 36 px.
        val stroke = (size * 0.14f).coerceIn(dp(10), dp(18))
        // Strokes are centered on the path, so insetting by half the stroke plus 3 dp keeps the
        // arcs inside the view bounds.
        val inset = stroke / 2f + dp(3)
        arcRect.set(inset, inset, size - inset, size - inset)

        trackPaint.strokeWidth = stroke
        trackPaint.color = if (onDarkHero) {
            0x38FFFFFF
        } else {
            ContextCompat.getColor(context, R.color.donut_track)
        }
        canvas.drawArc(arcRect, 0f, 360f, false, trackPaint)
        segmentPaint.strokeWidth = stroke

        data class Seg(val ratio: Float, val color: Int)
        val segments = buildList {
            /**
             * Ratios at or below 0.5% get no arc. Their share is not handed to the other segments,
             * so that part of the track stays visible.
             */
            if (dryRatio > 0.005f) {
                add(
                    Seg(
                        dryRatio,
                        if (onDarkHero) 0xFFFFE5CC.toInt() else ContextCompat.getColor(context, R.color.donut_dry)
                    )
                )
            }
            if (wetRatio > 0.005f) {
                add(
                    Seg(
                        wetRatio,
                        if (onDarkHero) 0xFF9EE3C7.toInt() else ContextCompat.getColor(context, R.color.donut_wet)
                    )
                )
            }
            if (treatRatio > 0.005f) {
                add(
                    Seg(
                        treatRatio,
                        if (onDarkHero) 0xFFFFD07A.toInt() else ContextCompat.getColor(context, R.color.donut_treat)
                    )
                )
            }
        }

        // When more than one segment is shown, each one is followed by a 3.5° gap. With three
        // segments, 10.5° is removed and the remaining 349.5° is split by ratio.
        val gapDegrees = if (segments.size > 1) segments.size * 3.5f else 0f
        val totalSweep = (360f - gapDegrees).coerceAtLeast(1f)
        // Canvas angles increase clockwise from 3 o'clock, so -90° starts the first arc at 12
        // o'clock.
        var startAngle = -90f
        for (seg in segments) {
            // Default ratios 0.68/0.24/0.08 give sweeps of about 237.7°, 83.9° and 28.0°. These
            // plus three gaps add up to 360°. The 2° floor keeps very small segments visible.
            val sweep = (seg.ratio * totalSweep).coerceAtLeast(2f)
            segmentPaint.color = seg.color
            canvas.drawArc(arcRect, startAngle, sweep, false, segmentPaint)
            startAngle += sweep + if (segments.size > 1) 3.5f else 0f
        }

        val cx = width / 2f
        val cy = height / 2f
        // The number's text size is 21% of the side, clamped to 18–28 sp. The label's size is
        // clamped to 10–13 sp.
        valuePaint.textSize = (size * 0.21f).coerceIn(sp(18), sp(28))
        valuePaint.color = if (onDarkHero) {
            ContextCompat.getColor(context, R.color.white)
        } else {
            ContextCompat.getColor(context, R.color.text_primary)
        }
        labelPaint.textSize = (size * 0.105f).coerceIn(sp(10), sp(13))
        labelPaint.color = if (onDarkHero) {
            ContextCompat.getColor(context, R.color.text_on_brand)
        } else {
            ContextCompat.getColor(context, R.color.text_secondary)
        }

        // Subtracting half of ascent plus descent centers the glyphs vertically on cy, and the
        // extra 2 dp lifts the number slightly. The unit label's baseline sits 15 dp below center.
        val valueBaseline = cy - dp(2) - (valuePaint.fontMetrics.ascent + valuePaint.fontMetrics.descent) / 2f
        canvas.drawText(centerKcal.toString(), cx, valueBaseline, valuePaint)
        canvas.drawText(centerUnit, cx, cy + dp(15), labelPaint)
    }

    /**
     * This returns a Float so it can feed coerceIn and the drawing math directly. onMeasure
     * converts it to Int itself.
     */
    private fun dp(value: Int): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    )

    private fun sp(value: Int): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics
    )
}
