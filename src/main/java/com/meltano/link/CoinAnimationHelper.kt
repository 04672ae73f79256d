/*
 * Overlays short-lived coin animations on an Activity by adding views straight to its window's
 * decor view. A signed amount is routed by size to one of four effects: a falling red label, a
 * rising label, a larger label with a particle burst, or a dimmed full-screen card with confetti.
 * A list of bonuses gets its own staggered overlay. Every top-level view is later removed, either
 * by a delayed post on the shared main-thread handler or by a fade's end action, so no view
 * outlives its effect. All sizes pass through dp, and positions come from anchorLocation as
 * margins.
 */
package com.meltano.link

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Shows floating "+N 🪙" coin animations that rise & fade.
 * Works on top of any Activity by adding a temporary overlay view.
 */
object CoinAnimationHelper {

    /**
     * Bound to the main looper and shared by every method, both to move view work onto the UI
     * thread and to schedule removals; because the object is a singleton, pending callbacks keep
     * their views alive until they run.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Animate a coin pop-up near [anchor] inside [activity].
     * If anchor is null, falls back to top-center of the screen.
     */
    fun show(activity: Activity, anchor: View?, amount: Int) {
        // The finishing/destroyed check runs only at call time; the posted block below does not
        // repeat it.
        if (activity.isFinishing || activity.isDestroyed) return
        // Posting lets callers use this from any thread. Routing example: 150 gives the
        // celebration card, 20 the medium pop-up, 5 the small one, -7 the spend animation labelled
        // "-7", and 0 shows nothing.
        main.post {
            if (amount >= 100) {
                showLargeCelebration(activity, amount)
            } else if (amount >= 20) {
                showMediumPopUp(activity, anchor, amount)
            } else if (amount > 0) {
                showSmallPopUp(activity, anchor, amount)
            } else if (amount < 0) {
                showSpendAnimation(activity, anchor, -amount)
            }
        }
    }

    private fun showSpendAnimation(activity: Activity, anchorView: View?, amount: Int) {
        val root = activity.window.decorView as ViewGroup
        val ctx = activity
        // Starts invisible so the label does not flash at full opacity before the alpha animator's
        // first frame.
        val tv = floatLabel(ctx, "-${amount} 🪙", 13f, Color.parseColor("#FF4444")).apply { alpha = 0f }
        val (x, y) = anchorLocation(anchorView, root)
        val lp = FrameLayout.LayoutParams(dp(ctx, 100), dp(ctx, 32)).apply {
            // The box's left edge sits 20dp left of the anchor point and its top 40dp above it; at
            // density 2 with an anchor at (500, 800), the margins are 460 and 720.
            leftMargin = x - dp(ctx, 20); topMargin = y - dp(ctx, 40)
        }
        tv.layoutParams = lp
        root.addView(tv)

        val anim = AnimatorSet().apply {
            // The alpha keyframes 0, 1, 0 are spread evenly, so the label fades in over 450ms and
            // out over 450ms, while it drops 50dp with acceleration.
            playTogether(
                ObjectAnimator.ofFloat(tv, View.ALPHA, 0f, 1f, 0f).setDuration(900),
                ObjectAnimator.ofFloat(tv, View.TRANSLATION_Y, 0f, dp(ctx, 50).toFloat()).apply {
                    duration = 900; interpolator = AccelerateInterpolator()
                }
            )
        }
        anim.start()
        // Removal is timed separately from the animator, 100ms after its 900ms run, so the view
        // goes even if the animation is cut short.
        main.postDelayed({ root.removeView(tv) }, 1000)
    }

