/*
 * Drives Home through a signed-in launch and checks the folder strip above the list and the
 * multi-select bar. home() starts at RouterActivity, builds HomeActivity from the intent the
 * router started, and waits until the first page and the five folder cards are shown. Every test
 * begins from that state. Selection tests then long-press one row and tap others, and check both
 * the list and StubBackend's stored bookmarks after a bulk delete, move or play.
 */
package com.meltano.link

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.meltano.link.music.AudioPlayerActivity
import com.meltano.link.music.model.AudioTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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

/** Home's folder strip (covers, picking a folder) and multi-select with bulk delete, move and play. */
@RunWith(RobolectricTestRunner::class)
class FolderStripSelectionTest {

    /**
     * Read on each access, so it is always the application of the test that is currently running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** Signed in, from RouterActivity to Home, with the first page and the folder strip shown. */
    private fun home(): HomeActivity {
        // Signing in must come first, because the router decides where to go from the sign-in
        // state.
        signIn()
        val router = Robolectric.buildActivity(RouterActivity::class.java, Intent(app, RouterActivity::class.java)).setup().get()
        // Home is built from the intent the router queued, so any extras the router forwards reach
        // it unchanged.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(router).nextStartedActivity).setup().get()
        // 21 rows are the 20 bookmarks of the first page plus the Load More row. The strip holds
        // five folder cards.
        waitFor { home.rows() == 21 && home.strip().childCount == 5 }
        return home
    }

    private fun HomeActivity.rows() = list.adapter!!.itemCount
    private fun HomeActivity.strip() = findViewById<LinearLayout>(R.id.folderStripScrollInner)
    /**
     * Each card is a LinearLayout whose child 0 is the cover ImageView and whose child 1 is the
     * name TextView. first throws if no card has that name.
     */
    private fun HomeActivity.card(name: String) = (0 until strip().childCount).map { strip().getChildAt(it) as LinearLayout }
        .first { (it.getChildAt(1) as TextView).text == name }

    private fun HomeActivity.row(position: Int): View = list.row(position)

    /**
     * The Load More row has no R.id.title, so the safe call yields null and its entry reads
     * "null".
     */
    private fun HomeActivity.titles() = (0 until rows()).map { row(it).findViewById<TextView>(R.id.title)?.text.toString() }

    /** A long press selects the first row; taps add the others. */
    private fun HomeActivity.select(vararg positions: Int) {
        // The long press turns selection on. After that, a plain tap toggles a row instead of
        // opening it.
        row(positions[0]).performLongClick()
        positions.drop(1).forEach { row(it).performClick() }
        assertEquals(View.VISIBLE, findViewById<View>(R.id.selectionHeader).visibility)
        // The header counts the positions passed in, e.g. select(0, 1) expects "2 selected".
        assertEquals("${positions.size} selected", findViewById<TextView>(R.id.selectionTitle).text.toString())
    }

    /**
     * Returns null once the server no longer holds that id, which is what the delete checks rely
     * on.
     */
    private fun serverBookmark(id: String) = StubBackend.list("bookmarks").objects().firstOrNull { it.optString("id") == id }

    @Test
    fun stripShowsTheFoldersWithCoversOfTheirFirstBookmark() {
        val home = home()
        val names = (0 until home.strip().childCount).map { ((home.strip().getChildAt(it) as LinearLayout).getChildAt(1) as TextView).text.toString() }
        assertEquals(listOf("Cooking", "Work", "Travel", "Reading list", "Recipes"), names)
        fun cover(name: String) = home.card(name).getChildAt(0) as ImageView
        // Covers may appear later than the cards, so the test waits for the three folders that
        // have bookmarks before it looks at the empty one.
        waitFor { listOf("Cooking", "Work", "Travel").all { cover(it).drawable != null } }
        // An empty folder has no bookmark to take a cover from.
        assertNull(cover("Recipes").drawable)

        home.findViewById<View>(R.id.btnFolderToggle).performClick()
        // The toggle's visibility change is posted work, so the main looper must run it before the
        // strip is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, home.findViewById<View>(R.id.folderStrip).visibility)
    }

