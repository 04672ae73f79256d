/*
 * Shows a list of note wrapper JSON objects as one horizontally scrolling strip of chips, each
 * chip showing an emoji, a name, a note count, a tint from its preset_key and an optional badge
 * for new items. The outer adapter has at most one row, a horizontal RecyclerView, and each bind
 * gives that strip a fresh ChipAdapter holding the whole list. ChipAdapter builds each chip's
 * views in code, stores them with the corner radius in the card's tag map, and reads them back
 * from that map when binding. Tapping a chip passes its JSON object to the outer onClick callback.
 */
package com.meltano.link

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * NoteWrapperAdapter
 * ───────────────────
 * Adapter + ViewHolder cho note wrapper strip.
 *
 * ThemeManager integration:
 *  - tintForKey(ctx, key) → color theo preset_key (fallback bgPage)
 *  - colorText / colorSub → label / count text
 *  - monoTypeface / titleTypeface → fonts
 *  - pagePaddingDp / cardRadiusDp → strip padding / chip radius
 */
class NoteWrapperAdapter(
    private val wrappers: List<JSONObject>,
    private val onClick : (JSONObject) -> Unit,
) : RecyclerView.Adapter<NoteWrapperAdapter.VH>() {

    // ── Chip background tint theo preset_key
    private fun tintForKey(ctx: Context, key: String): Int = when (key) {
        "work"     -> ThemeManager.butterSoft(ctx)
        "personal" -> ThemeManager.sageSoft(ctx)
        "ideas"    -> ThemeManager.accentSoft(ctx)
        "learn"    -> ThemeManager.sageSoft(ctx)
        "plan"     -> ThemeManager.stoneSoft(ctx)
        else       -> ThemeManager.bgPage(ctx)
    }

    /**
     * An empty list gives zero rows, so no strip and no bottom margin take up space; any other
     * list gives exactly one row, and that row holds every wrapper however many there are.
     */
    override fun getItemCount() = if (wrappers.isEmpty()) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context
        // Turns dp into whole pixels by truncating, e.g. dp(4) at density 2.5 gives 10 px.
        val dp  = { x: Int -> (x * ctx.resources.displayMetrics.density).toInt() }
        // ▸ pagePaddingDp — horizontal padding ngoài strip
        val hpad = (ThemeManager.pagePaddingDp(ctx) * ctx.resources.displayMetrics.density).toInt()

        // Padding is applied equally on both sides, so the first and last chips line up with the
        // page padding; clipToPadding = false lets chips scroll through that padded area rather
        // than being cut off at it.
        val rv = RecyclerView(ctx).apply {
            layoutManager       = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
            isNestedScrollingEnabled = false
            clipToPadding       = false
            setPadding(hpad, 0, hpad, 0)
            layoutParams        = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            ).also { it.bottomMargin = dp(4) }
        }
        return VH(rv)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // A new ChipAdapter is attached on every bind, so the strip always shows the current
        // wrappers list; the bound tintForKey reference lets chips resolve their colour without
        // holding the theme logic themselves.
        holder.strip.adapter = ChipAdapter(wrappers, ::tintForKey) { onClick(it) }
    }

    // ── ViewHolder ────────────────────────────────────────────────────────────
    inner class VH(val strip: RecyclerView) : RecyclerView.ViewHolder(strip)

    // ── Inner adapter cho chips ───────────────────────────────────────────────
    inner class ChipAdapter(
        private val items  : List<JSONObject>,
        private val tintFn : (Context, String) -> Int,
        private val onChipClick: (JSONObject) -> Unit,
    ) : RecyclerView.Adapter<ChipAdapter.CVH>() {

        /**
         * One chip per wrapper object, in list order.
         */
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CVH {
            val ctx = parent.context
            val dp  = { x: Int -> (x * ctx.resources.displayMetrics.density).toInt() }
            // ▸ cardRadiusDp — bo góc chip
            val r   = ThemeManager.cardRadiusDp(ctx) * ctx.resources.displayMetrics.density

            // Each chip has a fixed 60dp height and a width that fits its content, with an 8dp gap
            // after it in the strip.
            val card = android.widget.FrameLayout(ctx).apply {
                isClickable      = true
                isFocusable      = true
                layoutParams     = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    dp(60),
                ).also { it.marginEnd = dp(8) }
                // On press, the chip leaves its parent chain free to intercept touches, so a drag
                // that starts on it scrolls the strip or the list. Every branch returns false, so
                // normal click handling still runs.
                setOnTouchListener { v, event ->
                    when (event.action) {
                        android.view.MotionEvent.ACTION_DOWN -> {
                            v.parent?.requestDisallowInterceptTouchEvent(false)
                            false
                        }
                        android.view.MotionEvent.ACTION_UP,
                        android.view.MotionEvent.ACTION_CANCEL -> {
                            v.parent?.requestDisallowInterceptTouchEvent(false)
                            false
                        }
                        else -> false
                    }
                }
            }

            // Fills the card and lays out the emoji and the name/count column side by side,
            // centred vertically, with slightly more padding on the end side (14dp) than on the
            // start (12dp).
            val inner = LinearLayout(ctx).apply {
                orientation  = LinearLayout.HORIZONTAL
                gravity      = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(10), dp(14), dp(10))
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
            }

            val tvEmoji = TextView(ctx).apply {
                textSize     = 18f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).also { it.marginEnd = dp(8) }
            }

            val col = LinearLayout(ctx).apply {
                orientation  = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
            }
            val tvName = TextView(ctx).apply {
                textSize = 13f
                setTypeface(ThemeManager.getTitleTypeface(ctx), Typeface.BOLD)
                setTextColor(ThemeManager.colorText(ctx))
            }
            val tvCount = TextView(ctx).apply {
                textSize = 10f
                typeface = ThemeManager.getMonoTypeface(ctx)
                setTextColor(ThemeManager.colorSub(ctx))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).also { it.topMargin = dp(2) }
            }

            col.addView(tvName)
            col.addView(tvCount)
            inner.addView(tvEmoji)
            inner.addView(col)
            card.addView(inner)

            // Badge "N mới"
            val tvBadge = TextView(ctx).apply {
                textSize = 10f
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
                gravity  = Gravity.CENTER
                background = GradientDrawable().apply {
                    setColor(ThemeManager.getAccentColor(ctx))
                    cornerRadius = dp(10).toFloat()
                }
                minWidth  = dp(18)
                minHeight = dp(18)
                setPadding(dp(4), dp(2), dp(4), dp(2))
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.END,
                ).also { it.setMargins(0, dp(4), dp(2), 0) }
                // Stays hidden until onBindViewHolder finds a positive new_count.
                visibility = View.GONE
            }
            // Added after the content row, so the FrameLayout draws the badge over the card's
            // top-end corner rather than beside the content.
            card.addView(tvBadge)

            // Lưu refs + radius để bind dùng
            card.tag = mapOf(
                "emoji"  to tvEmoji,
                "name"   to tvName,
                "count"  to tvCount,
                "badge"  to tvBadge,
                "radius" to r,
            )
            // The tag map is the only link between these child views and onBindViewHolder, which
            // looks them up by these exact keys.
            return CVH(card)
        }

        override fun onBindViewHolder(holder: CVH, position: Int) {
            val ctx  = holder.card.context
            val dp   = { x: Int -> (x * ctx.resources.displayMetrics.density).toInt() }
            val w    = items[position]
            // A missing preset_key becomes "others", which matches no case in tintForKey and so
            // gets the bgPage colour.
            val preset = w.optString("preset_key", "others")
            val refs = holder.card.tag as Map<String, Any>

            (refs["emoji"] as? TextView)?.text  = w.optString("emoji", "📁")
            (refs["name"]  as? TextView)?.text  = w.optString("name",  "Notes")

            // A count of 0 or a missing field shows "empty"; any other value is shown as "<n>
            // notes", e.g. 1 gives "1 notes".
            val nc = w.optInt("note_count", 0)
            (refs["count"] as? TextView)?.text  =
                if (nc == 0) "empty" else "$nc notes"

            // Holders are recycled, so both branches set visibility: a chip whose previous item
            // had a badge must hide it again when new_count is 0 or missing, e.g. cnt = 3 shows
            // "3" and cnt = 0 hides it.
            val cnt = w.optInt("new_count", 0)
            val badge = refs["badge"] as? TextView
            if (cnt > 0) {
                badge?.text       = cnt.toString()
                badge?.visibility = View.VISIBLE
            } else {
                badge?.visibility = View.GONE
            }

            // Tint background + radius từ cardRadiusDp
            val r = refs["radius"] as? Float ?: 0f
            // A new drawable is built on every bind, so a recycled chip takes its tint from the
            // current preset; if the radius is missing from the tag, the corners are square.
            holder.card.background = GradientDrawable().apply {
                setColor(tintFn(ctx, preset))
                cornerRadius = r
            }
            // The elevation is set again on each bind.
            holder.card.elevation = dp(1).toFloat()

            // The listener is replaced on every bind, so a recycled chip reports its current item
            // and not the one it showed before.
            holder.card.setOnClickListener { onChipClick(w) }
        }

        /**
         * Holds the chip's FrameLayout; its child views are reached through the card's tag map
         * rather than through fields.
         */
        inner class CVH(val card: android.widget.FrameLayout) : RecyclerView.ViewHolder(card)
    }
}
