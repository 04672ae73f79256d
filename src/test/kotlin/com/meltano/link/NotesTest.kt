/*
 * Drives the notes screens end to end under Robolectric against StubBackend. Each test signs in,
 * optionally seeds the stub, starts RouterActivity and follows each started intent into Home, a
 * folder screen, the note detail, the editor or the ask sheet. The private helpers find rows,
 * chips and buttons by walking the view tree and matching text. They force a fixed 1080x4000
 * layout so RecyclerView children exist, and they reach into ItemTouchHelper's callback to stand
 * in for swipes. Assertions check both the screen and the stub's stored lists. Tests that race
 * background work act while holding the StubBackend monitor, then join the worker threads that
 * appeared.
 */
package com.meltano.link

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend
import stubs.objects

/**
 * The Robolectric runner supplies the shadows used throughout: started-intent records, the main
 * looper, toasts, popups and WebView state.
 */
@RunWith(RobolectricTestRunner::class)
class NotesTest {

    /**
     * Flattens a view tree depth-first with each ViewGroup listed before its descendants, so a
     * later first { } returns the outermost match. A plain View yields a one-element list.
     */
    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /**
     * Collects the text of every TextView in the subtree, which includes EditTexts and text
     * buttons. The callers test membership with "in", which needs one whole text to equal the
     * string.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * The list's children can only be read through getChildAt after a measure and layout pass. The
     * exact 1080x4000 specs make the list bind its rows, and the tall height keeps every row of
     * these seeded lists on screen at once.
     */
    private fun laidOut(rv: RecyclerView): RecyclerView {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv
    }

    /** The note rows on screen, by title. */
    private fun noteRows(rv: RecyclerView): Map<String, NoteListAdapter.NoteVH> =
        (0 until laidOut(rv).childCount).mapNotNull { rv.getChildViewHolder(rv.getChildAt(it)) as? NoteListAdapter.NoteVH }
            .associateBy { it.titleView.text.toString() }

    /**
     * Consumes the next intent the shadow recorded for from and checks its target class. It then
     * builds the activity from that same intent, so its extras reach the new screen. If nothing
     * was started, the call fails.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** The app's start with the seeded account signed in, the stub first given [seed]: RouterActivity hands over to Home. */
    private fun openHome(seed: () -> Unit = {}): HomeActivity {
        signIn()
        seed()
        // Only the intent RouterActivity starts decides where the test goes, and next fails unless
        // that intent names HomeActivity.
        val router = Robolectric.buildActivity(RouterActivity::class.java).setup().get()
        val home = next(router, HomeActivity::class.java).get()
        // The Notes chip shows them.
        waitFor { views(home.findViewById(R.id.intentFilters)).any { "Notes" in texts(it) } }
        // Matches on the start of the text, so the chip is still found when something follows the
        // word Notes on its label.
        views(home.findViewById(R.id.intentFilters)).first { it is TextView && it.text.startsWith("Notes") }.performClick()
        return home
    }

    /**
     * Waits for more than one item, because item 0 is the folder chip strip that chip reads. Once
     * the count passes one, something beyond that first item has been bound.
     */
    private fun homeList(home: HomeActivity): RecyclerView {
        val rv = home.findViewById<RecyclerView>(R.id.notesRecyclerView)
        waitFor { (rv.adapter?.itemCount ?: 0) > 1 }
        return laidOut(rv)
    }

    /**
     * Child 0 of the home list is itself a RecyclerView holding the folder chips. The result is
     * the outermost clickable view whose subtree has a text equal to name, so the click reaches
     * the chip and not only its label.
     */
    private fun chip(rv: RecyclerView, name: String) =
        views(laidOut(rv).getChildAt(0) as RecyclerView).first { it.isClickable && name in texts(it) }

    /**
     * seed runs after sign-in and before RouterActivity starts, so the extra stub data is there
     * for the first load. Clicking the chip must start NoteWrapperDetailActivity.
     */
    private fun openFolder(name: String, seed: () -> Unit = {}): ActivityController<NoteWrapperDetailActivity> {
        val home = openHome(seed)
        chip(homeList(home), name).performClick()
        return next(home, NoteWrapperDetailActivity::class.java)
    }

    /**
     * Takes the first RecyclerView in the folder's view tree and waits until the visible titles
     * equal titles exactly, so any extra or missing row keeps it waiting.
     */
    private fun folderList(folder: Activity, titles: Set<String>): RecyclerView {
        val rv = views(folder.window.decorView).filterIsInstance<RecyclerView>().first()
        waitFor { noteRows(rv).keys == titles }
        return rv
    }

    /**
     * Clicks the first TextView in the latest popup whose text ends with label, so a popup entry
     * with a prefix before the folder name still matches.
     */
    private fun pickInPopup(label: String) {
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        views(popup.contentView).filterIsInstance<TextView>().first { it.text.toString().endsWith(label) }.performClick()
    }

