/*
 * Robolectric tests of the bookmark detail screens (read, shop, reel, watch and the generic one)
 * against StubBackend. Each screen is opened with the class that
 * ContentUtils.resolveDetailActivity picks and a bookmark_json extra, then driven by clicking
 * buttons found by their text and answering the AlertDialog each one raises. Bookmarks are seeded
 * into the stub as copies, so the JSON a test holds keeps its first values while the stored one
 * changes. Assertions look the stored copy up again by id. The tests also check the result intent
 * each screen leaves behind, and how Home opens and applies it.
 */
package com.meltano.link

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend
import stubs.objects

@RunWith(RobolectricTestRunner::class)
class DetailScreensTest {

    @Before
    fun setUp() { signIn() }

    /**
     * Each intent slug becomes a tag; "intent-read" gives name "read", slug "intent-read" and type
     * "intent". [more] runs last, so it can replace the tags too.
     */
    private fun bookmark(url: String, title: String, vararg intents: String, more: JSONObject.() -> Unit = {}): JSONObject {
        val tags = intents.map { JSONObject().put("name", it.removePrefix("intent-")).put("slug", it).put("type", "intent") }
        val bm = JSONObject().put("id", StubBackend.newId()).put("user_id", "user-1").put("url", url).put("title", title)
            .put("tags", JSONArray(tags)).put("folders", JSONArray()).apply(more)
        // Stores a copy made through toString, so the stub's later edits never show in the
        // returned object.
        StubBackend.list("bookmarks").put(JSONObject(bm.toString()))
        return bm
    }