    /**
     * Same geometry and timing as the spend label, but in the accent colour, and the label rises
     * with deceleration instead of falling.
     */
    private fun showSmallPopUp(activity: Activity, anchorView: View?, amount: Int) {
        val root = activity.window.decorView as ViewGroup
        val ctx = activity
        val tv = floatLabel(ctx, "+${amount} 🪙", 13f, AvanTheme.accent).apply { alpha = 0f }

        val (x, y) = anchorLocation(anchorView, root)
        val lp = FrameLayout.LayoutParams(dp(ctx, 100), dp(ctx, 32)).apply {
            leftMargin = x - dp(ctx, 20); topMargin = y - dp(ctx, 40)
        }
        tv.layoutParams = lp
        root.addView(tv)

        val anim = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(tv, View.ALPHA, 0f, 1f, 0f).setDuration(900),
                ObjectAnimator.ofFloat(tv, View.TRANSLATION_Y, 0f, -dp(ctx, 50).toFloat()).apply {
                    duration = 900; interpolator = DecelerateInterpolator()
                }
            )
        }
        anim.start()
        main.postDelayed({ root.removeView(tv) }, 1000)
    }

    private fun showMediumPopUp(activity: Activity, anchorView: View?, amount: Int) {
        val root = activity.window.decorView as ViewGroup
        val ctx = activity
        val tv = floatLabel(ctx, "+${amount} 🪙", 18f, AvanTheme.accent).apply { alpha = 0f }

        val (x, y) = anchorLocation(anchorView, root)
        // A wider, taller box than the small pop-up, shifted 35dp left and 50dp up to fit the 18sp
        // text.
        val lp = FrameLayout.LayoutParams(dp(ctx, 130), dp(ctx, 40)).apply {
            leftMargin = x - dp(ctx, 35); topMargin = y - dp(ctx, 50)
        }
        tv.layoutParams = lp
        root.addView(tv)

        val anim = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(tv, View.ALPHA, 0f, 1f, 1f, 0f).setDuration(1200),
                ObjectAnimator.ofFloat(tv, View.TRANSLATION_Y, 0f, -dp(ctx, 70).toFloat()).apply {
                    duration = 1200; interpolator = DecelerateInterpolator()
                },
                ObjectAnimator.ofFloat(tv, View.SCALE_X, 0.7f, 1.1f, 1f).setDuration(400),
                ObjectAnimator.ofFloat(tv, View.SCALE_Y, 0.7f, 1.1f, 1f).setDuration(400)
            )
        }
        anim.start()

        // The particles burst from the anchor point itself, not from the label's offset box.
        for (i in 0 until 5) spawnParticle(activity, root, x, y)

        // Removed 100ms after the 1200ms animation ends.
        main.postDelayed({ root.removeView(tv) }, 1300)
    }

    /**
     * A 6dp accent-coloured dot flies outward from (cx, cy) and fades; the margins subtract half
     * the size so the dot is centred on that point.
     */
    private fun spawnParticle(activity: Activity, root: ViewGroup, cx: Int, cy: Int) {
        val ctx = activity
        val size = dp(ctx, 6)
        val particle = View(ctx).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(AvanTheme.accent)
            }
            alpha = 0.9f
        }
        val lp = FrameLayout.LayoutParams(size, size).apply {
            leftMargin = cx - size / 2; topMargin = cy - size / 2
        }
        particle.layoutParams = lp
        root.addView(particle)

        // A random direction in [0, 2π) and a distance of 30 to 59dp; for example, angle π/2 at
        // 40dp gives dx ≈ 0 and dy = +40dp, which is straight down because screen y grows
        // downward.
        val angle = Random.nextDouble(0.0, 2 * Math.PI).toFloat()
        val radius = dp(ctx, Random.nextInt(30, 60)).toFloat()
        val dx = (cos(angle.toDouble()) * radius).toFloat()
        val dy = (sin(angle.toDouble()) * radius).toFloat()

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(particle, View.TRANSLATION_X, 0f, dx).setDuration(600).apply {
                    interpolator = DecelerateInterpolator()
                },
                ObjectAnimator.ofFloat(particle, View.TRANSLATION_Y, 0f, dy).setDuration(600).apply {
                    interpolator = DecelerateInterpolator()
                },
                ObjectAnimator.ofFloat(particle, View.ALPHA, 0.9f, 0f).setDuration(600).apply {
                    interpolator = AccelerateInterpolator()
                }
            )
            start()
        }
        // Removed at 650ms, just after the 600ms animators finish.
        main.postDelayed({ root.removeView(particle) }, 650)
    }

    private fun showLargeCelebration(activity: Activity, amount: Int) {
        val root = activity.window.decorView as ViewGroup
        val ctx = activity

        val overlay = View(ctx).apply {
            // 160/255 black dims the screen; being clickable, the overlay takes every touch, so
            // views underneath get none while the card is up.
            setBackgroundColor(Color.argb(160, 0, 0, 0))
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            isClickable = true
        }

        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 28), dp(ctx, 32), dp(ctx, 28), dp(ctx, 32))
            background = GradientDrawable().apply {
                setColor(AvanTheme.card)
                cornerRadius = dp(ctx, 20).toFloat()
            }
            // The elevation keeps the card drawn above the overlay and the confetti, which have no
            // elevation.
            elevation = dp(ctx, 12).toFloat()
            // The card is 300dp wide and centred.
            layoutParams = FrameLayout.LayoutParams(dp(ctx, 300), WRAP_CONTENT, Gravity.CENTER)
        }

        val emoji = TextView(ctx).apply {
            text = "🎉"
            textSize = 48f
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                bottomMargin = dp(ctx, 8)
            }
        }
        container.addView(emoji)

        val coinText = TextView(ctx).apply {
            text = "+$amount coins"
            textSize = 28f
            setTextColor(AvanTheme.accent)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                bottomMargin = dp(ctx, 6)
            }
        }
        container.addView(coinText)

        val subText = TextView(ctx).apply {
            text = "Added to your balance"
            textSize = 14f
            setTextColor(AvanTheme.inkSoft)
            gravity = Gravity.CENTER
        }
        container.addView(subText)

        val confettiColors = listOf(
            AvanTheme.accent,
            Color.parseColor("#22C55E"),
            Color.parseColor("#F59E0B"),
            Color.parseColor("#3B82F6")
        )
        // The confetti is added to the root before the overlay, so it draws beneath the dimming
        // layer.
        for (i in 0 until 20) {
            spawnConfetti(activity, root, confettiColors)
        }

        // A tap dismisses the card early, but the 3000ms timer below is not cancelled, so
        // dismissLargeCelebration can run twice.
        overlay.setOnClickListener {
            dismissLargeCelebration(overlay, root, container)
        }

        root.addView(overlay)
        root.addView(container)

        // The card starts at 60% scale and fully transparent, then grows and fades in over 350ms;
        // the factor 2 eases out more sharply than the default.
        container.scaleX = 0.6f
        container.scaleY = 0.6f
        container.alpha = 0f
        container.animate()
            .scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(350)
            .setInterpolator(DecelerateInterpolator(2f))
            .start()

        main.postDelayed({ dismissLargeCelebration(overlay, root, container) }, 3000)
    }

    private fun dismissLargeCelebration(overlay: View, root: ViewGroup, container: LinearLayout) {
        // Only the overlay fades; the card stays opaque for 200ms and is then removed in the same
        // end action.
        overlay.animate().alpha(0f).setDuration(200).withEndAction {
            root.removeView(overlay)
            root.removeView(container)
        }.start()
    }

    /**
     * Each piece falls from just above the top edge to past the bottom edge, spinning, and fades
     * during the second half of its fall.
     */
    private fun spawnConfetti(activity: Activity, root: ViewGroup, colors: List<Int>) {
        val ctx = activity
        // The upper bound of nextInt is exclusive, so pieces are 6 to 11dp square.
        val size = dp(ctx, Random.nextInt(6, 12))
        val screenW = activity.window.decorView.width
        val screenH = activity.window.decorView.height
        // Before the first layout the width is 0; the pieces then start at the left edge.
        val startX = Random.nextInt(0, screenW.coerceAtLeast(1))
        val piece = View(ctx).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(colors.random())
                cornerRadius = dp(ctx, 2).toFloat()
            }
        }
        val lp = FrameLayout.LayoutParams(size, size).apply {
            // A negative top margin equal to the size places the piece just off-screen above the
            // top.
            leftMargin = startX; topMargin = -size
        }
        piece.layoutParams = lp
        root.addView(piece)

        // Each piece gets a random fall time of 1000 to 1999ms and a random start delay of 0 to
        // 799ms, so the pieces do not fall together.
        val duration = Random.nextLong(1000, 2000)
        val delay = Random.nextLong(0, 800)
        AnimatorSet().apply {
            // The set's delay applies to all three animators; the alpha animator's own delay of
            // duration/2 is added on top. With a duration of 1600, the piece fades from 800ms to
            // 1600ms after the set starts.
            startDelay = delay
            playTogether(
                ObjectAnimator.ofFloat(piece, View.TRANSLATION_Y, 0f, (screenH + size).toFloat())
                    .setDuration(duration).apply { interpolator = AccelerateInterpolator(0.5f) },
                ObjectAnimator.ofFloat(piece, View.ROTATION, 0f, Random.nextFloat() * 720 - 360)
                    .setDuration(duration),
                ObjectAnimator.ofFloat(piece, View.ALPHA, 1f, 0f)
                    .setDuration(duration / 2).apply { startDelay = duration / 2 }
            )
            start()
        }
        // Removal waits for the set delay plus the fall, plus 100ms; a delay of 300 and a duration
        // of 1600 remove the piece at 2000ms.
        main.postDelayed({ root.removeView(piece) }, delay + duration + 100)
    }

    fun showBonusCelebration(activity: Activity, bonuses: List<Pair<Int, String>>) {
        if (activity.isFinishing || activity.isDestroyed) return
        // An empty list returns before anything is posted, so no empty overlay appears.
        if (bonuses.isEmpty()) return
        main.post {
            val root = activity.window.decorView as ViewGroup
            val ctx = activity

            val overlay = FrameLayout(ctx).apply {
                setBackgroundColor(Color.argb(150, 0, 0, 0))
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                isClickable = true
            }

            // Any exception from building or loading the Lottie view is swallowed, so the text
            // lines still appear without the animation; a repeat count of 0 plays it once.
            try {
                val lottieView = LottieAnimationView(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    setAnimation("celebration.lottie")
                    repeatCount = 0
                    playAnimation()
                }
                overlay.addView(lottieView)
            } catch (_: Exception) {}

            val linesContainer = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)
            }

            // Colour and text size use the same 100 and 20 thresholds as show; 50 gives orange at
            // 30sp, while 5, or any amount below 20 including a negative one, gives green at 22sp.
            bonuses.forEachIndexed { index, (amount, note) ->
                val amountColor = when {
                    amount >= 100 -> Color.parseColor("#FFD700")
                    amount >= 20 -> Color.parseColor("#FF8C00")
                    else -> Color.parseColor("#4CAF50")
                }
                val textSize = when {
                    amount >= 100 -> 40f
                    amount >= 20 -> 30f
                    else -> 22f
                }

                val amountTv = TextView(ctx).apply {
                    text = "+$amount coins"
                    this.textSize = textSize
                    setTextColor(amountColor)
                    setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    alpha = 0f
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        // Each bonus after the first gets a 16dp gap above its amount, separating
                        // it from the previous pair.
                        topMargin = if (index > 0) dp(ctx, 16) else 0
                        bottomMargin = dp(ctx, 2)
                    }
                }

                val noteTv = TextView(ctx).apply {
                    text = humanReadableNote(note)
                    this.textSize = 15f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    alpha = 0f
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                }

                linesContainer.addView(amountTv)
                linesContainer.addView(noteTv)

                // Each pair starts 180ms after the one before, so the third bonus begins at 360ms.
                // Both lines are pushed 30dp down and then slide back up, the note trailing its
                // amount by 100ms.
                main.postDelayed({
                    val slideY = dp(activity, 30).toFloat()
                    amountTv.translationY = slideY
                    noteTv.translationY = slideY
                    AnimatorSet().apply {
                        playTogether(
                            ObjectAnimator.ofFloat(amountTv, View.ALPHA, 0f, 1f).setDuration(400),
                            ObjectAnimator.ofFloat(amountTv, View.TRANSLATION_Y, slideY, 0f).apply {
                                duration = 400; interpolator = DecelerateInterpolator()
                            },
                            ObjectAnimator.ofFloat(amountTv, View.SCALE_X, 0.7f, 1f)
                                .setDuration(400).apply { interpolator = DecelerateInterpolator() },
                            ObjectAnimator.ofFloat(amountTv, View.SCALE_Y, 0.7f, 1f)
                                .setDuration(400).apply { interpolator = DecelerateInterpolator() },
                            ObjectAnimator.ofFloat(noteTv, View.ALPHA, 0f, 1f)
                                .setDuration(400).apply { startDelay = 100 },
                            ObjectAnimator.ofFloat(noteTv, View.TRANSLATION_Y, slideY, 0f).apply {
                                duration = 400; startDelay = 100; interpolator = DecelerateInterpolator()
                            }
                        )
                        start()
                    }
                }, index * 180L)
            }

            overlay.addView(linesContainer)

            overlay.setOnClickListener { dismissBonus(overlay, root) }
            root.addView(overlay)

            // The dismissal is fixed at 3500ms whatever the list length, so a pair with index 20
            // or higher (3600ms or later) starts after the fade has begun. A tap also dismisses,
            // and this timer is not cancelled.
            main.postDelayed({
                if (!activity.isFinishing) dismissBonus(overlay, root)
            }, 3500)
        }
    }

    private fun dismissBonus(overlay: FrameLayout, root: ViewGroup) {
        // Fades the overlay, and with it its Lottie view and text lines, over 250ms, then removes
        // it from the root.
        overlay.animate().alpha(0f).setDuration(250).withEndAction {
            root.removeView(overlay)
        }.start()
    }

    /**
     * Known note keys map to display text; for a milestone the text after the last colon is used,
     * so "streak:milestone:30" becomes "30-Day Streak 🏆". Any other note is shown unchanged.
     */
    private fun humanReadableNote(note: String): String = when {
        note == "welcome_bonus" -> "Welcome Bonus 🎉"
        note == "streak:daily" -> "Daily Streak 🔥"
        note.startsWith("streak:milestone:") -> {
            val days = note.substringAfterLast(":")
            "${days}-Day Streak 🏆"
        }
        else -> note
    }

    private fun floatLabel(ctx: Context, text: String, size: Float, color: Int) = TextView(ctx).apply {
        this.text = text
        // The textSize setter takes sp, so labels follow the user's font scale.
        textSize = size
        setTextColor(color)
        setTypeface(null, Typeface.BOLD)
        gravity = Gravity.CENTER
    }

    /**
     * Returns the anchor's centre in window coordinates, which callers use directly as margins in
     * the decor view.
     */
    private fun anchorLocation(anchor: View?, root: ViewGroup): Pair<Int, Int> {
        if (anchor == null) {
            // With no anchor, the point is centred horizontally and one sixth of the way down; a
            // 1080×2400 root gives (540, 400), and a root not yet laid out gives (0, 0).
            return Pair(root.width / 2, root.height / 6)
        }
        val loc = IntArray(2)
        anchor.getLocationInWindow(loc)
        val cx = loc[0] + anchor.width / 2
        val cy = loc[1] + anchor.height / 2
        return Pair(cx, cy)
    }

    /**
     * toInt truncates, so at density 2.625, 6dp is 15.75 and becomes 15px.
     */
    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
}
