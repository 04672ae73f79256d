/*
 * Robolectric tests of Home's Explore hub and its highlights modal, starting from RouterActivity
 * and going into Home through the intent it starts. homeController signs in and runs the seed
 * lambda before the router is set up, so Home's first calls see the seeded state. Views are found
 * by a recursive search, by text or by tag. The main looper's clock is moved on in virtual
 * milliseconds to run delayed work such as page turns and frame loading. The highlights pager is
 * driven directly, and slides are read through the view holders of its inner RecyclerView.
 */
package com.meltano.link

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class ExploreHighlightsTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** From the app's start, signed in: RouterActivity opens Home. [seed] changes the stub's state first. */
    private fun startHome(seed: () -> Unit = {}): HomeActivity = homeController(seed).get()

    /**
     * The seed runs after signing in and before the router, so it can change the signed-in user's
     * rows before they are first fetched.
     */
    private fun homeController(seed: () -> Unit = {}): ActivityController<HomeActivity> {
        signIn()
        seed()
        val router = Robolectric.buildActivity(RouterActivity::class.java, Intent(app, RouterActivity::class.java)).setup().get()
        return Robolectric.buildActivity(HomeActivity::class.java, shadowOf(router).nextStartedActivity).setup()
    }

    /**
     * Pre-order and depth-first, returning the first match. The return inside forEach's lambda
     * leaves find itself, because forEach is inline.
     */
    private fun View.find(match: (View) -> Boolean): View? {
        if (match(this)) return this
        if (this is ViewGroup) (0 until childCount).forEach { getChildAt(it).find(match)?.let { v -> return v } }
        return null
    }

    private fun View.withText(text: String) = find { it is TextView && it.text.toString() == text }

    /**
     * By default, moves the main looper 400 ms on and runs whatever falls due.
     */
    private fun settle(ms: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The highlights pager, once the modal shows, turned to [page] (0 is the digest). */
    private fun HomeActivity.highlights(page: Int): Pair<ViewPager2, View> {
        // Any ViewPager2 under the decor view is taken to be the modal's pager.
        waitFor { window.decorView.find { it is ViewPager2 } != null }
        val pager = window.decorView.find { it is ViewPager2 } as ViewPager2
        // Turns the page without animation, so the slide is bound after a single settle.
        pager.setCurrentItem(page, false)
        settle()
        // ViewPager2's child 0 is its inner RecyclerView. The !! throws if no holder is bound for
        // that page.
        val slide = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(page)!!.itemView
        return pager to slide
    }

    /**
     * Returns the stub's own objects, so changing one (as the seed at the visited test does)
     * changes the stored row.
     */
    private fun bookmarks(): List<JSONObject> = StubBackend.list("bookmarks").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun exploreShowsHubCardsAFilterChangesThemAndAReturnWithin30sIsNotFetched() {
        // Two frame URLs, stored on the bookmark as a JSON string under video_frames.
        val frames = (1..2).map { "https://bookmarks.example/img/clip-$it.png" }
        val home = startHome {
            StubBackend.list("bookmarks").put(JSONObject().put("id", "bm-clip").put("user_id", "user-1").put("title", "A clip")
                .put("url", "https://bookmarks.example/videos/clip.mp4").put("source_platform", "localvideo")
                .put("og_image", "https://bookmarks.example/img/clip.png").put("video_frames", JSONArray(frames).toString())
                .put("created_at", "2026-12-15T09:00:00"))
        }
        val hub = home.findViewById<RecyclerView>(R.id.hubRecyclerView)
        waitFor { hub.adapter!!.itemCount == 21 }
        home.findViewById<View>(R.id.navExplore).performClick()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.exploreContainer).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.hubSwipeRefresh).visibility)
        waitFor { ExploreCache.get() != null }
        // The seeded clip's card, kept so the test can check it after the filter takes it off
        // screen.
        val clip = (hub.row(0) as ViewGroup).getChildAt(0)

        home.findViewById<View>(R.id.hubFiltersRow).withText("Youtube")!!.performClick()
        waitFor { hub.adapter!!.itemCount == 5 }
        // The local video's card, gone to the pool, loads no more of its frames.
        settle(1000)
        assertTrue(clip.parent != null && !clip.isAttachedToWindow)
        // The test clears the tag, and 2 s later nothing has set it again, so no frame load
        // reached the recycled card.
        clip.tag = null
        settle(2000)
        assertNull(clip.tag)

        // Home gets its whole list back; Explore, within the 30 s, shows its page without asking.
        home.findViewById<View>(R.id.navHome).performClick()
        assertEquals(View.GONE, home.findViewById<View>(R.id.exploreContainer).visibility)
        waitFor { hub.adapter!!.itemCount == 21 }
        // Any refetch of the list would fail now, so still showing 5 rows proves the kept page was
        // used.
        StubBackend.failures["/api/bookmarks"] = 500
        home.findViewById<View>(R.id.navExplore).performClick()
        // Runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, hub.adapter!!.itemCount)

        // Pull to refresh drops the kept page.
        home.findViewById<SwipeRefreshLayout>(R.id.hubSwipeRefresh).pull()
        // The cache is emptied as soon as the pull is handled.
        assertNull(ExploreCache.get())
    }

    @Test
    fun highlightsShowSlidesAndDotsOpenABookmarkAndClose() {
        val home = startHome()
        val (pager, slide) = home.highlights(1)
        // The digest, then the three oldest links not yet visited.
        assertEquals(4, pager.adapter!!.itemCount)
        // One dot per slide, and the filled one marks page 1 of 4.
        assertEquals("○  ●  ○  ○", home.window.decorView.find { it is TextView && it.text.contains("●") }.let { (it as TextView).text.toString() })
        // The first slide has no image; its page reused for the second shows the second's image.
        @Suppress("UNCHECKED_CAST")
        (pager.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder((pager.getChildAt(0) as RecyclerView).getChildViewHolder(slide), 2)
        assertEquals(View.VISIBLE, slide.findViewWithTag<View>("slideImage").visibility)
        assertNull(slide.findViewWithTag<View>("slideImagePanel").background)
        val (_, second) = home.highlights(2)
        assertEquals("Typography basics for slides", second.findViewWithTag<TextView>("slideTitle").text.toString())

        second.performClick()
        // Not on Home's first page, it is fetched before it opens.
        assertEquals("bm-25", home.openedForResult().getStringExtra("bookmark_id"))
        settle(600)
        // Opening a bookmark also closes the modal, so the pager leaves the window.
        assertFalse(pager.isAttachedToWindow)
        assertTrue(slide.findViewWithTag<View>("slideDoneBtn").visibility == View.VISIBLE)
    }

    @Test
    fun highlightsStopTurningOnceHomeIsClosed() {
        val home = homeController()
        val (pager, _) = home.get().highlights(1)
        // Destroying Home before the clock moves on.
        home.pause().stop().destroy()
        // Thirty virtual seconds pass without a page turn; the pager stays on page 1.
        settle(30_000)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun showMoreOnAYouTubeHighlightListsRecommendations() {
        // Every bookmark except bm-02 is marked visited, so bm-02 is the only unvisited link and
        // fills slide 1.
        val home = startHome { bookmarks().filter { it.getString("id") != "bm-02" }.forEach { it.put("is_visited", true) } }
        val (_, slide) = home.highlights(1)
        val more = slide.findViewWithTag<TextView>("slideMoreLink")
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = ShadowDialog.getLatestDialog().window!!.decorView
        // A recommendation's text is its title, a newline, then its channel.
        val first = list.withText("Dicing an onion: knife skills in two minutes\nKitchen Basics")!!
        assertTrue(list.withText("Sharpening a chef's knife on a whetstone\nKitchen Basics") != null)
        // A video from another channel is not listed.
        assertNull(list.find { it is TextView && it.text.contains("Calm Desk") })

        (first.parent as View).performClick()
        val add = shadowOf(home).nextStartedActivityForResult
        assertEquals(AddBookmarkActivity::class.java.name, add.intent.component!!.className)
        assertEquals("https://www.youtube.com/watch?v=kb-onion", add.intent.getStringExtra("url"))
    }

    @Test
    fun aNetflixLinkIsLabelledNetflix() {
        val home = startHome {
            // The user id is copied from an existing bookmark, so the new row belongs to the
            // signed-in user.
            StubBackend.list("bookmarks").put(JSONObject().put("id", "bm-netflix").put("user_id", bookmarks()[0].getString("user_id"))
                .put("url", "https://www.netflix.com/title/80100172").put("title", "A documentary").put("source_platform", "")
                .put("created_at", "2026-11-28T10:00:00"))
        }
        val (_, slide) = home.highlights(2)
        assertEquals("A documentary", slide.findViewWithTag<TextView>("slideTitle").text.toString())
        // The source_platform is blank, so the label shown comes from the URL's host.
        assertEquals("WATCH · NETFLIX", slide.findViewWithTag<TextView>("slidePlatformLabel").text.toString())
    }
}