    /** Opens the bookmark as Home does: the class ContentUtils picks, given the bookmark's JSON. */
    @Suppress("UNCHECKED_CAST")
    private fun open(bm: JSONObject): DetailBaseActivity {
        // The cast is unchecked; every class the resolver returns is used here as a
        // DetailBaseActivity.
        val cls = ContentUtils.resolveDetailActivity(bm, bm.getString("url")) as Class<DetailBaseActivity>
        val intent = Intent(RuntimeEnvironment.getApplication(), cls).putExtra("bookmark_json", bm.toString())
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Null once the stub no longer holds a bookmark with this id.
     */
    private fun stored(bm: JSONObject) = StubBackend.list("bookmarks").objects().firstOrNull { it.getString("id") == bm.getString("id") }
    /**
     * The slug of the first tag of type "intent", or null when there is none or the bookmark is
     * null.
     */
    private fun intentOf(bm: JSONObject?) = bm?.getJSONArray("tags")?.objects()?.firstOrNull { it.optString("type") == "intent" }?.optString("slug")
    /**
     * The signed-in user's pinned links as strings, or an empty list when the user has no pins.
     */
    private fun pinnedLinks() = StubBackend.user("user-1")!!.optJSONObject("pins")?.getJSONArray("links")
        ?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

    /**
     * Pre-order over the view and all its descendants, the view itself first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun Activity.texts() = window.decorView.all().filterIsInstance<TextView>()
    /**
     * Buttons are TextViews, so they are found by exact text; first throws NoSuchElementException
     * when nothing matches.
     */
    private fun Activity.button(text: String) = texts().first { it.text.toString() == text }
    /**
     * Matches on a substring, so it also finds text embedded in longer labels.
     */
    private fun Activity.shows(text: String) = texts().any { it.text.toString().contains(text) }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun DetailBaseActivity.pickIntent(name: String) {
        button("Intent").performClick()
        // Takes the dialog's rows to be in the same order as INTENT_MAP's values, so a name's
        // index there is its row position.
        val index = DetailBaseActivity.INTENT_MAP.values.indexOf(name)
        dialog().listView.performItemClick(null, index, index.toLong())
    }

    private fun DetailBaseActivity.moveTo(folder: String) {
        button("Move").performClick()
        // The move dialog must hold exactly one EditText, or single() throws.
        dialog().window!!.decorView.all().filterIsInstance<EditText>().single().setText(folder)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun DetailBaseActivity.delete(bm: JSONObject) {
        button("Delete").performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The screen finishes only after the server has accepted the delete, which is why the
        // stored copy is checked only after that.
        waitFor { isFinishing }
        assertNull(stored(bm))
    }

    @Test
    fun readShowsItsImagePinsEditsItsIntentMovesAndDeletes() {
        val bm = bookmark("https://blog.example/slow-reading", "Slow reading", "intent-read") {
            put("og_image", "https://www.app.example/stub-img/300x900/cover.png")
        }
        val read = open(bm) as ReadDetailActivity
        waitFor { read.mainImageView!!.drawable != null }
        // Once its image loads, the main image view is taller than 200 dp.
        assertTrue(read.mainImageView!!.layoutParams.height > read.dp(200))

        val pin = read.button("Pin")
        // The pin button is disabled until the pin state is known.
        waitFor { pin.isEnabled }
        pin.performClick()
        // Pinning adds the bookmark's URL to the user's pins.links; the second click takes it out
        // again.
        waitFor { bm.getString("url") in pinnedLinks() }
        assertEquals("Unpin", pin.text.toString())
        pin.performClick()
        waitFor { bm.getString("url") !in pinnedLinks() }

        read.pickIntent("Watch")
        waitFor { intentOf(stored(bm)) == "intent-watch" }
        read.moveTo("Weekend")
        waitFor { stored(bm)!!.getJSONArray("folders").optJSONObject(0)?.optString("name") == "Weekend" }
        assertTrue(StubBackend.list("folders").objects().any { it.getString("name") == "Weekend" })
        read.delete(bm)
    }

    @Test
    fun shopShowsPriceHistoryFor7And30DaysAndRefreshes() {
        // An empty title, so the title shown after Refresh can only come from the fetched
        // metadata.
        val bm = bookmark("https://www.amazon.in/echo-dot-smart-speaker/dp/B09B8V1LZ3", "", "intent-buy")
        // Prices from 2, 10 and 45 days ago: the 7-day window holds only 1999, and the 30-day one
        // holds 1999 and 2199, so its high is 2199. The 45-day point falls in neither.
        listOf(2L to 1999, 10L to 2199, 45L to 2499).forEach { (daysAgo, price) ->
            StubBackend.list("price_points").put(JSONObject().put("bookmark_id", bm.getString("id")).put("price", price)
                .put("currency", "INR").put("recorded_at", Instant.now().minus(daysAgo, ChronoUnit.DAYS).toString()))
        }
        val shop = open(bm) as ShopDetailActivity
        waitFor { shop.shows("Now INR 1999.0 · low INR 1999.0 · high INR 1999.0 (7 days)") }
        shop.button("30 days").performClick()
        waitFor { shop.shows("Now INR 1999.0 · low INR 1999.0 · high INR 2199.0 (30 days)") }

        val refresh = shop.button("Refresh")
        refresh.performClick()
        // The refresh button is disabled while the call runs and enabled again when it ends.
        waitFor { refresh.isEnabled }
        assertEquals("Metadata updated", ShadowToast.getTextOfLatestToast())
        assertEquals("Echo Dot Smart Speaker", shop.titleView.text.toString())
        waitFor { shop.mainImageView!!.drawable != null }
        // Finishing sets the result, which carries the bookmark with its new title.
        shop.finish()
        val result = shadowOf(shop).resultIntent
        assertEquals("Echo Dot Smart Speaker", JSONObject(result.getStringExtra("updated_bookmark_json")!!).getString("title"))

        // Reopened from the stored copy, which now has the fetched title.
        val again = open(stored(bm)!!)
        again.pickIntent("Watch")
        waitFor { intentOf(stored(bm)) == "intent-watch" }
        again.moveTo("Gifts")
        waitFor { stored(bm)!!.getJSONArray("folders").length() == 1 }
        again.delete(bm)
    }

    @Test
    fun reelSavesARecommendedVideoEditsTagsAndDeletes() {
        val bm = bookmark("https://www.youtube.com/shorts/dQ7kP2vLx01", "Sourdough in a minute", "intent-reel")
        val reel = open(bm) as ReelDetailActivity
        // The recommendations load after the screen opens; one of them is the video saved below.
        waitFor { reel.shows("No-knead bread") }
        val save = reel.button("Save")
        save.performClick()
        // The Save button turns into a tick once the stub has stored the new bookmark.
        waitFor { save.text.toString() == "✓" }
        val saved = StubBackend.list("bookmarks").objects().single { it.getString("url").endsWith("v=hT3mW8qZr02") }
        // A saved recommendation is filed under the watch intent.
        assertEquals("intent-watch", intentOf(saved))

        reel.pickIntent("Revisit")
        waitFor { intentOf(stored(bm)) == "intent-revisit" }
        // The new intent shows as a hashtag chip.
        assertTrue(reel.shows("#Revisit"))
        reel.delete(bm)
    }

    @Test
    fun watchPlaysTheVideoFullScreenSavesEditsTagsAndDeletes() {
        // No intent tag, so the resolver chooses the watch screen from the URL alone.
        val bm = bookmark("https://www.youtube.com/watch?v=mK5gH1wQa05", "First chords")
        val watch = open(bm) as WatchDetailActivity
        val web = shadowOf(watch.webView)
        // The web view loads the video's embed URL with playsinline=1, not the watch page.
        assertEquals("https://www.youtube.com/embed/mK5gH1wQa05?playsinline=1", web.lastLoadedUrl)
        val full = View(watch)
        // Showing a custom view puts it on the screen's root and turns the screen to landscape;
        // hiding it takes it off and turns the screen back to portrait.
        web.webChromeClient!!.onShowCustomView(full, object : WebChromeClient.CustomViewCallback { override fun onCustomViewHidden() {} })
        assertEquals(watch.root, full.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, watch.requestedOrientation)
        web.webChromeClient!!.onHideCustomView()
        assertNull(full.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, watch.requestedOrientation)

        waitFor { watch.shows("Fingerstyle guitar") }
        watch.button("Save").performClick()
        waitFor { StubBackend.list("bookmarks").objects().any { it.getString("url").endsWith("v=zN8cV3uIo06") } }
        watch.pickIntent("Buy")
        waitFor { intentOf(stored(bm)) == "intent-buy" }
        watch.moveTo("Guitar")
        waitFor { stored(bm)!!.getJSONArray("folders").length() == 1 }
        watch.delete(bm)
    }

    @Test
    fun genericScreenShowsTheBookmark() {
        // [more] replaces the intent tags with a single topic tag, so this bookmark gets the
        // generic screen.
        val bm = bookmark("https://recipes.example/lentil-soup", "Lentil soup") {
            put("notes", "Double the cumin").put("og_image", "https://www.app.example/stub-img/200x100/soup.png")
            put("tags", JSONArray().put(JSONObject().put("name", "soup").put("slug", "soup").put("type", "topic")))
        }
        val detail = open(bm)
        assertTrue(detail is BookmarkDetailActivity)
        // Each expected text is also the failure message, so a failure names the text that was
        // missing.
        listOf("Lentil soup", "https://recipes.example/lentil-soup", "Double the cumin", "#soup").forEach { assertTrue(it, detail.shows(it)) }
        waitFor { detail.mainImageView!!.drawable != null }
    }

    @Test
    fun theResultPatchesHomesRowAndAFailedMoveLeavesItAlone() {
        val bm = bookmark("https://www.instagram.com/reel/Cx1/", "A reel", "intent-reel")
        val other = bookmark("https://blog.example/other", "Other")
        val reel = open(bm)
        // Making folder creation fail with 500 makes the move fail too.
        StubBackend.failures["/api/folders"] = 500
        reel.moveTo("Trips")
        waitFor { ShadowToast.getTextOfLatestToast() == "Creation failed: 500" }
        reel.finish()
        // After a failed move, the result carries no updated bookmark.
        assertNull(shadowOf(reel).resultIntent.getStringExtra("updated_bookmark_json"))

        StubBackend.failures.clear()
        // Home opens it from the few fields a chat source has: not on Home's page, it is fetched whole first.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Only an id and a title are passed.
        home.openBookmarkDetail(JSONObject().put("id", bm.getString("id")).put("title", "A reel"))
        val opened = home.openedForResult()
        assertEquals(ReelDetailActivity::class.java.name, opened.component!!.className)
        val again = Robolectric.buildActivity(ReelDetailActivity::class.java, opened).setup().get()
        again.moveTo("Trips")
        waitFor { ShadowToast.getTextOfLatestToast() == "Moved to Trips ✨" }
        again.finish()
        val data = shadowOf(again).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        // The result asks Home to fetch the bookmark again by its id.
        assertEquals(bm.getString("id"), data.getStringExtra("refetch_bookmark_id"))
        // What Home does with the result: the new folder joins its strip.
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, data)
        val strip = home.findViewById<LinearLayout>(R.id.folderStripScrollInner)
        // In each folder chip, child 1 is the name label.
        waitFor { (0 until strip.childCount).any { ((strip.getChildAt(it) as LinearLayout).getChildAt(1) as TextView).text == "Trips" } }
        // The handler patches only the row whose id matches. org.json's JSONObject has no equals
        // override, so the check on rows[0] shows the other row is the very same object, left
        // untouched.
        val rows = BookmarkUpdateHandler(data.getStringExtra("updated_bookmark_id")!!, data, null)(listOf(other, bm))
        assertEquals("Trips", rows[1].getJSONArray("folders").getJSONObject(0).getString("name"))
        assertEquals(other, rows[0])
    }

    @Test
    fun aDeleteTheServerRefusesKeepsEachScreenOpen() {
        // One bookmark per kind of screen: read, shop, reel and watch.
        listOf(bookmark("https://blog.example/kept", "Kept", "intent-read"), bookmark("https://www.amazon.in/kept/dp/B0K", "Kept", "intent-buy"),
            bookmark("https://www.instagram.com/reel/Cx3/", "Kept", "intent-reel"), bookmark("https://www.youtube.com/watch?v=kP4eL2mWq07", "Kept")
        ).forEach { bm ->
            val screen = open(bm)
            // Fails only this bookmark's own delete path.
            StubBackend.failures["/api/bookmarks/${bm.getString("id")}"] = 500
            ShadowToast.reset()
            screen.button("Delete").performClick()
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "Delete failed: 500" }
            // On a refused delete the screen stays open and the stub keeps the bookmark.
            assertFalse(screen.isFinishing)
            assertFalse(stored(bm) == null)
        }
    }

    @Test
    fun anExpiredSessionSignsOutInsteadOfDeleting() {
        // A session that expired 10 s ago, with a refresh token the stub does not know.
        signIn(ttlSeconds = -10, refresh = "unknown")
        val bm = bookmark("https://www.instagram.com/reel/Cx2/", "Kept", "intent-reel")
        val reel = open(bm)
        reel.button("Delete").performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { reel.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(reel).nextStartedActivity.component!!.className)
        // The screen closes and Login starts, but the bookmark is still stored: the delete never
        // went through.
        assertFalse(stored(bm) == null)
    }
}
