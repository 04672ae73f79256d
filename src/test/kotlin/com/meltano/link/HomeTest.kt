/*
 * Covers Home from a signed-in launch through RouterActivity: paging, grid view, pull-to-refresh
 * and the cached first page. It also covers search, sort, intent filter chips, detail screens and
 * the results they return, the speed-dial menu, the AI chat sheet, the coin header and launch
 * extras that name a bookmark. startHome keeps the ActivityController so a test can recreate Home.
 * fresh = false skips signing in again, so a second launch reuses the state and cache the first
 * one left behind. Most checks read row titles, the count label and the intents Home started.
 */
package com.meltano.link

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.meltano.link.music.MusicEntryActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Kept from the latest startHome call so a test can recreate the same Home as a rotation
     * would.
     */
    private lateinit var homeController: ActivityController<HomeActivity>

    /** Signed in, the app starts at RouterActivity, which opens Home with the launch's extras. */
    private fun startHome(extras: Intent.() -> Unit = {}, fresh: Boolean = true): HomeActivity {
        // With fresh false the earlier sign-in stays, along with anything the previous Home
        // cached.
        if (fresh) signIn()
        val start = Intent(app, RouterActivity::class.java).apply(extras)
        val router = Robolectric.buildActivity(RouterActivity::class.java, start).setup().get()
        // RouterActivity only forwards; Home is built from the intent it started, which carries
        // the launch extras.
        homeController = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(router).nextStartedActivity).setup()
        return homeController.get()
    }

    private fun HomeActivity.rows() = list.adapter!!.itemCount

    /**
     * Throws on a row without R.id.title, such as Load More, so callers only use bookmark rows.
     */
    private fun HomeActivity.title(position: Int) = list.row(position).findViewById<TextView>(R.id.title).text.toString()

    /**
     * 21 rows are the first 20 bookmarks plus the Load More row.
     */
    private fun loaded(): HomeActivity = startHome().also { home -> waitFor { home.rows() == 21 } }

    private fun View.withText(text: String): View? {
        if (this is TextView && this.text.toString() == text) return this
        // Depth-first: children are searched in index order, and the first matching descendant
        // wins.
        if (this is ViewGroup) (0 until childCount).forEach { getChildAt(it).withText(text)?.let { v -> return v } }
        return null
    }

    private fun HomeActivity.speedDial(item: String) {
        findViewById<View>(R.id.btnAdd).performClick()
        // The menu items are text in the latest dialog's window, so the item is found by its label
        // inside the decor view.
        ShadowDialog.getLatestDialog().window!!.decorView.withText(item)!!.performClick()
        // The menu's click work is posted, so the main looper must run it before the started
        // activity or sheet is checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listShowsFirstPageLoadsMoreSwitchesToGridAndRefreshes() {
        val home = loaded()
        assertEquals("26 links", home.findViewById<TextView>(R.id.bookmarkCount).text.toString())
        assertEquals("Load More", (home.list.row(20) as TextView).text.toString())
        home.list.row(20).performClick()
        // Loading the remaining 6 of 26 removes the Load More row, leaving exactly 26 rows.
        waitFor { home.rows() == 26 }

        home.findViewById<View>(R.id.btnGridView).performClick()
        val hub = home.findViewById<SwipeRefreshLayout>(R.id.hubSwipeRefresh)
        assertEquals(View.VISIBLE, hub.visibility)
        // Grid and list are separate refresh layouts; only one is visible at a time.
        assertEquals(View.GONE, home.findViewById<View>(R.id.swipeRefresh).visibility)
        assertEquals(26, home.findViewById<RecyclerView>(R.id.hubRecyclerView).adapter!!.itemCount)

        StubBackend.list("bookmarks").put(JSONObject().put("id", "bm-27").put("user_id", "user-1")
            .put("url", "https://bookmarks.example/articles/new").put("title", "Saved a moment ago").put("created_at", "2026-12-16T06:00:00"))
        // A refresh reloads only the first page, so the list drops back from 26 to 21 rows. The
        // new bookmark comes first and the count rises to 27.
        hub.pull()
        waitFor { !hub.isRefreshing }
        assertEquals(21, home.rows())
        assertEquals("Saved a moment ago", home.title(0))
        assertEquals("27 links", home.findViewById<TextView>(R.id.bookmarkCount).text.toString())
    }

    @Test
    fun cachedFirstPageShowsAtStartAndAFailedFetchKeepsIt() {
        loaded()
        StubBackend.failures["/api/bookmarks"] = 500
        // No waitFor here: the 21 rows must already be there from the cache when the server
        // refuses the list.
        val again = startHome(fresh = false)
        assertEquals(21, again.rows())
        val refresh = again.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh fails with 500, and the cached rows must stay rather than clear.
        refresh.pull()
        waitFor { !refresh.isRefreshing }
        assertEquals(21, again.rows())
    }

    @Test
    fun searchSortAndFiltersChangeTheList() {
        val home = loaded()
        val search = home.findViewById<EditText>(R.id.searchInput)
        search.setText("kyoto")
        // Advances the main looper clock by 400 ms so that any search work delayed after the text
        // change runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitFor { home.rows() == 1 }
        assertEquals("Kyoto in autumn: a walking guide", home.title(0))
        search.setText("zzzz")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitFor { home.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE }
        // An empty result shows the empty state with the query quoted, not an empty list.
        assertTrue(home.findViewById<View>(R.id.emptyState).withText("Nothing matches “zzzz”") != null)
        home.findViewById<View>(R.id.btnClearSearch).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitFor { home.rows() == 21 }

        home.findViewById<View>(R.id.btnSort).performClick()
        // The sort menu is a popup window, so it is found through the application shadow's latest
        // popup, not a dialog.
        shadowOf(app as android.app.Application).latestPopupWindow!!.contentView.withText("Oldest first")!!.performClick()
        // Oldest first starts with a bookmark that has no title, whose row shows its URL instead.
        waitFor { home.title(0) == "https://bookmarks.example/articles/untitled-page" }
        assertEquals("Houseplants in winter", home.title(7))

        val chips = home.findViewById<ViewGroup>(R.id.intentFilters)
        waitFor { chips.withText("Watch 5") != null }
        // Each chip's label carries its count, e.g. "All 26" is the whole list.
        assertTrue(chips.withText("Tracked 3") != null && chips.withText("All 26") != null)
        chips.withText("Watch 5")!!.performClick()
        waitFor { home.rows() == 5 }
        assertEquals("Sketching cities with ink", home.title(1))
        chips.withText("Reminders 2")!!.performClick()
        waitFor { home.rows() == 2 }
        // The count label follows the active filter, not the total.
        assertEquals("2 links", home.findViewById<TextView>(R.id.bookmarkCount).text.toString())
    }

    @Test
    fun aBookmarkOpensItsDetailScreenAndTheResultPatchesTheRow() {
        val home = loaded()
        home.list.row(0).performClick()
        // The first row opens a read screen and gets both the id and the whole bookmark as JSON.
        val read = home.openedForResult()
        assertEquals(ReadDetailActivity::class.java.name, read.component!!.className)
        assertEquals("bm-01", read.getStringExtra("bookmark_id"))
        assertEquals("Keeping a sourdough starter alive", JSONObject(read.getStringExtra("bookmark_json")!!).getString("title"))
        home.list.row(1).performClick()
        assertEquals(WatchDetailActivity::class.java.name, home.openedForResult().component!!.className)
        home.list.row(2).performClick()
        // Rows 1 and 2 open different detail screens, so the screen is chosen per bookmark.
        assertEquals(ShopDetailActivity::class.java.name, home.openedForResult().component!!.className)

        shadowOf(home).receiveResult(read, Activity.RESULT_OK, Intent().putExtra("updated_bookmark_id", "bm-01")
            .putExtra("new_title", "Sourdough, day two").putExtra("new_folder_name", "Baking"))
        assertEquals("Sourdough, day two", home.title(0))
        assertEquals("baking", home.list.row(0).findViewById<TextView>(R.id.folder).text.toString())

        StubBackend.list("bookmarks").getJSONObject(1).put("title", "Knife skills, revised")
        // With refetch_bookmark_id Home reads that bookmark from the server again, so an edit made
        // there shows up.
        shadowOf(home).receiveResult(read, Activity.RESULT_OK, Intent().putExtra("refetch_bookmark_id", "bm-02"))
        waitFor { home.title(1) == "Knife skills, revised" }
        StubBackend.list("bookmarks").remove(2)
        shadowOf(home).receiveResult(read, Activity.RESULT_OK, Intent().putExtra("refetch_bookmark_id", "bm-03"))
        // When the refetched bookmark no longer exists, its row goes away, the next one moves up
        // and the count drops from 26 to 25.
        waitFor { home.title(2) == "Fresh pasta in ten minutes" }
        assertEquals("25 links", home.findViewById<TextView>(R.id.bookmarkCount).text.toString())
    }

    @Test
    fun speedDialOpensItsFourScreensAndAnAddReloads() {
        val home = loaded()
        home.speedDial("Add a link")
        val add = shadowOf(home).nextStartedActivityForResult
        assertEquals(AddBookmarkActivity::class.java.name, add.intent.component!!.className)
        // The add screen is started for a result with request code 1001. An OK result reloads the
        // list, so the bookmark added on the server raises the count to 27.
        assertEquals(1001, add.requestCode)
        StubBackend.list("bookmarks").put(JSONObject().put("id", "bm-27").put("user_id", "user-1").put("url", "https://bookmarks.example/a").put("created_at", "2026-12-16T06:00:00"))
        shadowOf(home).receiveResult(add.intent, Activity.RESULT_OK, Intent())
        waitFor { home.findViewById<TextView>(R.id.bookmarkCount).text.toString() == "27 links" }

        home.speedDial("New note")
        val note = shadowOf(home).nextStartedActivity
        assertEquals(NoteEditorActivity::class.java.name, note.component!!.className)
        // The note editor is told to start a new note, not to open an existing one.
        assertTrue(note.getBooleanExtra("extra_new_note", false))
        home.speedDial("Music")
        assertEquals(MusicEntryActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.speedDial("Ask AI")
        assertTrue(home.supportFragmentManager.findFragmentByTag("ai_chat") is AiChatBottomSheet)
    }

    @Test
    fun aiChatAnswersWithSourcesKeepsHistoryAndASourceOpensItsBookmark() {
        val home = loaded()
        home.speedDial("Ask AI")
        val sheet = home.supportFragmentManager.findFragmentByTag("ai_chat") as AiChatBottomSheet
        val view = sheet.requireView()
        val messages = view.findViewById<RecyclerView>(R.id.messagesRecycler)
        view.findViewById<EditText>(R.id.chatInput).setText("How do I keep a sourdough starter alive?")
        view.findViewById<View>(R.id.btnSend).performClick()
        // Two messages: the question and the answer.
        waitFor { messages.adapter!!.itemCount == 2 }
        val answer = messages.row(1)
        assertTrue(answer.findViewById<TextView>(R.id.aiText).text.contains("Feed it flour and water"))
        val sources = answer.findViewById<ViewGroup>(R.id.sourcesContainer)
        assertEquals("Keeping a sourdough starter alive", sources.getChildAt(0).findViewById<TextView>(R.id.sourceTitle).text.toString())
        assertEquals("bookmarks.example", sources.getChildAt(0).findViewById<TextView>(R.id.sourceDomain).text.toString())
        // The history is saved in the prefs file as a JSON array, one entry for each message so
        // far.
        val history = JSONArray(app.getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE).getString("ai_chat_history", null)!!)
        assertEquals(2, history.length())

        sources.getChildAt(0).performClick()
        val opened = home.openedForResult()
        assertEquals(ReadDetailActivity::class.java.name, opened.component!!.className)
        assertEquals("bm-01", opened.getStringExtra("bookmark_id"))

        StubBackend.failures["/api/search/chat"] = 503
        view.findViewById<EditText>(R.id.chatInput).setText("and bread?")
        view.findViewById<View>(R.id.btnSend).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "AI service unavailable." }
        // A failed answer adds nothing, so only the third question joins the list and the toast
        // names the failure.
        assertEquals(3, messages.adapter!!.itemCount)

        // Rebuilt with Home (a rotation), the sheet's sources still open their bookmarks.
        homeController.recreate()
        val rebuilt = homeController.get()
        val restored = (rebuilt.supportFragmentManager.findFragmentByTag("ai_chat") as AiChatBottomSheet).requireView()
        // After recreation the sheet is found again by tag, and its restored sources still open
        // their bookmark through the new Home.
        restored.findViewById<RecyclerView>(R.id.messagesRecycler).row(1).findViewById<ViewGroup>(R.id.sourcesContainer).getChildAt(0).performClick()
        assertEquals("bm-01", rebuilt.openedForResult().getStringExtra("bookmark_id"))
    }

    /** Sends [question] and closes the chat, which is gone when the answer is read. */
    private fun HomeActivity.closeChatMidRequest(question: String) {
        val worker = ArrayBlockingQueue<Thread>(1)
        val gate = CountDownLatch(1)
        // The hook runs on the thread doing the chat call. It hands that thread over and then
        // blocks, so the sheet can be closed while the call is in flight.
        ApiClient.globalOnAfterCall = { url, _, _ -> if (url.endsWith("/api/search/chat")) { worker.put(Thread.currentThread()); gate.await() } }
        try {
            speedDial("Ask AI")
            val sheet = (supportFragmentManager.findFragmentByTag("ai_chat") as AiChatBottomSheet).requireView()
            sheet.findViewById<EditText>(R.id.chatInput).setText(question)
            sheet.findViewById<View>(R.id.btnSend).performClick()
            sheet.findViewById<View>(R.id.btnClose).performClick()
            // Waits until the request has actually started before letting it finish. The !! fails
            // the test if it never started within 15 s.
            val held = worker.poll(15, TimeUnit.SECONDS)!!
            // Runs the close on the main thread while the worker is still held, so the answer
            // arrives after the sheet is gone.
            shadowOf(Looper.getMainLooper()).idle()
            gate.countDown()
            held.join(15_000)
            // Runs whatever the finished worker posted back, which now targets a closed sheet.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            ApiClient.globalOnAfterCall = null
            // Releases the worker even when something above threw, so it is not left blocked on
            // the latch.
            gate.countDown()
        }
    }

    @Test
    fun aChatClosedBeforeItsAnswerCrashesNothing() {
        val home = loaded()
        // Both a normal answer and a 401 arriving after the close must raise nothing uncaught.
        // Home must also not finish.
        assertEquals(emptyList<Throwable>(), uncaught { home.closeChatMidRequest("How do I keep a sourdough starter alive?") })
        StubBackend.failures["/api/search/chat"] = 401
        assertEquals(emptyList<Throwable>(), uncaught { home.closeChatMidRequest("and bread?") })
        assertFalse(home.isFinishing)
    }

    @Test
    fun aRowBoundAgainKeepsItsOwnThumbnail() {
        val home = loaded()
        val titles = (0 until 20).map { home.title(it) }
        File(app.filesDir, "thumbnails").mkdirs()
        // Writes a 9 by 16 JPEG as the local thumbnail file for bm-14.
        android.graphics.Bitmap.createBitmap(9, 16, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, File(app.filesDir, "thumbnails/bm-14.jpg").outputStream())
        // The cache is emptied so the binds below have to start their own loads instead of reading
        // a cached image.
        HubAdapter.imageCache.evictAll()
        val adapter = home.list.adapter!!
        val holder = adapter.createViewHolder(home.list, 0)
        val thumbnail = holder.itemView.findViewById<android.widget.ImageView>(R.id.favicon)
        // A picture's download and a PDF's decode start, then the holder shows a note.
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, titles.indexOf("Tax filing guide 2026"))
        adapter.bindViewHolder(holder, titles.indexOf("Groceries for the week"))
        val note = thumbnail.drawable
        // Waits until no thread has a BookmarkAdapter frame on its stack, that is, until all load
        // work has ended.
        waitFor { Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.className.startsWith(BookmarkAdapter::class.java.name) } } }
        // The same drawable object must still be shown, so finished loads for earlier rows must
        // not replace the last bind's image.
        assertTrue(thumbnail.drawable === note)
    }

    @Test
    fun coinHeaderMovesTheChipAndTheHeaderButtonsOpenTheirScreens() {
        val home = loaded()
        val chip = home.findViewById<TextView>(R.id.btnCoinChip)
        waitFor { chip.text.toString() == "🪙 75" }
        StubBackend.list("coin_history").put(JSONObject().put("user_id", "user-1").put("amount", 60)
            .put("operation_uri", "welcome_bonus").put("created_at", "2026-12-01T09:00:00Z"))
        home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).pull()
        // After the refresh the chip adds the new history amount: 75 + 60 = 135.
        waitFor { chip.text.toString() == "🪙 135" }
        chip.performClick()
        assertEquals(CoinDashboardActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.btnAlerts).performClick()
        assertEquals(AlertsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun aLaunchNamingABookmarkOpensIt() {
        // open_bookmark_id makes Home open that bookmark's detail screen at launch.
        val home = startHome({ putExtra("open_bookmark_id", "bm-04") })
        val reel = home.openedForResult()
        assertEquals(ReelDetailActivity::class.java.name, reel.component!!.className)
        assertEquals("bm-04", reel.getStringExtra("bookmark_id"))

        // The bookmark_id extra opens a bookmark in the same way.
        val fcm = startHome({ putExtra("bookmark_id", "bm-02") }, fresh = false)
        assertEquals(WatchDetailActivity::class.java.name, fcm.openedForResult().component!!.className)

        val gone = startHome({ putExtra("open_bookmark_id", "bm-99") }, fresh = false)
        // An id the server does not know shows a toast, and Home stays open.
        waitFor { ShadowToast.getTextOfLatestToast() == "That link is no longer saved" }
        assertFalse(gone.isFinishing)
    }
}
