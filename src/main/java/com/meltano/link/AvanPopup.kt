/*
 * Shows a small popup menu below an anchor view, with one text row per item, thin dividers between
 * rows and a scale and fade entrance. show() builds the rows first, then wraps them in a
 * PopupWindow and fills in the dismiss reference the rows captured. It then measures the card,
 * places it in screen coordinates beside the anchor and starts the animation. Each row closes the
 * popup before running its own action.
 */
package com.meltano.link

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * Popup menu: a [PopupWindow] with a 240ms scale/alpha entrance animation
 * using `PathInterpolator(0.16, 1, 0.3, 1)`.
 */
object AvanPopup {
    /**
     * Chooses which horizontal edge of the popup lines up with the anchor.
     */
    enum class PopupGravity { BELOW_LEFT, BELOW_RIGHT }

    /**
     * destructive rows are drawn in the accent color instead of ink.
     */
    data class Item(
        val label: String,
        val destructive: Boolean = false,
        val onClick: () -> Unit,
    )

    private val easeOutExp = PathInterpolator(0.16f, 1f, 0.3f, 1f)

    fun show(
        anchor: View,
        items: List<Item>,
        gravity: PopupGravity = PopupGravity.BELOW_RIGHT,
    ) {
        val ctx = anchor.context
        /**
         * Pixels are truncated: 200dp at density 2.75 gives 550px.
         */
        val popupWidth = ctx.dp(200)

        // Rows are built before the window exists, so they dismiss through this reference.
        var dismiss: (() -> Unit)? = null
        val container = buildContainer(ctx, items) { dismiss?.invoke() }
        /**
         * The final true makes the window focusable.
         */
        val popup = PopupWindow(container, popupWidth, LinearLayout.LayoutParams.WRAP_CONTENT, true).apply {
            elevation = ctx.dp(8).toFloat()
            // A transparent window background leaves the rounded card drawable as the only visible
            // shape.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
        }
        /**
         * Rows can only be clicked after showAtLocation below, so this reference is always set by
         * then.
         */
        dismiss = { popup.dismiss() }

        /**
         * Exact width and unbounded height give measuredWidth before any layout pass, which the
         * pivot below needs.
         */
        container.measure(
            View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val location = IntArray(2)
        /**
         * Screen coordinates match the NO_GRAVITY placement in showAtLocation.
         */
        anchor.getLocationOnScreen(location)

        val xOff = when (gravity) {
            PopupGravity.BELOW_RIGHT -> 0
            // This lines up the right edges: with a 400px popup and a 100px anchor, xOff is -300,
            // so the popup ends at the anchor's right edge. BELOW_RIGHT lines up the left edges.
            PopupGravity.BELOW_LEFT -> -(popupWidth - anchor.width)
        }
        /**
         * Places the top 4dp below the anchor's bottom edge.
         */
        val yOff = anchor.height + ctx.dp(4)
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + xOff, location[1] + yOff)

        // Entrance: scale + alpha, growing from the top-right corner.
        container.pivotX = container.measuredWidth.toFloat()
        container.pivotY = 0f
        /**
         * These start values match the animators' first values, so the full-size card is never
         * shown before the first frame.
         */
        container.scaleX = 0.9f
        container.scaleY = 0.9f
        container.alpha = 0f
        val scaleY = ObjectAnimator.ofFloat(container, View.SCALE_Y, 0.9f, 1f).apply {
            duration = 240
            interpolator = easeOutExp
        }
        val scaleX = ObjectAnimator.ofFloat(container, View.SCALE_X, 0.9f, 1f).apply {
            duration = 240
            interpolator = easeOutExp
        }
        /**
         * Fade is 200ms with the default interpolator, so it finishes before the 240ms scale.
         */
        val alpha = ObjectAnimator.ofFloat(container, View.ALPHA, 0f, 1f).apply {
            duration = 200
        }
        val entrance = AnimatorSet().apply { playTogether(scaleX, scaleY, alpha) }
        // A dismiss during the entrance stops it; once it has ended, the popup needs no listener.
        popup.setOnDismissListener { entrance.cancel() }
        entrance.addListener(PopupEntranceListener(popup))
        entrance.start()
    }

    private fun buildContainer(ctx: Context, items: List<Item>, onDismiss: () -> Unit): LinearLayout {
        val card = GradientDrawable().apply {
            setColor(AvanTheme.card)
            cornerRadius = ctx.dp(AvanTheme.radiusMd).toFloat()
            setStroke(1, AvanTheme.ruleStrong)
        }
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = card
            setPadding(ctx.dp(6), ctx.dp(6), ctx.dp(6), ctx.dp(6))
        }
        // Dividers go only between rows; an empty list gives just the padded card.
        items.forEachIndexed { idx, item ->
            if (idx > 0) container.addView(divider(ctx))
            container.addView(buildItem(ctx, item, onDismiss))
        }
        return container
    }

    private fun buildItem(ctx: Context, item: Item, dismiss: () -> Unit): TextView {
        val rowBg = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = ctx.dp(AvanTheme.radiusSm).toFloat()
        }
        return TextView(ctx).apply {
            text = item.label
            textSize = AvanTheme.textBase
            setTextColor(if (item.destructive) AvanTheme.accent else AvanTheme.ink)
            setPadding(ctx.dp(10), ctx.dp(8), ctx.dp(10), ctx.dp(8))
            isClickable = true
            isFocusable = true
            background = rowBg
            setOnClickListener {
                // Dismissing first means the popup is closed before the item's action runs.
                dismiss()
                item.onClick()
            }
            // Press highlight: swap the background color on touch.
            setOnTouchListener { _, ev ->
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> rowBg.setColor(AvanTheme.rule)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> rowBg.setColor(Color.TRANSPARENT)
                }
                // Returning false lets the click listener still receive the event.
                false
            }
        }
    }

    private fun divider(ctx: Context): View = View(ctx).apply {
        setBackgroundColor(AvanTheme.rule)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
    }

    /**
     * Truncates toward zero: 6dp at density 1.5 gives 9px.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