    /**
     * Reads the stub's stored notes directly rather than the screen. The result is null once a
     * note is deleted, which the swipe test checks.
     */
    private fun note(id: String) = StubBackend.list("notes").objects().firstOrNull { it.optString("id") == id }

    /**
     * ItemTouchHelper is itself an item decoration on the list it is attached to, so it is found
     * among the decorations. Its callback sits in the private AndroidX field mCallback, read here
     * by reflection.
     */
    private fun itemTouch(rv: RecyclerView): ItemTouchHelper.Callback {
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    }

    /** What ItemTouchHelper does once a row is swiped off: the app's own callback takes it. */
    private fun swipe(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
        // Nonzero movement flags show that the app lets this row be swiped. onSwiped is then
        // called directly, with no gesture or animation involved.
        assertTrue(itemTouch(rv).getMovementFlags(rv, vh) != 0)
        itemTouch(rv).onSwiped(vh, ItemTouchHelper.LEFT)
    }

    @Test
    fun homeShowsFoldersAndNotesAndMovesANote() {
        val home = openHome()
        val rv = homeList(home)
        // The seed has two notes in Ideas and one in Work, so the chips read 2 and 1 and the list
        // header counts 3 notes in all.
        assertTrue("2 notes" in texts(chip(rv, "Ideas")) && "1 notes" in texts(chip(rv, "Work")))
        assertTrue("All notes · 3" in texts(rv))
        val rows = noteRows(rv)
        assertEquals(listOf("Garden plan", "Standup", "Reading list"), rows.keys.toList())
        // The row label shows the folder name in upper case.
        assertEquals("IDEAS", rows.getValue("Garden plan").wrapperLabel.text.toString())

        // Moving Garden plan from Ideas to Work must change its wrapper_id in the stub, relabel
        // the row WORK, and shift the chip counts from 2 and 1 to 1 and 2.
        rows.getValue("Garden plan").moveBtn.performClick()
        pickInPopup("Work")
        waitFor { note("note-garden")!!.optString("wrapper_id") == "w-work" }
        waitFor { noteRows(rv)["Garden plan"]?.wrapperLabel?.text?.toString() == "WORK" }
        assertTrue("1 notes" in texts(chip(rv, "Ideas")) && "2 notes" in texts(chip(rv, "Work")))

        // Tapping a row opens NoteDetailActivity with the note passed as JSON in the bookmark_json
        // extra.
        noteRows(rv).getValue("Standup").root.performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(NoteDetailActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getStringExtra("bookmark_json")!!.contains("note-standup"))
    }

