/*
 * Shows the notes of one wrapper, named by the launching intent, as a searchable list and as a
 * scrolling preview page built in a WebView. loadNotes fetches the wrapper's notes and the full
 * wrapper list on a background thread, then replaces allNotes on the UI thread and calls
 * renderList, which builds a new adapter over the first ten notes unless showAll is set. Typing in
 * the search box waits 300 ms of quiet before reloading. togglePreview fetches the content of the
 * first PAGE_SIZE notes in parallel through fetchBatch and hands it to a local HTML page.
 * Scrolling near the page bottom calls loadMoreNotes for the next batch. onResume reloads the
 * list, and back closes the preview search, then the preview, before leaving.
 */
package com.meltano.link

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors

import kotlin.concurrent.thread

import org.json.JSONObject

class NoteWrapperDetailActivity : DetailBaseActivity() {

    companion object {
        /**
         * Keys read in onCreate: a missing id becomes an empty string, a missing name becomes
         * "Notes" and a missing emoji becomes an empty string.
         */
        const val EXTRA_WRAPPER_ID    = "wrapper_id"
        const val EXTRA_WRAPPER_NAME  = "wrapper_name"
        const val EXTRA_WRAPPER_EMOJI = "wrapper_emoji"
    }

    /**
     * Number of notes whose content one preview batch fetches, and also the largest thread count
     * fetchBatch gives its pool.
     */
    private val PAGE_SIZE = 5

    private lateinit var apiClient:       ApiClient
    private lateinit var recyclerView:    RecyclerView
    private lateinit var emptyText:       TextView
    private lateinit var searchInput:     EditText
    private lateinit var noteCountText:   TextView
    private lateinit var showAllChip:     TextView

    /**
     * Set once in onCreate. wrapperId goes into every notes endpoint and into the new-note extras.
     */
    private var wrapperId    = ""
    private var wrapperName  = ""
    private var wrapperEmoji = ""
    /**
     * When false, renderList shows only the first ten notes. The chip sets it to true, and every
     * keystroke in the search box sets it back to false.
     */
    private var showAll      = false

    // Preview state
    private var isPreviewMode    = false
    private var fetchedCount     = 0          // how many notes have been fetched so far
    /**
     * Allows only one preview batch in flight at a time. It also stays true while the first batch
     * loads, so scroll events during that load start nothing.
     */
    private var isFetchingMore   = false
    private lateinit var previewContainer: FrameLayout
    private lateinit var previewWebView:   WebView
    private lateinit var previewBtn:       TextView
    private lateinit var previewSearchRow:   LinearLayout
    private lateinit var previewSearchInput: EditText
    /**
     * Tells whether the find bar inside the preview is open. onBackPressed checks it before the
     * preview flag.
     */
    private var isSearchMode = false

    // Full note list kept in memory
    private var allNotes    : MutableList<JSONObject> = mutableListOf()
    /**
     * All wrappers from /api/note-wrappers, refreshed by each loadNotes and handed to every new
     * adapter. A failed request keeps the previous value.
     */
    private var wrappers    : List<JSONObject> = emptyList()
    /**
     * Current search box text. onResume, the move callback and the empty-list message reuse it.
     */
    private var searchQuery = ""

    // Debounce
    private val searchHandler  = Handler(Looper.getMainLooper())
    /**
     * The pending debounced load. It is removed before a new one is posted, and also when a search
     * is run at once.
     */
    private var searchRunnable: Runnable? = null

