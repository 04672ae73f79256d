/*
 * Draws a looping loading animation in the theme accent colour. Thirty dots drift and bounce
 * inside the area above the label, lines join each pair of dots closer than 27% of the view width,
 * and a "Link" label near the bottom pulses in opacity. Layout and the dot set are built in init
 * once the view has a non-zero size, and drawing waits for that. A Choreographer callback, posted
 * on attach and removed on detach, advances the clock and the dot positions each frame and
 * invalidates the view so that onDraw repaints.
 */
package com.meltano.link

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

class LoadingAnimationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density get() = resources.displayMetrics.density

    // Terracotta
    private val tc = AvanTheme.accent
    /**
     * The accent is split into channels so each draw can rebuild it with a different alpha.
     */
    private val tr = Color.red(tc)
    private val tg = Color.green(tc)
    private val tb = Color.blue(tc)

    // ── Paints ───────────────────────────────────────────────────────────────
    private val dotPaint   = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint  = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.2f }
    private val glowPaint  = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint  = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT }

    // ── Layout ───────────────────────────────────────────────────────────────
    private var viewW = 0f
    private var viewH = 0f
    private var textLeft = 0f
    private var textBaselineY = 0f
    private var particleCeiling = 0f   // max y particles may reach
    private var ready = false

    // ── Particle web ─────────────────────────────────────────────────────────
    private data class PDot(var x: Float, var y: Float, var vx: Float, var vy: Float)
    private var pDots = listOf<PDot>()

    // ── Timing ───────────────────────────────────────────────────────────────
    private val choreographer = Choreographer.getInstance()
    private var lastFrameNanos = 0L
    private var elapsedMs = 0f

    // ── Size ─────────────────────────────────────────────────────────────────

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size is ignored, leaving ready false so nothing is drawn; each real size change
        // rebuilds the layout and the dots from scratch.
        if (w > 0 && h > 0) init(w.toFloat(), h.toFloat())
    }

    private fun init(w: Float, h: Float) {
        viewW = w; viewH = h

        textPaint.textSize = 44f * density
        textPaint.typeface = ThemeManager.getMonoTypeface(context)
        val textWidth = textPaint.measureText("Link")
        // Centres the measured label horizontally; textPaint is left-aligned, so this is the x
        // where drawing starts.
        textLeft = (w - textWidth) / 2f
        textBaselineY = h - 52f * density
        // The ceiling sits 130dp above the bottom, 78dp above the text baseline, which keeps the
        // dots clear of the label.
        particleCeiling = h - 130f * density

        // The fixed seed gives the same starting layout every time init runs.
        val rng = Random(99L)
        // Velocities are in pixels per second, between -27.5 and 27.5 on each axis.
        pDots = (0 until 30).map {
            PDot(
                rng.nextFloat() * w,
                rng.nextFloat() * particleCeiling,
                (rng.nextFloat() - 0.5f) * 55f,
                (rng.nextFloat() - 0.5f) * 55f
            )
        }
        ready = true
    }

    // ── Animation lifecycle ───────────────────────────────────────────────────

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // The first frame after attach only records its timestamp, since there is no earlier
            // frame to measure from.
            if (lastFrameNanos != 0L) {
                // The step is capped at 32 ms, so a 500 ms stall advances the animation by only 32
                // ms and the dots do not jump.
                val dtMs = ((frameTimeNanos - lastFrameNanos) / 1_000_000f).coerceAtMost(32f)
                elapsedMs += dtMs
                updateParticles(dtMs / 1000f)
            }
            lastFrameNanos = frameTimeNanos
            invalidate()
            // Re-posting only while attached stops the loop once the view leaves the window.
            if (isAttachedToWindow) choreographer.postFrameCallback(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resetting the timestamp keeps the time spent detached from being counted as one step.
        lastFrameNanos = 0L
        choreographer.postFrameCallback(frameCallback)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        choreographer.removeFrameCallback(frameCallback)
    }

    // ── Update ────────────────────────────────────────────────────────────────

    private fun updateParticles(dt: Float) {
        pDots.forEach { p ->
            p.x += p.vx * dt
            p.y += p.vy * dt
            // The velocity sign is set with abs rather than flipped, so a dot that is still
            // outside an edge on the next frame keeps heading back inward.
            if (p.x < 0f)          { p.x = 0f;            p.vx =  abs(p.vx) }
            if (p.x > viewW)       { p.x = viewW;          p.vx = -abs(p.vx) }
            if (p.y < 0f)          { p.y = 0f;             p.vy =  abs(p.vy) }
            if (p.y > particleCeiling){ p.y = particleCeiling; p.vy = -abs(p.vy) }
        }
    }

    // ── Draw ──────────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        if (!ready) return
        val t = elapsedMs / 1000f
        drawParticleWeb(canvas, t)
        drawLinkText(canvas, t)
    }

    private fun drawParticleWeb(canvas: Canvas, t: Float) {
        // On a view 1080 px wide, dots closer than 291.6 px are joined.
        val connectionDistance = viewW * 0.27f
        val dots = pDots

        // Lines between close dots
        for (i in dots.indices) for (j in i + 1 until dots.size) {
            val pi = dots[i]; val pj = dots[j]
            val dist = hypot((pi.x - pj.x).toDouble(), (pi.y - pj.y).toDouble()).toFloat()
            if (dist < connectionDistance) {
                // Alpha falls linearly with distance: 125 for touching dots, 62 at half the
                // threshold, 0 at the threshold.
                val alpha = ((1f - dist / connectionDistance) * 125).toInt()
                linePaint.color = Color.argb(alpha, tr, tg, tb)
                canvas.drawLine(pi.x, pi.y, pj.x, pj.y, linePaint)
            }
        }

        // Dots with subtle pulse
        dots.forEach { p ->
            val pulse = 0.5f + 0.5f * sin(1.3f * t + p.x * 0.015f)
            // The radius ranges from 2.5 to 4.5 px, and because the phase depends on x, dots pulse
            // out of step with one another.
            val r = 2.5f + pulse * 2f
            dotPaint.color = Color.argb(185, tr, tg, tb)
            canvas.drawCircle(p.x, p.y, r, dotPaint)
        }
    }

    private fun drawLinkText(canvas: Canvas, t: Float) {
        // The alpha swings between 80 and 255, with a period of about 3.9 seconds (2π / 1.6).
        val alpha = (80 + 175 * (0.5f + 0.5f * sin(t * 1.6f))).toInt().coerceIn(0, 255)
        textPaint.color = Color.argb(alpha, tr, tg, tb)
        canvas.drawText("Link", textLeft, textBaselineY, textPaint)
    }
}
