/*
 * Tests the reader and how detail screens open it, under Robolectric with StubBackend as the
 * backend. Each test seeds a bookmark into the stub, opens the detail activity ContentUtils picks
 * for it, clicks a button and builds ReaderActivity from the started intent. The page side is
 * played by the test: helpers call methods on the "AvanReader" JavaScript interface by reflection,
 * answer evaluateJavascript callbacks, and call WebViewClient.onPageFinished by hand. Dialogs are
 * driven through their list items and buttons. Assertions read stub lists, SharedPreferences,
 * files under filesDir and the last script the WebView received.
 */
package com.meltano.link

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend
import stubs.objects

@RunWith(RobolectricTestRunner::class)
class ReaderTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val url = "https://www.app.example/articles/slow-reading"
    /**
     * The page text the tests hand back when the reader asks for the page's content. Its middle
     * sentence is the answer Ask is expected to pick.
     */
    private val text = "Slow reading is a habit. It helps memory because the reader pauses. Fast skimming misses details."

    @Before
    fun setUp() { signIn() }

    /**
     * Each intent becomes a tag whose name and slug are both the given string, all of type intent.
     */
    private fun bookmark(url: String, platform: String = "", vararg intents: String): JSONObject {
        val tags = intents.map { JSONObject().put("name", it).put("slug", it).put("type", "intent") }
        val bm = JSONObject().put("id", StubBackend.newId()).put("user_id", "user-1").put("url", url)
            .put("title", "Slow reading").put("source_platform", platform).put("tags", JSONArray(tags))
        // Stores a copy parsed from the JSON text, so later changes to the stub entry and to the
        // returned object do not reach each other.
        StubBackend.list("bookmarks").put(JSONObject(bm.toString()))
        return bm
    }

    /**
     * Reassigned by every readerFrom call, so pause and other lifecycle steps act on the most
     * recently opened reader.
     */
    private lateinit var readerController: ActivityController<ReaderActivity>

    /** Home opens the detail screen; its [button] opens the reader. */
    private fun readerFrom(bm: JSONObject, button: String = "Read"): ReaderActivity {
        // The detail screen class is whatever ContentUtils returns for this bookmark and its URL,
        // so a PDF and a web page can open different screens.
        val cls = ContentUtils.resolveDetailActivity(bm, bm.getString("url"))
        @Suppress("UNCHECKED_CAST")
        val detail = Robolectric.buildActivity(cls as Class<Activity>, Intent(app, cls).putExtra("bookmark_json", bm.toString())).setup().get()
        detail.window.decorView.all().filterIsInstance<TextView>().first { it.text.toString() == button }.performClick()
        val started = shadowOf(detail).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, started.component!!.className)
        readerController = Robolectric.buildActivity(ReaderActivity::class.java, started).setup()
        return readerController.get()
    }

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * single fails if the reader shows no WebView or more than one.
     */
    private fun ReaderActivity.web() = window.decorView.all().filterIsInstance<WebView>().single()
    /**
     * Uses the last match in tree order, so when two views share a label, the one later in the
     * tree, such as a newly added panel button, is tapped.
     */
    private fun ReaderActivity.tap(label: String) = window.decorView.all().filterIsInstance<TextView>().last { it.text.toString() == label }.performClick()
    /** The page's script: the JavaScript bridge the reader gives the page. */
    private fun ReaderActivity.page(method: String, vararg args: Any) {
        val bridge = shadowOf(web()).getJavascriptInterface("AvanReader")
        // Picks the first public method with that name, so overloads would be chosen arbitrarily.
        // The arguments must match its parameters in count and type.
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
        waitFor { true }
    }
    /** Answers the reader's last script with [value], as the page would. */
    @Suppress("UNCHECKED_CAST")
    private fun ReaderActivity.answerScript(value: String) {
        waitFor { shadowOf(web()).lastEvaluatedJavascriptCallback != null }
        (shadowOf(web()).lastEvaluatedJavascriptCallback as ValueCallback<String>).onReceiveValue(JSONObject.quote(value))
    }
    /**
     * The cast fails if the newest dialog is not an AndroidX AlertDialog.
     */
    private fun dialog(): AlertDialog { waitFor { true }; return ShadowDialog.getLatestDialog() as AlertDialog }
    /**
     * Finds the item whose toString equals item and reports a click at that index with no view.
     */
    private fun pick(item: String) = dialog().listView.let { lv ->
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == item }
        lv.performItemClick(null, i, i.toLong())
    }
    private fun annotations() = StubBackend.list("annotations").objects()

    @Test
    fun readerLoadsThePageRestoresAndKeepsProgress() {
        val bm = bookmark(url, "", "intent-read")
        // Saved progress points at part-2 at 40 percent, so the reader must open part-2 and not
        // the bookmark's own URL.
        StubBackend.list("reading_progress").put(JSONObject().put("bookmark_id", bm.getString("id")).put("user_id", "user-1")
            .put("current_url", "$url/part-2").put("scroll_percent", 40).put("visited_urls", JSONArray().put(url).put("$url/part-2")))
        val reader = readerFrom(bm)
        waitFor { shadowOf(reader.web()).lastLoadedUrl == "$url/part-2" }
        // The reader keeps the scroll percent and current URL in reader_prefs under keys built
        // from the bookmark id.
        reader.page("onScroll", 65)
        val prefs = app.getSharedPreferences("reader_prefs", Context.MODE_PRIVATE)
        assertEquals(65, prefs.getInt("bm_${bm.getString("id")}_pct", 0))
        assertEquals("$url/part-2", prefs.getString("bm_${bm.getString("id")}_url", null))
        // Leaving the reader keeps the place on the backend too.
        readerController.pause()
        waitFor { StubBackend.list("reading_progress").objects().single { it.getString("bookmark_id") == bm.getString("id") }.optInt("scroll_percent") == 65 }
    }

    @Test
    fun highlightsAreSavedComeBackAndOneIsDeleted() {
        val bm = bookmark(url, "", "intent-read")
        val reader = readerFrom(bm)
        // The last argument equals the selected text's length, 23 here and 17 below.
        reader.page("onTextSelected", "Slow reading is a habit", "", "", 23)
        // Choosing Green stores that colour as #bbf7d0 on the first annotation.
        pick("Highlight"); pick("Green")
        waitFor { annotations().size == 1 }
        reader.page("onTextSelected", "the reader pauses", "", "", 17)
        // This path asks for the note first, then the colour, so the note text reaches the second
        // annotation.
        pick("Add Note & Highlight")
        dialog().window!!.decorView.all().filterIsInstance<EditText>().single().setText("why it works")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pick("Yellow")
        waitFor { annotations().size == 2 }
        assertEquals("#bbf7d0", annotations()[0].getString("color"))
        assertEquals("why it works", annotations()[1].getString("note"))

        val again = readerFrom(bm)
        // Tapping the mark opens its panel once the reader has fetched the highlights.
        waitFor {
            again.page("onAnnotationClick", annotations()[1].getString("id"))
            again.window.decorView.all().any { it is TextView && it.text.toString() == "why it works" }
        }
        // Deleting asks for confirmation, and only the highlight that was tapped is removed.
        again.tap("Delete Highlight")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { annotations().size == 1 }
        assertEquals("Slow reading is a habit", annotations()[0].getString("selected_text"))
    }

    @Test
    fun savedHighlightsWithQuotesReachThePageAndThePdfViewerWhole() {
        fun saved(bm: JSONObject, text: String, note: String) = StubBackend.list("annotations").put(JSONObject().put("id", StubBackend.newId())
            .put("bookmark_id", bm.getString("id")).put("user_id", "user-1").put("selected_text", text).put("note", note))
        // Longer than 120 characters, with an apostrophe near the end so a quote lands around the
        // cut.
        val said = "Slow reading is a habit. It helps memory because the reader pauses, and a pause gives the mind time to store the reader's find."
        val page = bookmark(url, "", "intent-read")
        saved(page, said, "")
        val reader = readerFrom(page)
        shadowOf(reader.web()).webViewClient.onPageFinished(reader.web(), url)
        waitFor { "var search=" in shadowOf(reader.web()).lastEvaluatedJavascript.orEmpty() }
        // The page searches for the highlight's first 120 characters, the quote at the cut included.
        assertEquals(said.take(120), JSONTokener(shadowOf(reader.web()).lastEvaluatedJavascript.substringAfter("var search=")).nextValue())

        val pdf = bookmark("https://www.app.example/pdfs/field-notes.pdf", "pdf", "intent-read")
        // A note with double quotes and a newline, both of which need escaping on the way into the
        // script.
        saved(pdf, "Field Notes", "He said \"slow\".\nThen stopped.")
        val viewer = readerFrom(pdf)
        waitFor { "setAnnotations(" in shadowOf(viewer.web()).lastEvaluatedJavascript.orEmpty() }
        // setAnnotations receives a string literal whose contents are JSON array text, so it is
        // parsed twice: once as the literal and once as the array.
        val json = JSONTokener(shadowOf(viewer.web()).lastEvaluatedJavascript.substringAfter("setAnnotations(")).nextValue() as String
        assertEquals("He said \"slow\".\nThen stopped.", JSONArray(json).getJSONObject(0).getString("note"))
    }

    @Test
    fun readerOpenedWithoutABookmarkClosesWithoutACrash() {
        // With no bookmark extra the reader finishes during create, and destroy must then run
        // without error.
        val controller = Robolectric.buildActivity(ReaderActivity::class.java, Intent(app, ReaderActivity::class.java)).create()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }

    @Test
    fun defineShowsAKnownWordSavesItAndAnUnknownWordHasNone() {
        val reader = readerFrom(bookmark(url, "", "intent-read"))
        reader.page("onTextSelected", "ephemeral", "", "", 9)
        pick("Define")
        // The definition arrives after a backend call, so the wait covers both the dialog showing
        // and its message view existing.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && dialog().findViewById<TextView>(android.R.id.message) != null }
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("Lasting for a short period of time."))
        // The positive button saves the word to the stub's words list.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { StubBackend.list("words").length() == 1 }
        assertEquals("ephemeral", StubBackend.list("words").getJSONObject(0).getString("word"))

        reader.page("onTextSelected", "zzyzx", "", "", 5)
        pick("Define")
        // A word with no stub definition gives a toast instead of a dialog.
        waitFor { ShadowToast.getTextOfLatestToast() == "No definition found for 'zzyzx'" }
    }

    @Test
    fun askAnswersFromThePageAndReadAloudSpeaksIt() {
        val reader = readerFrom(bookmark(url, "", "intent-read"))
        reader.tap("✦")
        dialog().window!!.decorView.all().filterIsInstance<EditText>().single().setText("Why does it help memory?")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The reader asks the page for its text and answers from it with the one sentence that
        // matches the question.
        reader.answerScript(text)
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == "It helps memory because the reader pauses." }

        waitFor { reader.window.decorView.all().any { it is TextView && it.text == "▶" } }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        // The shadow never initialises TextToSpeech on its own, so success is reported by hand
        // before the play button is used.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        reader.tap("▶")
        // Play asks the page for its text again, and that whole text is what gets spoken.
        reader.answerScript(text)
        waitFor { shadowOf(tts).lastSpokenText == text }
    }

    @Test
    fun offlineSaveWritesTheCopyALaterOpenUses() {
        // No platform and no intents, so the detail screen shows Save offline and Open.
        val bm = bookmark("https://recipes.example/lentil-soup")
        val saver = readerFrom(bm, "Save offline")
        shadowOf(saver.web()).webViewClient.onPageFinished(saver.web(), bm.getString("url"))
        // The HTML the script returns is written to offline/<id>.html under filesDir, after which
        // the saver finishes.
        saver.answerScript("<html><body>Lentil soup, saved</body></html>")
        waitFor { saver.isFinishing }
        assertTrue(File(app.filesDir, "offline/${bm.getString("id")}.html").readText().contains("Lentil soup, saved"))

        val later = readerFrom(bm, "Open")
        // Opening later loads that saved copy through loadDataWithBaseURL rather than fetching the
        // URL.
        assertTrue(shadowOf(later.web()).lastLoadDataWithBaseURL.data.contains("Lentil soup, saved"))
    }

    @Test
    fun aPdfsEnrichAndThumbnailReachTheBackend() {
        val bm = bookmark("https://www.app.example/pdfs/field-notes.pdf", "pdf", "intent-read")
        val reader = readerFrom(bm)
        // A pdf bookmark opens the bundled pdf.js viewer page; the worker script must also be
        // bundled.
        assertEquals("file:///android_asset/reader_pdf.html", shadowOf(reader.web()).lastLoadedUrl)
        assertTrue(app.assets.open("reader_pdf.html").reader().readText().contains("function getPdfTextSample("))
        assertTrue(app.assets.open("pdfjs/pdf.worker.min.js").available() > 0)
        reader.tap("↻")
        // After ↻ the page sends a text sample, and its first line becomes the bookmark's title in
        // the stub.
        reader.page("onPdfTextSample", "Field Notes on Reading\nChapter one")
        waitFor { ShadowToast.getTextOfLatestToast() == "Metadata updated ✓" }
        assertEquals("Field Notes on Reading", StubBackend.list("bookmarks").objects().first { it.getString("id") == bm.getString("id") }.getString("title"))
        // A thumbnail sent from the page must add a row to the stub's thumbnails list and write a
        // jpg for the bookmark under filesDir.
        reader.page("onThumbnail", "AAEC")
        waitFor { StubBackend.list("thumbnails").length() == 1 }
        waitFor { File(app.filesDir, "thumbnails/${bm.getString("id")}.jpg").exists() }
    }
}