    private var swipeHandler: NoteSwipeHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wrapperId    = intent.getStringExtra(EXTRA_WRAPPER_ID)    ?: ""
        wrapperName  = intent.getStringExtra(EXTRA_WRAPPER_NAME)  ?: "Notes"
        wrapperEmoji = intent.getStringExtra(EXTRA_WRAPPER_EMOJI) ?: ""
        // getToken is a lambda, so the stored token is read whenever ApiClient invokes it. An auth
        // error closes this screen.
        apiClient = ApiClient(
            this,
            getToken = { getSharedPreferences("avanlink_prefs",MODE_PRIVATE).getString("auth_token",null) },
            onAuthError = { finish() }
        )
        // buildUI loads nothing. The first fetch comes from onResume, which the activity lifecycle
        // runs after onCreate.
        buildUI()
    }

    /**
     * Returns a new drawable on each call, so views never share one background. The radius is
     * given in dp and converted to pixels.
     */
    private fun rounded(color: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radiusDp).toFloat()
    }

    /**
     * Builds the whole view tree in code. The root FrameLayout holds the main page, and the
     * preview container is added after it, so the container covers the list whenever it is
     * visible.
     */
    private fun buildUI() {
        val bgPage   = ThemeManager.bgPage(this)
        val bgCard   = ThemeManager.bgCard(this)
        val textPrim = ThemeManager.colorText(this)
        val textSub  = ThemeManager.colorSub(this)

        val root = FrameLayout(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
        val mainPage = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bgPage); layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
        root.addView(mainPage)
        // Views added to root after this call still appear, because the tree is attached and
        // updates live.
        setContentView(root)

        // ── Header ────────────────────────────────────────────────────────────
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(bgCard)
            setPadding(dp(16), dp(14), dp(8), dp(14)); elevation = dp(2).toFloat()
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }

        header.addView(TextView(this).apply { text = wrapperEmoji; textSize = 28f; setPadding(0, 0, dp(12), 0) })

        header.addView(LinearLayout(this).apply {
            orientation  = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }.also { col ->
            col.addView(TextView(this).apply { text = wrapperName; textSize = 18f; typeface = ThemeManager.getTitleTypeface(this@NoteWrapperDetailActivity); setTextColor(textPrim) })
            // apply stores this view in noteCountText so renderList can update it. It stays empty
            // until the first load finishes.
            col.addView(TextView(this).apply { text = ""; textSize = 11f; typeface = ThemeManager.getMonoTypeface(this@NoteWrapperDetailActivity); setTextColor(textSub); noteCountText = this })
        })

        header.addView(TextView(this).apply {
            text = "+ Note"; textSize = 13f; setTextColor(ThemeManager.pillActiveText(this@NoteWrapperDetailActivity))
            setPadding(dp(12), dp(6), dp(12), dp(6)); background = rounded(ThemeManager.pillActiveBg(this@NoteWrapperDetailActivity), 8)
            setOnClickListener { openNewNote() }
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(12) }
        })

        // Preview button
        previewBtn = TextView(this).apply {
            text = "Preview"; textSize = 13f; setTextColor(ThemeManager.pillActiveText(this@NoteWrapperDetailActivity))
            setPadding(dp(12), dp(6), dp(12), dp(6)); background = rounded(ThemeManager.pillActiveBg(this@NoteWrapperDetailActivity), 8)
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(8) }
            setOnClickListener { togglePreview() }
        }
        header.addView(previewBtn)

        header.addView(TextView(this).apply {
            text = "←"; textSize = 22f; setTextColor(textPrim)
            setPadding(dp(10), dp(8), dp(10), dp(8))
            setOnClickListener { finish() }
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(4) }
        })

        mainPage.addView(header)

        // ── Search bar ────────────────────────────────────────────────────────
        val searchRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(bgCard)
            setPadding(dp(12), dp(8), dp(12), dp(10)); gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }

        searchInput = EditText(this).apply {
            hint      = "Search in $wrapperName…"; textSize = 14f
            setTextColor(textPrim); setHintTextColor(textSub)
            background = rounded(ThemeManager.bgImage(this@NoteWrapperDetailActivity), 20)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            imeOptions = EditorInfo.IME_ACTION_SEARCH; inputType = InputType.TYPE_CLASS_TEXT; isSingleLine = true
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each keystroke resets showAll and restarts the 300 ms timer, so only the
                    // text left after a pause is loaded. Typing "abc" quickly gives one request,
                    // for "abc".
                    searchQuery = s.toString(); showAll = false
                    searchRunnable?.let { searchHandler.removeCallbacks(it) }
                    searchRunnable = Runnable { loadNotes(searchQuery) }
                    searchHandler.postDelayed(searchRunnable!!, 300)
                }
            })
            // The keyboard's search key cancels the pending debounce, loads at once and hides the
            // keyboard. Returning true consumes the action.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchRunnable?.let { searchHandler.removeCallbacks(it) }
                    loadNotes(searchQuery)
                    (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
                    true
                } else false
            }
        }
        searchRow.addView(searchInput)

        searchRow.addView(TextView(this).apply {
            text = "→"; textSize = 18f; setTextColor(textPrim)
            setPadding(dp(10), dp(6), dp(6), dp(6))
            // Does the same as the keyboard search key, for users who tap the arrow instead.
            setOnClickListener {
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                loadNotes(searchQuery)
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(searchInput.windowToken, 0)
            }
        })

        mainPage.addView(searchRow)

        // ── Show all chip ─────────────────────────────────────────────────────
        showAllChip = TextView(this).apply {
            textSize = 13f; setTextColor(textSub)
            setPadding(dp(16), dp(10), dp(16), dp(10)); gravity = Gravity.CENTER
            visibility = View.GONE
            background = rounded(ThemeManager.bgImage(this@NoteWrapperDetailActivity), 8)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(16), dp(6), dp(16), dp(6)) }
            // Re-renders the list already in memory with no new request.
            setOnClickListener { showAll = true; renderList() }
        }
        mainPage.addView(showAllChip)

        // ── Divider ───────────────────────────────────────────────────────────
        mainPage.addView(View(this).apply {
            setBackgroundColor(ThemeManager.colorBorder(this@NoteWrapperDetailActivity))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(1))
        })

        // ── Note list ─────────────────────────────────────────────────────────
        recyclerView = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@NoteWrapperDetailActivity)
            // Zero height with weight 1 lets the list take all the space left. The 80 dp bottom
            // padding with clipToPadding off lets the last rows scroll above the bottom edge.
            layoutParams  = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
            setPadding(0, dp(4), 0, dp(80))
            clipToPadding = false
        }
        // noteProvider asks whichever adapter is current. renderList replaces the adapter each
        // time, so swipe positions always refer to the rows on screen. A removed note is dropped
        // locally through removeNoteAt.
        swipeHandler = NoteSwipeHandler(
            activity      = this,
            noteProvider  = { pos -> (recyclerView.adapter as? NoteListAdapter)?.getNoteAt(pos) },
            authToken     = { getSharedPreferences("avanlink_prefs",MODE_PRIVATE).getString("auth_token",null) },
            onNoteRemoved = { pos -> removeNoteAt(pos) }
        )
        swipeHandler!!.attachTo(recyclerView)
        mainPage.addView(recyclerView)

        // Hidden until renderList finds no notes. It then takes the list's place and the list is
        // set to GONE.
        emptyText = TextView(this).apply {
            text = "No notes yet"; textSize = 14f; setTextColor(textSub)
            gravity = Gravity.CENTER; visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(40) }
        }
        mainPage.addView(emptyText)

        // ── Preview container ─────────────────────────────────────────────────
        previewContainer = FrameLayout(this).apply {
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        // Build WebView and header page
        val previewLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(bgPage)
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        // Preview header bar
        val previewHeader = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(bgCard)
            setPadding(dp(16), 0, dp(8), 0); elevation = dp(2).toFloat()
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(56))
        }

        previewHeader.addView(TextView(this).apply {
            text = wrapperEmoji; textSize = 22f; setPadding(0, 0, dp(10), 0)
        })
        previewHeader.addView(TextView(this).apply {
            text = wrapperName; textSize = 16f; typeface = ThemeManager.getTitleTypeface(this@NoteWrapperDetailActivity)
            setTextColor(textPrim); layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        })

        // Search in preview button
        previewHeader.addView(TextView(this).apply {
            text = "🔍"; textSize = 16f; setPadding(dp(10), dp(8), dp(10), dp(8))
            setOnClickListener { togglePreviewSearch() }
        })

        previewHeader.addView(TextView(this).apply {
            text = "×"; textSize = 22f; setTextColor(textPrim)
            setPadding(dp(10), dp(8), dp(10), dp(8))
            setOnClickListener { togglePreview() }
        })

        // Preview search row (hidden by default)
        previewSearchRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(bgCard)
            setPadding(dp(12), dp(8), dp(8), dp(8)); gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }

        previewSearchInput = EditText(this).apply {
            hint = "Search in $wrapperName…"; textSize = 14f
            setTextColor(textPrim); setHintTextColor(textSub)
            background = rounded(ThemeManager.bgImage(this@NoteWrapperDetailActivity), 20)
            setPadding(dp(14), dp(8), dp(14), dp(8)); isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Non-blank text starts an asynchronous find in the page, and blank text
                    // clears the highlights.
                    if (!s.isNullOrBlank()) previewWebView.findAllAsync(s.toString())
                    else previewWebView.clearMatches()
                }
            })
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { previewWebView.findNext(true); true } else false
            }
        }

        previewSearchRow.addView(previewSearchInput)
        previewSearchRow.addView(TextView(this).apply {
            text = "↑"; textSize = 18f; setTextColor(textPrim)
            setPadding(dp(8), dp(6), dp(8), dp(6))
            setOnClickListener { previewWebView.findNext(false) }
        })
        previewSearchRow.addView(TextView(this).apply {
            text = "↓"; textSize = 18f; setTextColor(textPrim)
            setPadding(dp(8), dp(6), dp(8), dp(6))
            setOnClickListener { previewWebView.findNext(true) }
        })
        previewSearchRow.addView(TextView(this).apply {
            text = "×"; textSize = 18f; setTextColor(textPrim)
            setPadding(dp(8), dp(6), dp(8), dp(6))
            setOnClickListener { togglePreviewSearch() }
        })

        // WebView
        previewWebView = WebView(this).apply {
            // JavaScript is needed because content reaches the page through evaluateJavascript
            // calls to renderContent, appendContent, showLoadMore and hideLoadMore.
            settings.javaScriptEnabled = true
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)

            setOnScrollChangeListener { _, _, scrollY, _, _ ->
                val totalHeight = (contentHeight * scale).toInt()
                val viewHeight  = height
                val nearBottom  = scrollY + viewHeight >= totalHeight - dp(300)
                if (nearBottom) loadMoreNotes()
            }
        }

        previewLayout.addView(previewHeader)
        previewLayout.addView(previewSearchRow)
        previewLayout.addView(previewWebView)
        previewContainer.addView(previewLayout)
        root.addView(previewContainer)
    }

    private fun togglePreviewSearch() {
        // Opening the find bar focuses it and asks for the keyboard. Closing it empties the field,
        // removes the highlights and hides the keyboard.
        isSearchMode = !isSearchMode
        if (isSearchMode) {
            previewSearchRow.visibility = View.VISIBLE
            previewSearchInput.requestFocus()
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(previewSearchInput, InputMethodManager.SHOW_IMPLICIT)
        } else {
            previewSearchRow.visibility = View.GONE
            // setText("") also runs the TextWatcher, whose blank branch clears the matches.
            previewSearchInput.setText("")
            previewWebView.clearMatches()
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(previewSearchInput.windowToken, 0)
        }
    }

    // ── Fetch notes content (parallel) ───────────────────────────────────────

    private fun fetchBatch(notes: List<JSONObject>): String {
        // A pool needs at least one thread, even for an empty batch
        val executor = Executors.newFixedThreadPool(notes.size.coerceIn(1, PAGE_SIZE))
        // Each note becomes one pool task. Its body is the text read from the note's url, with 8
        // second connect and read timeouts. The description is used instead when the url is blank
        // or the request throws. A blank title becomes "Untitled".
        val futures  = notes.map { note ->
            executor.submit(Callable<String> {
                val title   = note.optString("title").ifBlank { "Untitled" }
                val url     = note.optString("url")
                val content = if (url.isNotBlank()) {
                    try {
                        val conn = URL(url).openConnection() as HttpURLConnection
                        conn.connectTimeout = 8000; conn.readTimeout = 8000
                        val c = conn.inputStream.bufferedReader().use { it.readText() }
                        conn.disconnect(); c
                    } catch (e: Exception) { note.optString("description") }
                } else note.optString("description")
                "## $title\n\n$content\n\n---\n\n"
            })
        }
        // shutdown accepts no new tasks but lets the submitted ones finish, so the pool's threads
        // end after this batch.
        executor.shutdown()
        // Results are joined in list order, so notes keep their order however the fetches finish.
        // get blocks, so this method is only called from background threads.
        return futures.joinToString("") { it.get() }
    }

    private fun loadMoreNotes() {
        // Returns at once while a batch is in flight or when every note has been fetched.
        if (isFetchingMore || fetchedCount >= allNotes.size) return
        isFetchingMore = true
        // A copy taken here, on the UI thread, which alone changes allNotes.
        val batch   = allNotes.subList(fetchedCount, minOf(fetchedCount + PAGE_SIZE, allNotes.size)).toList()
        thread {
            val chunk   = fetchBatch(batch)
            fetchedCount += batch.size
            // quote wraps the chunk in quotes and escapes it, so it can be inserted into the
            // script as a JavaScript string literal.
            val escaped = JSONObject.quote(chunk)
            runOnUiThread {
                // The load-more marker is hidden while new content is appended, and shown again
                // only if notes remain.
                previewWebView.evaluateJavascript("hideLoadMore()", null)
                previewWebView.evaluateJavascript("appendContent($escaped)", null)
                if (fetchedCount < allNotes.size) {
                    previewWebView.evaluateJavascript("showLoadMore()", null)
                }
                // Cleared last, on the UI thread, after the scripts are queued, so the next scroll
                // can start the next batch.
                isFetchingMore = false
            }
        }
    }

    private fun togglePreview() {
        isPreviewMode = !isPreviewMode
        if (isPreviewMode) {
            previewBtn.text  = "Notes"
            isSearchMode     = false
            previewSearchRow.visibility = View.GONE
            previewSearchInput.setText("")
            // Every opening restarts the preview from the first note, using the current allNotes.
            fetchedCount     = 0
            isFetchingMore   = true           // until the first batch is in
            previewContainer.visibility = View.VISIBLE

            // take returns a new list, so the background thread never reads allNotes for this
            // batch.
            val firstBatch = allNotes.take(PAGE_SIZE)
            thread {
                val chunk      = fetchBatch(firstBatch)
                fetchedCount   = firstBatch.size
                val escaped    = JSONObject.quote(chunk)

                runOnUiThread {
                    isFetchingMore = false
                    // A new client is set on each opening, so its closure holds this opening's
                    // chunk. Content is pushed in onPageFinished because the page's functions
                    // exist only once the asset has loaded.
                    previewWebView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) {
                            view.evaluateJavascript("renderContent($escaped)", null)
                            if (fetchedCount < allNotes.size) {
                                view.evaluateJavascript("showLoadMore()", null)
                            }
                        }
                    }
                    previewWebView.loadUrl("file:///android_asset/note_preview.html")
                }
            }
        } else {
            previewBtn.text = "Preview"
            previewContainer.visibility = View.GONE
            // Closing clears the flag, so a later opening is not blocked.
            isFetchingMore  = false
        }
    }

    // ── Load notes ────────────────────────────────────────────────────────────

    internal fun loadNotes(search: String = "") {
        // The query is URL-encoded as UTF-8 and added only when it is not blank, so "a b" becomes
        // ?search=a+b.
        val endpoint = "/api/note-wrappers/$wrapperId/notes" +
                if (search.isNotBlank()) "?search=${URLEncoder.encode(search, "UTF-8")}" else ""
        thread {
            // The two requests run one after the other on the same thread. wrappers is set here,
            // before the UI update is posted.
            val resp = apiClient.get(endpoint)
            val wResp = apiClient.get("/api/note-wrappers")
            if (wResp.ok) wResp.json().optJSONArray("wrappers")?.let { a -> wrappers = (0 until a.length()).map { a.getJSONObject(it) } }
            // When the notes request fails, the current list and screen are left as they were.
            if (resp.ok) {
                val arr = resp.json().optJSONArray("notes")
                runOnUiThread {
                    // The list is replaced on the UI thread. A response without a "notes" array
                    // leaves it empty.
                    allNotes.clear()
                    if (arr != null) for (i in 0 until arr.length()) allNotes.add(arr.getJSONObject(i))
                    renderList()
                }
            }
        }
    }

    private fun renderList() {
        // The count is of all loaded notes, not only the rows on screen.
        noteCountText.text = "${allNotes.size} notes"
        if (allNotes.isEmpty()) {
            recyclerView.visibility = View.GONE
            showAllChip.visibility  = View.GONE
            emptyText.visibility    = View.VISIBLE
            // With no query, the message invites the user to add a note. With a query, it names
            // the search that found nothing.
            emptyText.text = if (searchQuery.isBlank()) "No notes yet. Tap + Note to add one."
            else "No results for ‘$searchQuery’"
            return
        }
        recyclerView.visibility = View.VISIBLE
        emptyText.visibility    = View.GONE
        // Example: with 25 notes and showAll false, ten rows are shown and the chip reads "All 25
        // notes  →". With 10 or fewer notes, the chip stays hidden.
        val visible = if (showAll) allNotes else allNotes.take(10)
        if (!showAll && allNotes.size > 10) {
            showAllChip.visibility = View.VISIBLE
            showAllChip.text = "All ${allNotes.size} notes  →"
        } else showAllChip.visibility = View.GONE

        recyclerView.adapter = NoteListAdapter(
            notes   = visible,
            wrappers = wrappers,
            onClick = { note ->
                startActivity(Intent(this, NoteDetailActivity::class.java).apply {
                    // The detail screen receives the whole note as a JSON string.
                    putExtra("bookmark_json", note.toString())
                })
            },
            onMove = { note, targetWrapperId ->
                val noteId = note.optString("id")
                thread {
                    apiClient.patch("/api/notes/$noteId", JSONObject().put("wrapper_id", targetWrapperId).toString())
                    runOnUiThread { loadNotes(searchQuery) }
                }
            }
        )
    }

    private fun removeNoteAt(pos: Int) {
        // The adapter has header rows and is built once, so the note is taken from it and the list rebuilt.
        allNotes.remove((recyclerView.adapter as? NoteListAdapter)?.getNoteAt(pos) ?: return)
        renderList()
    }

    private fun openNewNote() {
        // The editor is told it is a new note and which wrapper it belongs to. When the user comes
        // back, onResume reloads the list.
        startActivity(Intent(this, NoteEditorActivity::class.java).apply {
            putExtra("extra_new_note", true)
            putExtra("extra_wrapper_id", wrapperId)
            putExtra("extra_wrapper_name", wrapperName)
            putExtra("extra_wrapper_emoji", wrapperEmoji)
        })
    }

    /**
     * Reloads every time the screen comes to the front: on first start and on return from the
     * editor or the detail screen.
     */
    override fun onResume() { super.onResume(); loadNotes(searchQuery) }
    /**
     * Base class hooks with no work to do here.
     */
    override fun onClose()  {}
    override fun onLaunch() {}

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back undoes the innermost open layer first: the find bar, then the preview, and only
        // then the default back action.
        when {
            isSearchMode  -> togglePreviewSearch()
            isPreviewMode -> togglePreview()
            else          -> super.onBackPressed()
        }
    }
}