    @Test
    fun aDragThatStartsOnAFolderChipScrollsTheStrip() {
        // Thirty extra folders make the chip strip far wider than the 1080 px the list is laid out
        // at, so the strip has room to scroll.
        val home = openHome { (1..30).forEach { StubBackend.list("note_wrappers").put(JSONObject().put("id", "w-$it").put("user_id", "user-1").put("name", "Folder $it")) } }
        val strip = homeList(home).getChildAt(0) as RecyclerView
        val work = chip(homeList(home), "Work")
        // The touch starts at the horizontal centre of the Work chip, so the down event lands on a
        // chip and not on empty strip.
        val x = work.left + work.width / 2f
        (0..10).forEach { i ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 10) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            // Eleven events 16 ms apart, each 20 px further left: a down, nine moves and an up,
            // 200 px in total. The drag must still scroll the strip even though it began on a
            // clickable chip.
            strip.dispatchTouchEvent(MotionEvent.obtain(0, i * 16L, action, x - i * 20, work.top + 10f, 0))
        }
        assertTrue(strip.computeHorizontalScrollOffset() > 0)
    }

    @Test
    fun folderListsSearchesSwipesTheRightNoteAndMovesOne() {
        // Ideas holds Garden plan and Reading list. Only Reading list's text contains "bread", so
        // the filter must leave that row alone.
        val folder = openFolder("Ideas").get()
        val rv = folderList(folder, setOf("Garden plan", "Reading list"))
        val search = views(folder.window.decorView).filterIsInstance<EditText>().first()
        search.setText("bread")
        // Advances the main looper clock by 300 ms, so search work posted with a delay of up to
        // that long runs before the rows are checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        folderList(folder, setOf("Reading list"))
        search.setText("")
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        folderList(folder, setOf("Garden plan", "Reading list"))

        // Rows 0 and 1 are headers, which do not swipe; the swiped row is the note removed.
        assertEquals(0, itemTouch(rv).getMovementFlags(rv, rv.getChildViewHolder(rv.getChildAt(0))))
        // Swiping the Reading list row must remove note-books from the stub while note-garden
        // stays, which shows the swiped row maps to the right note.
        swipe(rv, noteRows(rv).getValue("Reading list"))
        folderList(folder, setOf("Garden plan"))
        assertEquals(null, note("note-books"))
        assertTrue(note("note-garden") != null)

        // A delete the server refuses leaves the note.
        StubBackend.failures["/api/notes/note-garden"] = 500
        swipe(rv, noteRows(rv).getValue("Garden plan"))
        waitFor { ShadowToast.getTextOfLatestToast() == "Could not delete note" }
        // After the refused delete the row is still shown.
        assertEquals(setOf("Garden plan"), noteRows(rv).keys)
        StubBackend.failures.clear()

        // The move popup offers the folders.
        noteRows(rv).getValue("Garden plan").moveBtn.performClick()
        // Moving the folder's only note to Work empties the list, so the empty-state text appears
        // and the stub holds the new wrapper_id.
        pickInPopup("Work")
        waitFor { "No notes yet. Tap + Note to add one." in texts(folder.window.decorView) }
        assertEquals("w-work", note("note-garden")!!.optString("wrapper_id"))
    }

    @Test
    fun previewRendersTheFoldersMarkdownWithMarked() {
        val folder = openFolder("Ideas").get()
        folderList(folder, setOf("Garden plan", "Reading list"))
        views(folder.window.decorView).filterIsInstance<TextView>().first { it.text == "Preview" }.performClick()
        val view = views(folder.window.decorView).filterIsInstance<WebView>().first()
        val web = shadowOf(view)
        // The preview loads a bundled asset page.
        waitFor { web.lastLoadedUrl == "file:///android_asset/note_preview.html" }
        // The test calls onPageFinished itself. The app answers by evaluating renderContent with
        // the folder's markdown, in which each note title appears as a second-level heading.
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        val js = web.lastEvaluatedJavascript
        assertTrue(js.startsWith("renderContent(") && "## Garden plan" in js && "Plant tomatoes in April." in js && "Borrow the bread book." in js)
        val page = folder.assets.open("note_preview.html").reader().readText()
        // Checks that the asset page defines the functions the app calls, loads the marked script,
        // and parses with marked.parse.
        assertTrue(listOf("renderContent", "appendContent", "showLoadMore", "hideLoadMore", "marked.umd.js").all { it in page })
        assertTrue("marked.parse" in page && "markdown parser" in folder.assets.open("marked.umd.js").reader().readText())
    }

    @Test
    fun previewLoadsMoreNotesWhileAResumeReloadsTheFolder() {
        // Seven titles in all: the two seeded Ideas notes plus five added ones, each titled by its
        // first heading.
        val titles = (1..5).map { "Idea $it" }.toSet() + setOf("Garden plan", "Reading list")
        val controller = openFolder("Ideas") { (1..5).forEach { StubBackend.list("notes").put(JSONObject().put("id", "note-$it").put("user_id", "user-1")
            .put("wrapper_id", "w-ideas").put("created_at", "2026-11-0${it}T09:00:00Z").put("content", "# Idea $it\nMore on it.")) } }
        val folder = controller.get()
        folderList(folder, titles)
        views(folder.window.decorView).filterIsInstance<TextView>().first { it.text == "Preview" }.performClick()
        val view = views(folder.window.decorView).filterIsInstance<WebView>().first()
        waitFor { shadowOf(view).lastLoadedUrl != null }
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        // The folder reloads on resume while the next notes are on their way: the stub holds those until the reload shows.
        val lost = uncaught {
            val before = Thread.getAllStackTraces().keys
            // The pause and resume, done while holding the StubBackend monitor, start the folder
            // reload. The new plain threads, named "Thread-" followed by a number by default, are
            // then joined, so that reload has ended before the scroll.
            synchronized(StubBackend) { controller.pause().resume() }
            (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join() }
            synchronized(StubBackend) {
                view.scrollTo(0, 100)
                // Scrolling the preview asks for more notes. The loop spins until some thread has
                // fetchBatch on its stack, so the load-more fetch has begun before the main looper
                // runs its posted work.
                while (Thread.getAllStackTraces().values.none { s -> s.any { it.methodName == "fetchBatch" } }) Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            waitFor { "appendContent(" in shadowOf(view).lastEvaluatedJavascript }
        }
        assertEquals(emptyList<Throwable>(), lost)
        // The appended batch must contain the added notes, starting with Idea 1.
        assertTrue("## Idea 1" in shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun newNoteWrittenInAFolderShowsThere() {
        val controller = openFolder("Work")
        val folder = controller.get()
        folderList(folder, setOf("Standup"))
        views(folder.window.decorView).filterIsInstance<TextView>().first { it.text == "+ Note" }.performClick()
        val editor = next(folder, NoteEditorActivity::class.java).get()
        // The editor header names the folder the note is written into.
        assertTrue("New note · 💼 Work" in texts(editor.window.decorView))

        val input = views(editor.window.decorView).filterIsInstance<EditText>().first()
        StubBackend.failures["/api/notes/upload"] = 500
        input.setText("# Budget\nReview the budget on Monday.")
        views(editor.window.decorView).filterIsInstance<TextView>().first { it.text == "Save" }.performClick()
        // With the upload path failing, saving shows a toast and the editor stays open, so the
        // typed text is not lost.
        waitFor { ShadowToast.getTextOfLatestToast() == "Failed to save note" }
        assertFalse(editor.isFinishing)

        StubBackend.failures.clear()
        views(editor.window.decorView).filterIsInstance<TextView>().first { it.text == "Save" }.performClick()
        waitFor { editor.isFinishing }
        // The folder screen only shows Budget after pause and resume, the title taken from the
        // note's first heading.
        controller.pause().resume()
        folderList(folder, setOf("Standup", "Budget"))
    }

    @Test
    fun noteOpensIsEditedAndAskAnswersFromItsText() {
        val home = openHome()
        noteRows(homeList(home)).getValue("Garden plan").root.performClick()
        val controller = next(home, NoteDetailActivity::class.java)
        val detail = controller.get()
        // The detail shows the note's raw markdown, heading line first.
        waitFor { texts(detail.window.decorView).any { it.startsWith("# Garden plan\nPlant tomatoes in April.") } }

        views(detail.window.decorView).filterIsInstance<TextView>().first { it.text == "✏ Edit" }.performClick()
        val editor = next(detail, NoteEditorActivity::class.java).get()
        val input = views(editor.window.decorView).filterIsInstance<EditText>().first()
        waitFor { input.text.startsWith("# Garden plan") }
        input.setText("# Garden plan\nPlant peppers in May.\nWater them weekly.")
        views(editor.window.decorView).filterIsInstance<TextView>().first { it.text == "Save" }.performClick()
        waitFor { editor.isFinishing }
        // Saving from the editor writes the new content to the stub.
        assertTrue(note("note-garden")!!.optString("content").contains("peppers"))

        // Resuming the detail reloads the note, so both the text shown and the ask sheet use the
        // edited content.
        controller.pause().resume()
        waitFor { texts(detail.window.decorView).any { it.contains("Plant peppers in May.") } }
        views(detail.window.decorView).filterIsInstance<TextView>().first { it.text == "✦ Ask" }.performClick()
        detail.supportFragmentManager.executePendingTransactions()
        val sheet = detail.supportFragmentManager.findFragmentByTag("note_ask")!!.requireView()
        // The answer is the sentence in the note that mentions peppers.
        assertEquals("Plant peppers in May.", ask(sheet, "When do the peppers go in?"))
    }

    /** Asks [question] in a note's ask sheet, the first question there: its answer. */
    private fun ask(sheet: View, question: String): String {
        sheet.findViewById<EditText>(R.id.chatInput).setText(question)
        sheet.findViewById<ImageView>(R.id.btnSend).performClick()
        val messages = sheet.findViewById<RecyclerView>(R.id.messagesRecycler).adapter as AiChatAdapter
        // Two messages means the question and one reply. Index 1 must be an Ai message, or the
        // cast fails.
        waitFor { messages.messages.size == 2 }
        return (messages.messages[1] as AiChatAdapter.ChatMessage.Ai).answer
    }

    @Test
    fun askKeepsItsNoteWhenRecreatedAndEndsQuietlyWhenClosed() {
        val home = openHome()
        noteRows(homeList(home)).getValue("Garden plan").root.performClick()
        val controller = next(home, NoteDetailActivity::class.java)
        views(controller.get().window.decorView).filterIsInstance<TextView>().first { it.text == "✦ Ask" }.performClick()
        controller.get().supportFragmentManager.executePendingTransactions()
        // Recreating the activity must keep the sheet under the tag note_ask, still tied to the
        // same note.
        val detail = controller.recreate().get()
        val sheet = detail.supportFragmentManager.findFragmentByTag("note_ask")!!.requireView()
        assertEquals("Plant tomatoes in April.", ask(sheet, "When to plant tomatoes?"))

        // With no coins left the next question is refused, and the sheet is closed before that answer comes: it ends quietly.
        StubBackend.db.put("coin_history", JSONArray())
        sheet.findViewById<EditText>(R.id.chatInput).setText("And the basil?")
        val before = Thread.getAllStackTraces().keys
        // Send and close happen inside the monitor, so the sheet is gone before the refused answer
        // can arrive. Joining the new threads afterwards lets that answer land on a closed sheet.
        synchronized(StubBackend) {
            sheet.findViewById<ImageView>(R.id.btnSend).performClick()
            sheet.findViewById<ImageView>(R.id.btnClose).performClick()
        }
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join() }
        waitFor { detail.supportFragmentManager.findFragmentByTag("note_ask") == null }
    }
}
