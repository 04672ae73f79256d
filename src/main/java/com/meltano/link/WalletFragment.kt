/*
 * Builds the wallet screen. On view creation it themes the static views, shows a skeleton and
 * starts two worker threads, one for the wallet summary and one for paged coin history. The wallet
 * thread binds coins, streak, earn cards and spend rows on the UI thread, then starts
 * LoadMilestonesTask, which fills milestones and calls updateMilestoneBar. The streak count is
 * passed to updateMilestoneBar through the root view's tag, so bindStreak must set it before the
 * bar is recomputed. History paging state is advanced under historyLock, and each tap on the
 * load-more button requests the next page.
 */
package com.meltano.link

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

class WalletFragment : Fragment() {

    /**
     * This is assigned in onViewCreated from the hosting activity, and LoadMilestonesTask and
     * LoadProfileTask read it, so they may only run after that point.
     */
    lateinit var apiClient: ApiClient
    private lateinit var historyAdapter: CoinHistoryAdapter
    /**
     * The 1-based number of the next history page to request; it advances only after a response
     * has been parsed.
     */
    private var currentPage = 1
    private val historyLock = Any()
    /**
     * True when the last page came back full, which keeps the load-more button visible.
     */
    private var hasMore = false
    private val pageSize = 10
    /**
     * Handed to CoinHistoryAdapter when the adapter is built.
     */
    private val historyItems = mutableListOf<JSONObject>()
    /**
     * Empty until LoadMilestonesTask sets it on the UI thread; until then updateMilestoneBar finds
     * no next milestone and returns.
     */
    var milestones: List<Int> = emptyList()
    /**
     * Parallel to milestones by index: entry i is the free coin reward for milestones[i].
     */
    var milestoneRewardFree: List<Int> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_wallet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The hosting activity must be a CoinDashboardActivity, otherwise this cast throws.
        apiClient = (requireActivity() as CoinDashboardActivity).sharedApiClient

        val ctx          = requireContext()
        val colorText    = ThemeManager.colorText(ctx)
        val colorSub     = ThemeManager.colorSub(ctx)
        val colorAccent  = ThemeManager.getAccentColor(ctx)

        // ── Dark hero card ──────────────────────────────────────────
        applyHeroColors(view, Color.parseColor("#F4F0E8"),
            Color.parseColor("#9A94C2"))

        // Only colors are set here; the text comes later from the network bind methods.
        applyCardColors(view, colorText, colorSub, colorAccent)

        // Skeleton colors
        applySkeletonColors(view, ctx)

