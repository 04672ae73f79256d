/*
 * Robolectric tests of the coin economy, driving Home and the coin dashboard against StubBackend
 * and reading the results from response headers (x-game-earned, x-game-balance, x-game-pct),
 * CoinState fields and on-screen text. Each test signs in, adds the shared stub routes through
 * otherAreas, and then either posts through the activity's apiClient or clicks views. ApiClient's
 * global before/after hooks are used to count, order or hold calls on the threads that make them.
 * Each test clears the hooks again once its calls are done, so they never reach another test's
 * calls.
 */
package com.meltano.link

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class CoinsTest {

    companion object {
        /**
         * Kept in the companion because JUnit 4 makes a new test instance for every test method,
         * while the routes need adding only once.
         */
        private var routed = false

        /**
         * Plain routes for endpoints other areas own (the Add screen's quick-add, the AI chat) and for the
         * rules test's own operations; a real route installed with the backend comes first and answers.
         */
        fun otherAreas() {
            // Every later call returns here, so each path gets its route added just once however
            // many tests ask for it.
            if (routed) return
            routed = true
            // "/api/test/.+" covers the operations the rules tests seed, such as /api/test/earn
            // and /api/test/spend.
            listOf("/api/bookmarks/quick-add", "/api/search/chat", "/api/test/.+").forEach { path ->
                StubBackend.route("POST", path) { call, _ ->
                    StubBackend.list("test_calls").put(call.path)
                    // Answers 200 with the request body echoed back under "bookmark", plus a fresh
                    // id from the stub.
                    StubBackend.ok(JSONObject().put("bookmark", call.json().put("id", StubBackend.newId())))
                }
            }
        }
    }

    /** Home, signed in, once its own first call (the profile) has updated the coin state. */
    private fun home(): HomeActivity {
        // Signing in comes before the routes and the activity, so Home starts with a session.
        signIn()
        otherAreas()
        // Home's own start-up calls end first, so none of their coin headers lands after the test's call.
        var profiled = false
        // inFlight counts calls started but not yet finished, on whatever thread runs them; the
        // wait ends only when the profile has answered and the count is back to zero.
        val inFlight = java.util.concurrent.atomic.AtomicInteger()
        // The hooks go in before the activity is built, so Home's very first call is counted too.
        ApiClient.globalOnBeforeCall = { _, _ -> inFlight.incrementAndGet() }
        ApiClient.globalOnAfterCall = { url, _, _ -> inFlight.decrementAndGet(); if (url.endsWith("/api/profile")) profiled = true }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { profiled && inFlight.get() == 0 }
        // The hooks are cleared before returning, so the test's own calls are neither counted nor
        // affected.
        ApiClient.globalOnBeforeCall = null
        ApiClient.globalOnAfterCall = null
        return home
    }

    /**
     * Depth-first, in child order. A view that is neither a ViewGroup nor a TextView adds nothing.
     */
    private fun View.texts(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull(this as? TextView)

    /**
     * Returns the first TextView whose whole text matches exactly, or null; tests use it both to
     * wait for a view and to click it.
     */
    private fun shown(activity: android.app.Activity, text: String) =
        activity.window.decorView.texts().firstOrNull { it.text.toString() == text }

    /**
     * Moves the main looper's clock on by 3 s and runs every task that falls due, including
     * delayed ones.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    private fun dashboard(): CoinDashboardActivity {
        // setup() takes the activity through create, start and resume, so its first calls have
        // already been started when settle runs.
        val dash = Robolectric.buildActivity(CoinDashboardActivity::class.java).setup().get()
        settle()
        return dash
    }

    @Test
    fun addingABookmarkPopsUpTheCoinsItEarnedAndMovesTheBalance() {
        val home = home()
        val res = home.apiClient.post("/api/bookmarks/quick-add",
            JSONObject().put("url", "https://example.com/coins").put("intent", "intent-read").toString())
        assertEquals(200, res.code)
        // The popup's text is the earned amount with the coin sign. It appears only after the
        // answer's headers have been handled.
        waitFor { shown(home, "+5 🪙") != null }
        assertEquals(80, CoinState.balance)
        assertEquals(5, CoinState.lastEarned)
    }

    @Test
    fun walletShowsBalanceStreakWeekWaysToEarnSpendRowsAndHistoryPages() {
        signIn()
        // An ISO-8601 instant of now, so the seeded entry counts toward today's total and shows as
        // "today" in the history.
        val now = Instant.now().toString()
        StubBackend.list("coin_history").put(JSONObject().put("id", "today").put("user_id", "user-1").put("amount", 5)
            .put("note", "Save a bookmark").put("operation_uri", "bookmark:save").put("created_at", now))
        val dash = dashboard()
        // Reads a TextView's current text by its id each time it is called, so it can be polled.
        val text = { id: Int -> dash.findViewById<TextView>(id).text.toString() }
        // The other wallet fields are read once the balance shows, taking that as the sign that
        // the wallet has loaded.
        waitFor { text(R.id.tvBalance) == "80" }
        assertEquals("+5", text(R.id.tvToday))
        assertEquals("🔥 1", text(R.id.tvStreakCurrent))
        assertEquals(" · longest 3", text(R.id.tvStreakLongest))
        assertEquals("LEVEL 2", text(R.id.tvTierChip))
        assertEquals("2 days · +10 🪙", text(R.id.tvStreakMilestone))

        // The strip starts at the first filled day of the week, today, and fills it with the accent.
        val strip = dash.findViewById<LinearLayout>(R.id.weekStrip)
        assertEquals(7, strip.childCount)
        val first = strip.getChildAt(0) as LinearLayout
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting 1 gives the letter's
        // index; on a Sunday, 7 − 1 = 6 picks the last "S". UTC is used to match the instant
        // seeded above.
        assertEquals(arrayOf("M", "T", "W", "T", "F", "S", "S")[LocalDate.now(ZoneOffset.UTC).dayOfWeek.value - 1],
            (first.getChildAt(1) as TextView).text.toString())
        // Child 0 of a day cell is the dot, whose GradientDrawable fill must equal the theme's
        // accent colour.
        assertEquals(ThemeManager.getAccentColor(dash), (first.getChildAt(0).background as GradientDrawable).color!!.defaultColor)

        assertEquals(3, dash.findViewById<RecyclerView>(R.id.rvEarnCards).adapter!!.itemCount)
        val spend = dash.findViewById<LinearLayout>(R.id.llSpendRows)
        // The filter keeps only the two action names and the prices, in layout order, so each name
        // is checked next to its cost.
        assertEquals(listOf("Ask AI", "3 🪙", "Ask about a page", "2 🪙"),
            spend.texts().map { it.text.toString() }.filter { it == "Ask AI" || it == "Ask about a page" || it.endsWith("🪙") })

        val history = dash.findViewById<RecyclerView>(R.id.rvHistory)
        val more = dash.findViewById<TextView>(R.id.btnLoadMore)
        // The first history page holds 10 rows, and the load-more button shows because more pages
        // remain.
        waitFor { history.adapter!!.itemCount == 10 && more.visibility == View.VISIBLE }
        assertEquals(View.GONE, dash.findViewById<View>(R.id.skeletonContainer).visibility)
        // Lets the RecyclerView lay out its rows, so getChildAt(0) returns a bound row.
        settle()
        assertEquals("+5 🪙", history.getChildAt(0).findViewById<TextView>(R.id.tvAmount).text.toString())
        assertEquals("today", history.getChildAt(0).findViewById<TextView>(R.id.tvDate).text.toString())
        // A second tap while the page is in flight asks for the page after it, not the same one again
        // (the first page's answer waits up to 2 s for a second call to start).
        val pages = java.util.Collections.synchronizedList(mutableListOf<String>())
        val calls = java.util.concurrent.CountDownLatch(2)
        ApiClient.globalOnBeforeCall = { url, _ -> if ("/api/coins/history" in url) calls.countDown() }
        ApiClient.globalOnAfterCall = { url, _, _ ->
            if ("/api/coins/history" in url) {
                // Hooks run on the call threads, hence the synchronised list. The page is the
                // query value after "page=" up to the next "&"; a URL with "?page=2&x=y" yields
                // "2".
                pages += url.substringAfter("page=").substringBefore("&")
                calls.await(2, java.util.concurrent.TimeUnit.SECONDS)
            }
        }
        more.performClick()
        more.performClick()
        // The button goes away once the last page has arrived. Together, pages 2 and 3 take the
        // list from 10 rows to 13.
        waitFor { pages.size == 2 && more.visibility == View.GONE }
        ApiClient.globalOnBeforeCall = null
        ApiClient.globalOnAfterCall = null
        assertEquals(listOf("2", "3"), pages)
        waitFor { history.adapter!!.itemCount == 13 }
    }

    @Test
    fun leavingTheDashboardWhileItsCallsAreInFlightCrashesNothing() {
        // Each round runs twice over: once holding the first paths, and once holding the
        // milestones call that starts only after the wallet shows.
        signIn()
        // First the wallet and history calls are held, then (the wallet shown) the milestones call.
        listOf(listOf("/api/gamification/wallet", "/api/coins/history"), listOf("/api/coins/milestones")).forEach { paths ->
            val held = java.util.Collections.synchronizedList(mutableListOf<Thread>())
            val gate = java.util.concurrent.CountDownLatch(1)
            // Blocking the calling thread on the gate keeps that answer from reaching the activity
            // until after it is destroyed.
            ApiClient.globalOnAfterCall = { url, _, _ -> if (paths.any { it in url }) { held += Thread.currentThread(); gate.await() } }
            val crashes = uncaught {
                val controller = Robolectric.buildActivity(CoinDashboardActivity::class.java).setup()
                // Only when every path of the round is held does the test leave the screen, so all
                // of those answers are still pending.
                waitFor { held.size == paths.size }
                controller.get().findViewById<View>(R.id.btnBack).performClick()
                // The activity is driven all the way to destroy before the gate opens, so every
                // held answer arrives at a dead screen.
                controller.pause().stop().destroy()
                gate.countDown()
                // Waits up to 5 s per held thread, so anything those answers throw is caught
                // inside the uncaught block.
                held.forEach { it.join(5_000) }
            }
            // Cleared each round, so the next round's hook is the only one holding calls.
            ApiClient.globalOnAfterCall = null
            assertEquals(emptyList<Throwable>(), crashes)
        }
    }

    @Test
    fun aRewardOf100RightAsHomeStartsShowsTheCelebrationCard() {
        signIn()
        // Replaces the operations table with a single POST operation that earns 100 on both plans.
        StubBackend.db.put("coin_operations", JSONArray().put(JSONObject().put("operation_name", "Earn")
            .put("operation_uri", "t:earn").put("method", "POST").put("path", "/api/test/earn")
            .put("free", JSONObject().put("coin_earn", 100)).put("pro", JSONObject().put("coin_earn", 100))))
        otherAreas()
        // Created but not yet laid out, so its decor view has no width.
        val home = Robolectric.buildActivity(HomeActivity::class.java).create().get()
        // The stub reports the earned amount in the x-game-earned header.
        assertEquals("100", home.apiClient.post("/api/test/earn", "{}").headers["x-game-earned"])
        waitFor { shown(home, "+100 coins") != null }
    }

    @Test
    fun economyTabListsEveryOperationOnBothPlans() {
        signIn()
        val dash = dashboard()
        // The Economy tab switches the pager to page 1.
        dash.findViewById<TextView>(R.id.tabEconomy).performClick()
        settle()
        assertEquals(1, dash.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        lateinit var table: RecyclerView
        // The fragment's view and its adapter may still be missing, so the test polls until a
        // table with an adapter turns up and keeps it.
        waitFor {
            val lists = dash.supportFragmentManager.fragments.filterIsInstance<EconomyFragment>()
                .mapNotNull { it.view?.findViewById<RecyclerView>(R.id.recyclerView) }
            lists.firstOrNull { it.adapter != null }?.also { table = it } != null
        }
        // Six rows: a header row at index 0, then the operations.
        assertEquals(6, table.adapter!!.itemCount)
        settle()
        // Lets the RecyclerView lay out its rows so their TextViews can be read by position.
        val rows = (0 until table.childCount).map { i -> table.getChildAt(i).texts().map { it.text.toString() } }
        assertEquals(listOf("Operation", "Free", "Pro"), rows[0])
        assertEquals(listOf("Save a bookmark", "+5 🪙", "+8 🪙"), rows[1])
        // The Ask AI row shows the free plan's cost (with a minus sign) over a lifetime note, and
        // the pro plan's lower cost.
        assertEquals(listOf("Ask AI", "−3 🪙\n20× life", "−1 🪙"), rows[4])
    }

    @Test
    fun anOperationPastTheBalanceShowsThe402CardWhoseUpgradeOpensSettings() {
        val home = home()
        // With an empty history, the balance the 402 reports is 0.
        StubBackend.db.put("coin_history", JSONArray())
        val res = home.apiClient.post("/api/search/chat", JSONObject().put("query", "what did I save?").toString())
        assertEquals(402, res.code)
        assertEquals("INSUFFICIENT_COINS", res.json().getString("error"))
        assertEquals(3, res.json().getInt("required"))
        // The route never logged the call, so the stub refused it before the operation ran.
        assertEquals(0, StubBackend.list("test_calls").length())
        waitFor { shown(home, "Not enough coins") != null }
        assertTrue(shown(home, "You need 3 coins · your balance is 0.\nEarn coins by saving and opening bookmarks.") != null)
        shown(home, "Upgrade to Pro")!!.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Tapping Upgrade both starts Settings and takes the card away.
        assertNull(shown(home, "Not enough coins"))
    }

    @Test
    fun rulesCapEarningsDebitCostsStopAtTheFreeLimitAndWarnOnThresholds() {
        val home = home()
        // Builds {"free": …, "pro": …} from two JSON strings, one per plan.
        val plans = { free: String, pro: String ->
            JSONObject().put("free", JSONObject(free)).put("pro", JSONObject(pro)) }
        StubBackend.db.put("coin_operations", JSONArray()
            .put(plans("""{"coin_earn":4,"daily_cap":10}""", """{"coin_earn":4}""")
                .put("operation_name", "Earn").put("operation_uri", "t:earn").put("method", "POST").put("path", "/api/test/earn"))
            .put(plans("""{"cost":2,"max_per_lifetime":4}""", """{"cost":1,"max_per_lifetime":-1}""")
                .put("operation_name", "Spend").put("operation_uri", "t:spend").put("method", "POST").put("path", "/api/test/spend")))
        StubBackend.db.put("coin_history", JSONArray())
        val api = home.apiClient
        val post = { path: String -> api.post(path, "{}") }

        // Earnings stop at the daily cap: 4, 4, then the 2 left, then nothing.
        assertEquals(listOf("4", "4", "2", "0"), (1..4).map { post("/api/test/earn").headers["x-game-earned"] })
        // A fifth earn past the cap leaves the balance at 10.
        assertEquals("10", post("/api/test/earn").headers["x-game-balance"])

        // Each spend is debited; the free plan's usage is told at 20/40/60/80 % once each, then refused.
        ShadowToast.reset()
        // At a cost of 2 each, four spends take 10 to 8, 6, 4 and 2. With a free limit of 4, usage
        // is 1/4 = 25 % up to 4/4 = 100 %; each step passes one of 20, 40, 60 and 80, which makes
        // four toasts.
        val spent = (1..4).map { post("/api/test/spend") }
        assertEquals(listOf("8", "6", "4", "2"), spent.map { it.headers["x-game-balance"] })
        assertEquals(listOf("25", "50", "75", "100"), spent.map { it.headers["x-game-pct"] })
        waitFor { shown(home, "-2 🪙") != null }
        assertEquals(4, ShadowToast.shownToastCount())
        assertEquals("You've used 4 of 4 free-plan actions (100%). Upgrade to Pro for no limits.",
            ShadowToast.getTextOfLatestToast())
        // A fifth spend goes past max_per_lifetime 4, so it is refused with LIMIT_REACHED and
        // nothing is debited; the balance stays 2.
        val refused = post("/api/test/spend")
        assertEquals(402, refused.code)
        assertEquals("LIMIT_REACHED", refused.json().getString("error"))
        assertEquals(2, CoinState.balance)
        waitFor { shown(home, "Limit reached") != null }

        // The pro plan has no limit, its own cost, and no upgrade on offer.
        StubBackend.user("user-1")!!.put("plan", "pro")
        // At the pro cost of 1, the balance of 2 goes to 1, then 0. The third spend cannot be
        // paid, so it gets 402 even though the limit of −1 never stops it.
        val pro = (1..3).map { post("/api/test/spend") }
        assertEquals(listOf(200, 200, 402), pro.map { it.code })
        assertEquals(listOf("1", "0", "0"), pro.map { it.headers["x-game-balance"] })
        assertNull(pro[0].headers["x-game-pct"])
        assertEquals("INSUFFICIENT_COINS", pro[2].json().getString("error"))
        assertFalse(pro[2].json().getBoolean("upgrade_available"))
    }
}