    @Test
    fun pickingAFolderShowsAllItsBookmarksAndTheChipClearsIt() {
        val home = home()
        home.card("Travel").performClick()
        // 7 rows means the filtered list has no Load More row, and it includes links beyond the
        // first 20 of the whole list.
        waitFor { home.rows() == 7 }
        // Two of the folder's links are past the first page of the whole list.
        assertEquals(listOf("Kyoto in autumn: a walking guide", "Lisbon viewpoints", "Packing a carry-on in 60 seconds",
            "Night trains across Europe", "Travel backpack, 40 litres", "Learning Japanese kana in a month",
            "Cycling routes along the coast"), home.titles())
        val chip = home.findViewById<TextView>(R.id.activeFolderChip)
        assertEquals(View.VISIBLE, chip.visibility)
        assertTrue(chip.text.contains("Travel"))

        chip.performClick()
        // Clearing the folder brings back the paged list of 20 plus Load More. The total count is
        // still 26.
        waitFor { home.rows() == 21 }
        assertEquals(View.GONE, chip.visibility)
        assertEquals("26 links", home.findViewById<TextView>(R.id.bookmarkCount).text.toString())
    }

    @Test
    fun deletingTwoSelectedRemovesThemOnTheServerAndInTheList() {
        val home = home()
        home.select(0, 1)
        home.findViewById<View>(R.id.btnBulkDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Deleted 2 links" }
        assertNull(serverBookmark("bm-01"))
        assertNull(serverBookmark("bm-02"))
        // After bm-01 and bm-02 are removed, bm-03 moves up to the top. The count falls from 26 to
        // 24.
        assertEquals("Cast iron skillet, 26 cm", home.titles()[0])
        assertFalse(home.titles().contains("Knife skills for beginners"))
        assertEquals("24 links", home.findViewById<TextView>(R.id.bookmarkCount).text.toString())
        assertEquals(View.GONE, home.findViewById<View>(R.id.selectionHeader).visibility)

        // A refused delete keeps that row.
        StubBackend.failures["/api/bookmarks/bm-03"] = 500
        // Selection ended after the first delete, so a new long press is needed to start it again.
        home.select(0)
        home.findViewById<View>(R.id.btnBulkDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The toast counts failures, and the row whose delete returned 500 stays both on the
        // server and in the list.
        waitFor { ShadowToast.getTextOfLatestToast() == "Could not delete 1 link" }
        assertNotNull(serverBookmark("bm-03"))
        assertEquals("Cast iron skillet, 26 cm", home.titles()[0])
    }

    @Test
    fun movingTwoSelectedPutsThemInThePickedFolder() {
        val home = home()
        home.select(0, 2)
        home.findViewById<View>(R.id.btnBulkMove).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // One dialog entry per folder. Position 1 is Work, in the same order as the strip.
        assertEquals(5, dialog.listView.adapter.count)
        assertTrue(dialog.listView.adapter is BulkMoveListAdapter)
        dialog.listView.performItemClick(null, 1, 1)
        waitFor { ShadowToast.getTextOfLatestToast() == "Moved 2 links to Work" }
        // JSONArray.join quotes string elements, so the quotes are trimmed before the id is
        // compared.
        for (id in listOf("bm-01", "bm-03")) assertEquals("f-work", serverBookmark(id)!!.getJSONArray("folder_ids").join(",").trim('"'))
        assertEquals("work", home.row(0).findViewById<TextView>(R.id.folder).text.toString())
        assertEquals("work", home.row(2).findViewById<TextView>(R.id.folder).text.toString())
        // The unselected row between the two moved rows keeps its folder.
        assertEquals("cooking", home.row(1).findViewById<TextView>(R.id.folder).text.toString())
    }

    @Test
    fun bulkPlayOpensThePlayerWithTheSelectedYoutubeLinks() {
        val home = home()
        home.select(0)
        home.findViewById<View>(R.id.btnBulkPlay).performClick()
        // A selection with nothing playable shows a toast and starts no activity.
        assertEquals("None of the selected links can play", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)

        // Selection is still on after the refusal, so these taps add rows 1, 3 and 9 to row 0.
        home.row(1).performClick()
        home.row(3).performClick()
        home.row(9).performClick()
        home.findViewById<View>(R.id.btnBulkPlay).performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(AudioPlayerActivity::class.java.name, started.component!!.className)
        @Suppress("DEPRECATION")
        val queue = started.getParcelableArrayListExtra<AudioTrack>(AudioPlayerActivity.EXTRA_QUEUE)!!
        // The article and the Instagram reel are left out; the video and the short play in list order.
        assertEquals(listOf("knife01", "packing03"), queue.map { it.sourceId })
        assertEquals("Knife skills for beginners", queue[0].title)
        // Starting the player also ends selection.
        assertEquals(View.GONE, home.findViewById<View>(R.id.selectionHeader).visibility)
    }
}