        // History recycler
        historyAdapter = CoinHistoryAdapter(
            historyItems, colorText, colorSub,
            ThemeManager.sageSoft(ctx), ThemeManager.accentSoft(ctx),
            ThemeManager.sage(ctx), colorAccent
        )
        view.findViewById<RecyclerView>(R.id.rvHistory).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter       = historyAdapter
        }

        // Load more button
        view.findViewById<TextView>(R.id.btnLoadMore).apply {
            setTextColor(colorAccent)
            setOnClickListener { loadHistory(view) }
        }

        // Hide hero clip reveal initially (animateHeroReveal re-shows it)
        view.findViewById<View>(R.id.heroCardClip).visibility = View.INVISIBLE

        // Both loads run at once on separate threads. The skeleton stays up until the first
        // history response hides it.
        showSkeleton(view, true)
        loadWallet(view)
        loadHistory(view)
    }

    // ── Load wallet data ─────────────────────────────────────────────

    private fun loadWallet(view: View) = Thread {
        // This runs on a new worker thread. On a failed request or an unparsable body the thread
        // ends and nothing in the wallet section is bound.
        val res = apiClient.get("/api/gamification/wallet")
        if (!res.ok) return@Thread
        val json     = res.jsonOrNull() ?: return@Thread
        // Missing coins or streak objects become empty objects, so the bind methods show their
        // defaults (zeros, and level 1 for the tier).
        val coins    = json.optJSONObject("coins")    ?: JSONObject()
        val streak   = json.optJSONObject("streak")   ?: JSONObject()
        val earnOps  = json.optJSONArray("earn_ops")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } ?: emptyList()
        val spendOps = json.optJSONArray("spend_ops")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } ?: emptyList()

        // Binding and animations must run on the UI thread because this block is on a worker
        // thread; a detached fragment (no activity) or a destroyed view binds nothing.
        activity?.runOnUiThread {
            if (this.view !== view) return@runOnUiThread
            bindCoins(view, coins)
            bindStreak(view, streak)
            bindEarnOps(view, earnOps)
            bindSpendOps(view, spendOps)
            // The milestones refine the streak bar once the streak count is in the view's tag.
            Thread(LoadMilestonesTask(this, view)).start()
            // Hero reveal animation
            animateHeroReveal(view.findViewById(R.id.heroCardClip))
            // Streak card appears after hero
            fadeUpDelayed(view.findViewById(R.id.streakCard), 200L)
        }
    }.start()

    /**
     * Any key that is missing shows as 0.
     */
    private fun bindCoins(view: View, coins: JSONObject) {
        val balance  = coins.optInt("balance",        0)
        val earned   = coins.optInt("lifetime_earned",0)
        val spent    = coins.optInt("lifetime_spent", 0)
        val today    = coins.optInt("today_earned",   0)
        val avg      = coins.optInt("avg_per_day",    0)
        val weekEarn = coins.optInt("this_week",      0)

        // Each count-up starts from 0, so a repeated bind replays the animation from zero.
        animateCountUp(view.findViewById(R.id.tvBalance), balance, 800L)
        animateCountUp(view.findViewById(R.id.tvEarned),  earned,  600L)
        animateCountUp(view.findViewById(R.id.tvSpent),   spent,   600L)
        view.findViewById<TextView>(R.id.tvToday).text = "+$today"
        view.findViewById<TextView>(R.id.tvAvg).text   = "$avg"
        view.findViewById<TextView>(R.id.tvWeekStat).text = "+$weekEarn"
    }

    private fun bindStreak(view: View, streak: JSONObject) {
        val ctx         = requireContext()
        val current     = streak.optInt("current",            0)
        val longest     = streak.optInt("longest",            0)
        val freezes     = streak.optInt("freeze_tokens",      0)
        val checkedIn   = streak.optBoolean("checkin_done_today", false)
        // Defaults to level 1, not 0, when the key is absent.
        val tierLevel   = streak.optInt("tier_level",         1)
        val daysToMs    = streak.optInt("days_to_milestone",  0)
        val msReward    = streak.optInt("milestone_reward",   0)
        // A fraction that is scaled by 100 for both progress bars below.
        val msPct       = streak.optDouble("milestone_progress_pct", 0.0)

        // week_filled: API sends filled dots as booleans
        val weekFilledArr = streak.optJSONArray("week_filled")
        // The array always has 7 entries, with index 0 matching the "M" label in buildWeekStrip. A
        // missing array or a missing entry counts as an unfilled day.
        val weekFilled    = BooleanArray(7) { i ->
            weekFilledArr?.optBoolean(i) ?: false
        }

        val colorText   = ThemeManager.colorText(ctx)
        val colorSub    = ThemeManager.colorSub(ctx)
        val colorAccent = ThemeManager.getAccentColor(ctx)

        // Numbers
        view.findViewById<TextView>(R.id.tvStreakCurrent).apply {
            text = "🔥 $current"
        }
        view.tag = current   // read by updateMilestoneBar
        view.findViewById<TextView>(R.id.tvStreakLongest).apply {
            text = " · longest $longest"
        }
        view.findViewById<TextView>(R.id.tvFreezeTokens).apply {
            text = "❄️ $freezes freeze"
        }

        // Tier chip
        view.findViewById<TextView>(R.id.tvTierChip).text = "LEVEL $tierLevel"

        // Milestone label
        if (daysToMs > 0 && msReward > 0) {
            // The label is written only when both values are positive; otherwise the TextView
            // keeps whatever text it already had.
            view.findViewById<TextView>(R.id.tvStreakMilestone).text =
                "$daysToMs days · +$msReward 🪙"
        }

        // Check-in button
        view.findViewById<TextView>(R.id.btnCheckin).apply {
            if (checkedIn) {
                text = "✓ Done"
                alpha = 0.5f
            } else {
                text = "Check in"
                alpha = 1f
            }
            // A new rounded background is built on each bind; the 8dp radius is converted to
            // pixels with the screen density.
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(colorAccent)
                cornerRadius = 8f * ctx.resources.displayMetrics.density
            }
        }

        // Streak progress bar (toward milestone)
        view.findViewById<ProgressBar>(R.id.streakProgress).let { bar ->
            // Tint the progress bar with the accent color
            val pd = bar.progressDrawable?.mutate()
            // The tint is applied only when the progress drawable is a LayerDrawable. Calling
            // mutate() keeps the tint from spreading to other bars that share the same drawable
            // state.
            if (pd is android.graphics.drawable.LayerDrawable) {
                pd.findDrawableByLayerId(android.R.id.progress)
                    ?.mutate()?.setTint(colorAccent)
                pd.findDrawableByLayerId(android.R.id.background)
                    ?.mutate()?.setTint(ThemeManager.stoneSoft(ctx))
            }
            // For example, a msPct of 0.425 gives 42.5, which toInt truncates to 42.
            val progress = (msPct * 100).toInt()
            // animate from 0
            ObjectAnimator.ofInt(bar, "progress", 0, progress).apply {
                duration     = 1200L
                // This is the same easing curve used by the count-ups and fades in this class.
                interpolator = PathInterpolator(0.22f, 1f, 0.36f, 1f)
                start()
            }
        }

        // Tier progress bar (gold)
        view.findViewById<ProgressBar>(R.id.tierProgress).let { bar ->
            val goldColor  = Color.parseColor("#E5B547")
            val pd = bar.progressDrawable?.mutate()
            if (pd is android.graphics.drawable.LayerDrawable) {
                pd.findDrawableByLayerId(android.R.id.progress)
                    ?.mutate()?.setTint(goldColor)
                pd.findDrawableByLayerId(android.R.id.background)
                    ?.mutate()?.setTint(Color.parseColor("#33FFFFFF"))
            }
            // The tier bar is driven by the same milestone fraction as the streak bar, but it
            // animates for longer.
            val progress = (msPct * 100).toInt()
            ObjectAnimator.ofInt(bar, "progress", 0, progress).apply {
                duration     = 1400L
                interpolator = PathInterpolator(0.22f, 1f, 0.36f, 1f)
                start()
            }
        }

        // Week strip — 7 dots starting from the first filled day or today
        val weekStrip = view.findViewById<LinearLayout>(R.id.weekStrip)
        // Detect first filled day index, or today's position
        val firstFilledIdx = weekFilled.indexOfFirst { it }
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so adding 5 mod 7 gives a Monday-first
        // index. For example, Monday (2) maps to 0 and Sunday (1) maps to 6.
        val startIdx = if (firstFilledIdx >= 0) firstFilledIdx
                       else (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        buildWeekStrip(weekStrip, weekFilled, startIdx, colorAccent, colorSub)
    }

    /**
     * Rotates the seven day columns so that startIdx is leftmost. For example, startIdx 3 gives
     * the order T F S S M T W, and each dot keeps the filled state of its own day.
     */
    private fun buildWeekStrip(
        container: LinearLayout,
        filled:    BooleanArray,
        startIdx:  Int,
        accent:    Int,
        muted:     Int
    ) {
        // The strip is cleared first so that a repeated bind does not append a second set of seven
        // columns.
        container.removeAllViews()
        val ctx     = container.context
        val density = ctx.resources.displayMetrics.density
        val labels  = arrayOf("M", "T", "W", "T", "F", "S", "S")

        for (i in 0..6) {
            val dayIdx = (startIdx + i) % 7
            val letter = labels[dayIdx]
            val isOn   = filled[dayIdx]

            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // Zero width with weight 1 splits the strip's width equally among the seven
                // columns.
                layoutParams = LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }

            // Dot view
            val dot = View(ctx).apply {
                // A 26dp circle, converted to pixels.
                val size = (26 * density).toInt()
                layoutParams = LinearLayout.LayoutParams(size, size).also {
                    it.bottomMargin = (4 * density).toInt()
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    if (isOn) {
                        setColor(accent)
                    } else {
                        setColor(Color.TRANSPARENT)
                        // Unfilled days are drawn as a 1.5dp outline in the muted color, with a
                        // transparent fill.
                        setStroke((1.5f * density).toInt(), muted)
                    }
                }
            }

            // Letter label
            val tv = TextView(ctx).apply {
                text = letter
                textSize = 9f
                setTextColor(muted)
                gravity = Gravity.CENTER
            }

            col.addView(dot)
            col.addView(tv)
            container.addView(col)
        }
    }

    /**
     * Each bind attaches a new horizontal adapter, replacing the previous one.
     */
    private fun bindEarnOps(view: View, ops: List<JSONObject>) {
        val ctx         = requireContext()
        val colorText   = ThemeManager.colorText(ctx)
        val colorSub    = ThemeManager.colorSub(ctx)
        val colorAccent = ThemeManager.getAccentColor(ctx)

        view.findViewById<RecyclerView>(R.id.rvEarnCards).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter       = EarnCardAdapter(ops, colorText, colorSub, colorAccent)
        }
    }

    private fun bindSpendOps(view: View, ops: List<JSONObject>) {
        val ctx       = requireContext()
        val colorText = ThemeManager.colorText(ctx)
        val colorSub  = ThemeManager.colorSub(ctx)

        val container = view.findViewById<LinearLayout>(R.id.llSpendRows)
        // Cleared first so that rebinding replaces the rows instead of stacking them.
        container.removeAllViews()
        val inflater  = LayoutInflater.from(ctx)
        val density   = ctx.resources.displayMetrics.density

        // A divider goes before every row except the first. For example, three ops give row,
        // divider, row, divider, row.
        ops.forEachIndexed { idx, op ->
            val row = inflater.inflate(R.layout.item_spend_row, container, false)
            row.findViewById<TextView>(R.id.tvSpendName).apply {
                text = op.optString("operation_name", "")
                setTextColor(colorText)
            }
            row.findViewById<TextView>(R.id.tvSpendSub).apply {
                text = op.optString("operation_uri", "")
                setTextColor(colorSub)
            }
            row.findViewById<TextView>(R.id.tvSpendCost).apply {
                text = "${op.optInt("coin_cost", 0)} 🪙"
                setTextColor(colorText)
            }
            // Add divider between items (not after last)
            if (idx > 0) {
                val divider = View(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (1f * density).toInt()
                    ).also { it.marginStart = (14 * density).toInt() }
                    setBackgroundColor(Color.parseColor("#14141414"))
                }
                container.addView(divider)
            }
            container.addView(row)
        }
    }

    // ── History ──────────────────────────────────────────────────────

    private fun loadHistory(view: View) = Thread {
        // One request at a time: a tap while a page is in flight waits for it, then reads the
        // currentPage it left.
        synchronized(historyLock) {
            // The first request is page=1&limit=10, and later requests use whatever page the last
            // successful response left.
            val res  = apiClient.get("/api/coins/history?page=$currentPage&limit=$pageSize")
            // The skeleton is hidden after any response, including a failed one, so the loading
            // state always ends.
            activity?.runOnUiThread { showSkeleton(view, false) }
            // This leaves the whole thread lambda, which also releases the lock. Because
            // currentPage is unchanged, the next tap retries the same page.
            if (!res.ok) return@Thread
            val json = res.jsonOrNull() ?: return@Thread
            val arr  = json.optJSONArray("history") ?: JSONArray()
            val newItems = (0 until arr.length()).map { arr.getJSONObject(it) }
            // For example, 10 items means the page was full and more may exist, while 7 items ends
            // paging. If the final page is exactly full, the next tap gets 0 items and hides the
            // button.
            hasMore = arr.length() == pageSize
            currentPage++
            activity?.runOnUiThread {
                // The new items are appended to the adapter, so earlier pages stay on screen.
                historyAdapter.appendItems(newItems)
                view.findViewById<TextView>(R.id.btnLoadMore)
                    .visibility = if (hasMore) View.VISIBLE else View.GONE
            }
        }
    }.start()

    // ── Theme helpers ─────────────────────────────────────────────────

    private fun applyHeroColors(
        view:     View,
        heroInk:  Int,
        heroMuted: Int
    ) {
        // The hero colors are fixed values passed in by the caller, so the hero card looks the
        // same in every theme.
        val ctx = view.context
        // Apply hero gradient background
        view.findViewById<View>(R.id.heroCard).background =
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.parseColor("#3A2876"),
                    Color.parseColor("#1F1248")
                )
            ).apply {
                cornerRadius = 18f * ctx.resources.displayMetrics.density
            }

        // The value texts get the ink color.
        listOf(
            R.id.tvBalanceLabel, R.id.tvBalance,
            R.id.tvEarned, R.id.tvSpent,
            R.id.tvToday, R.id.tvAvg, R.id.tvWeekStat
        ).forEach { id ->
            view.findViewById<TextView>(id).setTextColor(heroInk)
        }
        // Their labels get the muted color.
        listOf(
            R.id.tvEarnedLabel, R.id.tvSpentLabel,
            R.id.tvTodayLabel, R.id.tvAvgLabel, R.id.tvWeekStatLabel
        ).forEach { id ->
            view.findViewById<TextView>(id).setTextColor(heroMuted)
        }
        // Tier chip
        view.findViewById<TextView>(R.id.tvTierChip).apply {
            val gold = Color.parseColor("#E5B547")
            setTextColor(gold)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#24E5B547"))
                // A radius far larger than the chip's height rounds both ends fully, which gives a
                // pill shape.
                cornerRadius = 999f
            }
        }
    }

    private fun applyCardColors(
        view:     View,
        ink:      Int,
        muted:    Int,
        accent:   Int
    ) {
        // Only the streak card texts are themed here; the hero texts are colored by
        // applyHeroColors.
        listOf(R.id.tvStreakCurrent, R.id.tvStreakCurrentLabel,
               R.id.tvStreakLongest).forEach { id ->
            view.findViewById<TextView>(id).setTextColor(ink)
        }
        listOf(R.id.tvFreezeTokens, R.id.tvStreakMilestone,
               R.id.tvEarnHeader, R.id.tvActivityHeader).forEach { id ->
            view.findViewById<TextView>(id).setTextColor(muted)
        }
        val ctx     = view.context
        val density = ctx.resources.displayMetrics.density
        // The history card gets the theme's card color with a 12dp radius and a thin 1dp border.
        view.findViewById<View>(R.id.rvHistoryCard).background =
            GradientDrawable().apply {
                setColor(ThemeManager.bgCard(ctx))
                cornerRadius = 12f * density
                setStroke((1f * density).toInt(), Color.parseColor("#14000000"))
            }
    }

    /**
     * The three skeleton placeholder blocks are filled with the theme's image background color.
     */
    private fun applySkeletonColors(v: View, ctx: Context) {
        val shimmer = ThemeManager.bgImage(ctx)
        listOf(R.id.sk1, R.id.sk2, R.id.sk3).forEach { id ->
            v.findViewById<View>(id).background = GradientDrawable().apply {
                setColor(shimmer)
                cornerRadius = 12f * ctx.resources.displayMetrics.density
            }
        }
    }

    // ── Milestones ────────────────────────────────────────────────────

    // Progress toward the next milestone, using the streak count stored in the view's tag
    fun updateMilestoneBar(view: View) {
        // Reads the streak count bindStreak (or LoadProfileTask) stores in the root view's tag; with
        // no Int tag the bar is left alone.
        val current = view.tag as? Int ?: return
        // milestones is searched in list order for the first value above the current streak. For
        // example, with [7, 14, 30] and a streak of 10, next is 14 and the progress is 1000/14 =
        // 71. With no larger milestone, the bar keeps its earlier value.
        val next = milestones.firstOrNull { it > current } ?: return
        // This prevents dividing by zero when the chosen milestone is zero or negative.
        if (next <= 0) return
        // Progress is set directly here, with no animation.
        view.findViewById<ProgressBar>(R.id.streakProgress).progress = current * 100 / next
    }

    // ── Animations ────────────────────────────────────────────────────

    /** Reveal hero with a downward clip-reveal plus a fade-up of the card */
    fun animateHeroReveal(container: View) {
        // Posting defers this until after layout, so height and width are measured.
        container.post {
            val h = container.height
            // With no measured height the reveal is skipped, and the container keeps the INVISIBLE
            // state set in onViewCreated.
            if (h <= 0) return@post
            // The clip starts with zero height, so making the container visible shows nothing yet.
            val clipRect = android.graphics.Rect(0, 0, container.width, 0)
            container.visibility = View.VISIBLE
            container.clipBounds = clipRect
            ValueAnimator.ofInt(0, h).apply {
                duration     = 580L
                interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
                addUpdateListener {
                    // The same Rect is changed and then set again on each frame, because changing
                    // the Rect alone does not update the view's clip.
                    clipRect.bottom = it.animatedValue as Int
                    container.clipBounds = clipRect
                }
                start()
            }
            // Fade and lift the hero card
            view?.findViewById<View>(R.id.heroCard)?.apply {
                alpha = 0f
                translationY = 10f * resources.displayMetrics.density
                animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(380L)
                    .setStartDelay(220L)
                    .setInterpolator(PathInterpolator(0.22f, 1f, 0.36f, 1f))
                    .start()
            }
        }
    }

    /**
     * Shows plain numbers; bindCoins uses this overload.
     */
    private fun animateCountUp(tv: TextView, to: Int, duration: Long) {
        ValueAnimator.ofInt(0, to).apply {
            this.duration = duration
            interpolator  = PathInterpolator(0.22f, 1f, 0.36f, 1f)
            addUpdateListener { tv.text = (it.animatedValue as Int).toString() }
            start()
        }
    }

    /**
     * Same count-up with a text prefix; LoadProfileTask calls this overload.
     */
    fun animateCountUp(tv: TextView, prefix: String, to: Int, duration: Long) {
        ValueAnimator.ofInt(0, to).apply {
            this.duration = duration
            interpolator  = PathInterpolator(0.22f, 1f, 0.36f, 1f)
            addUpdateListener { tv.text = prefix + it.animatedValue }
            start()
        }
    }

    /**
     * Moves the view to alpha 0 and 16dp lower right away, so it stays hidden during the delay
     * before sliding up into place.
     */
    fun fadeUpDelayed(v: View, delay: Long) {
        v.alpha = 0f
        v.translationY = 16f * v.context.resources.displayMetrics.density
        v.animate()
            .alpha(1f).translationY(0f)
            .setDuration(320L).setStartDelay(delay)
            .setInterpolator(PathInterpolator(0.22f, 1f, 0.36f, 1f))
            .start()
    }

    private fun showSkeleton(view: View, show: Boolean) {
        // GONE also removes the skeleton from layout, so the content below it moves up.
        view.findViewById<View>(R.id.skeletonContainer).visibility =
            if (show) View.VISIBLE else View.GONE
    }
}
