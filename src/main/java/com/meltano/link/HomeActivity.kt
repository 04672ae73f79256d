package com.meltano.link

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.meltano.link.music.AudioPlayerActivity
import com.meltano.link.music.MusicEntryActivity
import com.meltano.link.music.model.AudioTrack
import java.util.Calendar
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's main screen: the bookmarks list (list or grid, paged), search, sort and the intent chips,
 * opening a bookmark, the + speed dial, the AI search chat and the coin chip.
 */
class HomeActivity : BaseActivity() {

    companion object {
        private const val REQ_CONSENT = 2001
        internal const val REQ_ADD_BOOKMARK = 1001
        private const val REQ_DETAIL = 1002
        private const val PREFS = "avanlink_prefs"
        private const val CHIP_STATS = "intent_chip_stats"

        /** The orders the backend sorts by, with their labels. */
        private val SORT_ORDERS = listOf("newest" to "Newest first", "oldest" to "Oldest first", "title" to "Title A–Z")

        /** The chips: the loader's intent names, then the inline filters. */
        private val INTENT_CHIPS = listOf("Read" to "read", "Watch" to "watch", "Buy" to "buy", "Reel" to "reel", "Revisit" to "revisit")
        private val INLINE_CHIPS = listOf("Shared" to "shared", "Tracked" to "tracked", "Reminders" to "reminders", "Notes" to "notes")
    }

    lateinit var apiClient: ApiClient
    lateinit var cacheManager: CacheManager
    val token: String? get() = getSharedPreferences(PREFS, MODE_PRIVATE).getString("auth_token", null)

    var activeSortOrder = "newest"
    var totalBookmarks = 0
    var regularBookmarks: List<JSONObject> = emptyList()
    var allBookmarks: List<JSONObject> = emptyList()
    var sortReloading = false

    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var hubSwipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var hubRecyclerView: RecyclerView
    private lateinit var bookmarkAdapter: BookmarkAdapter
    private lateinit var hubAdapter: HubAdapter
    private lateinit var emptyState: LinearLayout
    private lateinit var bookmarkCount: TextView
    private lateinit var intentFilters: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var coinChip: TextView
    private lateinit var contentFrame: FrameLayout
    private var loadingAnimation: LoadingAnimationView? = null

    private var searchQuery = ""
    private var activeIntent = ""
    private var inlineFilter = ""
    private var activeHub = ""
    private var shownCount = 0
    private val chips = mutableMapOf<String, TextView>()
    private var chipCounts = JSONObject()
    private var loadingChip: View? = null
    private val searchHandler = Handler(Looper.getMainLooper())
    private val runSearch = Runnable { loadBookmarks(0, true) }
    private val coinListener: () -> Unit = { runOnUiThread { showBalance() } }
    private var remindersController: RemindersViewController? = null
    private lateinit var notesRecycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ClientLogger.installCrashHandler(this)
        ClientLogger.flushPendingCrash(this)
        ClientLogger.reportExitReasons(this)
        setContentView(R.layout.activity_home)
        apiClient = makeApiClient()
        cacheManager = CacheManager(this, token?.let { ApiClient.extractUserId(it) })

        swipeRefresh = findViewById(R.id.swipeRefresh)
        hubSwipeRefresh = findViewById(R.id.hubSwipeRefresh)
        recyclerView = findViewById(R.id.recyclerView)
        hubRecyclerView = findViewById(R.id.hubRecyclerView)
        emptyState = findViewById(R.id.emptyState)
        bookmarkCount = findViewById(R.id.bookmarkCount)
        intentFilters = findViewById(R.id.intentFilters)
        searchInput = findViewById(R.id.searchInput)
        coinChip = findViewById(R.id.btnCoinChip)
        contentFrame = findViewById(R.id.contentFrame)
        notesRecycler = findViewById(R.id.notesRecyclerView)
        notesRecycler.layoutManager = GridLayoutManager(this, 2).apply { spanSizeLookup = NoteSpanSizeLookup() }

        setUpLists()
        setUpSearch()
        buildChips()
        setUpFolderStrip()
        setUpSelection()
        findViewById<View>(R.id.btnSort).setOnClickListener { showSortPopup(it) }
        findViewById<View>(R.id.btnListView).setOnClickListener { showGrid(false) }
        findViewById<View>(R.id.btnGridView).setOnClickListener { showGrid(true) }
        findViewById<View>(R.id.btnAdd).setOnClickListener { showSpeedDial() }
        coinChip.setOnClickListener { startActivity(Intent(this, CoinDashboardActivity::class.java)) }
        findViewById<View>(R.id.btnAlerts).setOnClickListener { startActivity(Intent(this, AlertsActivity::class.java)) }
        findViewById<View>(R.id.btnSettings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<View>(R.id.navHome).setOnClickListener { showTab(View.NO_ID) }
        findViewById<View>(R.id.navDashboard).setOnClickListener { showReminders() }
        findViewById<View>(R.id.navSharing).setOnClickListener { showSharing() }
        findViewById<View>(R.id.navExplore).setOnClickListener { showExplore() }
        CoinState.addListener(coinListener)
        showBalance()

        showCachedFirstPage()
        loadBookmarks(0, replaceAll = true, loadAlerts = true)
        checkConsent()
        openFromLaunch(intent)
        showHighlights()
    }

    /** The theme chosen in Settings shows on return. */
    override fun onResume() {
        super.onResume()
        findViewById<View>(R.id.rootLayout).setBackgroundColor(ThemeManager.bgPage(this))
        findViewById<TextView>(R.id.appNameText).setTextColor(ThemeManager.colorText(this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openFromLaunch(intent)
    }

    override fun onDestroy() {
        CoinState.removeListener(coinListener)
        searchHandler.removeCallbacks(runSearch)
        super.onDestroy()
    }

    /** Consent is asked for while the profile says it has not been given; the name signs shared links. */
    private fun checkConsent() = thread {
        val res = apiClient.get("/api/profile")
        if (!res.ok) return@thread
        val profile = res.json()
        runOnUiThread {
            profile.optString("display_name").takeIf { it.isNotBlank() }?.let {
                bookmarkAdapter.setUserName(it)
                hubAdapter.setUserName(it)
            }
        }
        if (!profile.optBoolean("consent_given")) {
            runOnUiThread { startActivityForResult(Intent(this, ConsentActivity::class.java), REQ_CONSENT) }
        }
    }

    // ── The list ─────────────────────────────────────────────────────────────

    private fun setUpLists() {
        val open: (JSONObject) -> Unit = { openBookmarkDetail(it) }
        bookmarkAdapter = BookmarkAdapter(onItemClick = open, onSelectionModeChanged = ::showSelectionHeader, onSelectionCountChanged = ::showSelectionCount)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = bookmarkAdapter
        hubAdapter = HubAdapter(onItemClick = open, onSelectionModeChanged = ::showSelectionHeader, onSelectionCountChanged = ::showSelectionCount)
        hubAdapter.setColumnCount(2)
        hubRecyclerView.layoutManager = GridLayoutManager(this, 2).apply {
            // The Load More footer spans the row.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (position >= shownCount) 2 else 1
            }
        }
        hubRecyclerView.adapter = hubAdapter
        swipeRefresh.setOnRefreshListener { loadBookmarks(0, true, loadAlerts = true) }
        hubSwipeRefresh.setOnRefreshListener { ExploreCache.invalidate(); loadBookmarks(0, true, loadAlerts = true) }
    }

    private fun showGrid(grid: Boolean) {
        hubSwipeRefresh.visibility = if (grid) View.VISIBLE else View.GONE
        swipeRefresh.visibility = if (grid) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.btnGridView).setTextColor(if (grid) ThemeManager.getAccentColor(this) else ThemeManager.colorSub(this))
        findViewById<TextView>(R.id.btnListView).setTextColor(if (grid) ThemeManager.colorSub(this) else ThemeManager.getAccentColor(this))
    }

    /** One page of 20 from [offset], with the current search, sort and filter. */
    fun loadBookmarks(offset: Int, replaceAll: Boolean, loadAlerts: Boolean = false) {
        thread(block = BookmarksPageLoader(offset, this, searchQuery, activeIntent, inlineFilter, activeHub, replaceAll, loadAlerts, token ?: ""))
    }

    /** The first page kept from the last visit shows while the network answers. */
    private fun showCachedFirstPage() {
        val cached = cacheManager.loadRegularBookmarks()
        if (cached == null) {
            // It animates while attached, so it is there only until the first page answers.
            loadingAnimation = LoadingAnimationView(this).also { contentFrame.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
            return
        }
        val arr = cached.optJSONArray("bookmarks") ?: org.json.JSONArray()
        totalBookmarks = cached.optInt("total", 0)
        regularBookmarks = (0 until arr.length()).map { applyFallbackTitle(arr.getJSONObject(it)) }
        mergeAndRender(true)
    }

    /** A title that is missing or JSON null: a note's first line; other links show their URL. */
    fun applyFallbackTitle(obj: JSONObject): JSONObject {
        val title = obj.optString("title")
        if (title.isBlank() || title == "null") {
            val note = obj.optString("notes").takeIf { it != "null" }.orEmpty().lineSequence().firstOrNull { it.isNotBlank() }
            obj.put("title", if (obj.optString("source_platform") == "note" && note != null) note.take(80) else "")
        }
        return obj
    }

    fun mergeAndRender(replaceAll: Boolean) {
        allBookmarks = regularBookmarks.distinctBy { it.optString("id") }
        endFirstLoad()
        applyFilters(replaceAll)
    }

    /**
     * Shows allBookmarks under the active filter. The backend filters each page; a change made here (a
     * link unshared, a reminder done) drops the rows that no longer fit. [scrollToTop] for a new list.
     */
    fun applyFilters(scrollToTop: Boolean) {
        // A folder picked in the strip shows that folder's bookmarks, read again for each change.
        if (activeFolder != null) return loadFolderBookmarks()
        // The adapters get copies, so a change made to the items in place (a link unshared, a caption) shows.
        val shown = allBookmarks.filter { bm ->
            when (inlineFilter.ifBlank { activeIntent }) {
                "shared" -> bm.optBoolean("is_public")
                "tracked" -> bm.optJSONObject("price_track") != null
                "reminders" -> bm.optJSONArray("reminders")?.let { r -> (0 until r.length()).any { !r.getJSONObject(it).optBoolean("is_fired") } } == true
                else -> true
            }
        }.map { JSONObject(it.toString()) }
        shownCount = shown.size
        val hasMore = regularBookmarks.size < totalBookmarks
        val loadMore = { loadBookmarks(regularBookmarks.size, false) }
        bookmarkAdapter.setShowRemindersOnly(inlineFilter == "reminders")
        hubAdapter.setShowRemindersOnly(inlineFilter == "reminders")
        bookmarkAdapter.updateData(shown, hasMore, loadMore)
        hubAdapter.updateData(shown, emptySet(), hasMore, loadMore)
        bookmarkCount.text = if (totalBookmarks == 1) "1 link" else "$totalBookmarks links"
        showEmptyState(shown.isEmpty())
        if (scrollToTop) {
            recyclerView.scrollToPosition(0)
            hubRecyclerView.scrollToPosition(0)
        }
        // The Sharing tab is read again while it is open.
        if (findViewById<View>(R.id.sharingContainer).visibility == View.VISIBLE) loadSharing()
    }

    private fun emptyCopy(): EmptyCopy {
        val accent = ThemeManager.getAccentColor(this)
        return when {
            searchQuery.isNotBlank() -> EmptyCopy("Nothing matches “$searchQuery”", "Try fewer or other words.",
                listOf(Triple("✨", "Ask AI across your links from the + button", ThemeManager.colorFabAI(this))), "")
            inlineFilter == "shared" -> EmptyCopy("No shared links", "Links you share publicly show here.",
                listOf(Triple("↗", "Share a link from its row", accent)), "")
            inlineFilter == "tracked" -> EmptyCopy("No tracked prices", "Shop links whose price you track show here.",
                listOf(Triple("₹", "Track a price from a shop link", accent)), "")
            inlineFilter == "reminders" -> EmptyCopy("No reminders", "Links with a reminder still to come show here.",
                listOf(Triple("⏰", "Set a reminder when you add a link", accent)), "")
            activeIntent.isNotBlank() -> EmptyCopy("Nothing to ${activeIntent} yet", "Links saved with this intent show here.",
                listOf(Triple("+", "Pick the intent when you add a link", accent)), "")
            else -> EmptyCopy("No links yet", "Everything you save shows here.", listOf(
                Triple("+", "Add a link with the + button", accent),
                Triple("📝", "Write a note", ThemeManager.colorText(this)),
                Triple("↘", "Share into Link from any app", ThemeManager.colorFabMusic(this))), "Pull down to refresh.")
        }
    }

    private fun showEmptyState(empty: Boolean) {
        emptyState.visibility = if (empty) View.VISIBLE else View.GONE
        emptyState.removeAllViews()
        if (!empty) return
        val copy = emptyCopy()
        fun line(text: String, size: Float, color: Int) = TextView(this).apply {
            this.text = text; textSize = size; setTextColor(color); setPadding(0, dp(4), 0, dp(4))
        }
        emptyState.addView(line(copy.title, 18f, ThemeManager.colorText(this)))
        emptyState.addView(line(copy.subtitle, 14f, ThemeManager.colorSub(this)))
        copy.bullets.forEach { (mark, text, color) ->
            emptyState.addView(LinearLayout(this).apply {
                addView(line(mark, 14f, color).apply { setPadding(0, dp(4), dp(8), dp(4)) })
                addView(line(text, 14f, ThemeManager.colorText(this@HomeActivity)))
            })
        }
        if (copy.footer.isNotBlank()) emptyState.addView(line(copy.footer, 12f, ThemeManager.colorSub(this)))
    }

    // ── Search, sort and the intent chips ───────────────────────────────────

    private fun setUpSearch() {
        val clear = findViewById<View>(R.id.btnClearSearch)
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString()?.trim().orEmpty()
                clear.visibility = if (q.isEmpty()) View.GONE else View.VISIBLE
                if (q == searchQuery) return
                searchQuery = q
                // Typing settles before the list reloads.
                searchHandler.removeCallbacks(runSearch)
                searchHandler.postDelayed(runSearch, 350)
            }
        })
        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
            searchHandler.removeCallbacks(runSearch)
            runSearch.run()
            true
        }
        clear.setOnClickListener { searchInput.setText("") }
    }

    private fun showSortPopup(anchor: View) {
        AvanPopup.show(anchor, SORT_ORDERS.map { (order, label) ->
            AvanPopup.Item(if (order == activeSortOrder) "✓ $label" else label) {
                if (order != activeSortOrder && !sortReloading) {
                    activeSortOrder = order
                    sortReloading = true
                    loadBookmarks(0, true)
                }
            }
        }, AvanPopup.PopupGravity.BELOW_LEFT)
    }

    /** "All" first, then the chips in the order of this week's use (most used first). */
    private fun buildChips() {
        val cal = Calendar.getInstance()
        val stats = chipStats()
        val ordered = (INTENT_CHIPS + INLINE_CHIPS)
            .sortedWith(WeeklyCountComparator(stats, cal.get(Calendar.WEEK_OF_YEAR), cal.get(Calendar.YEAR)))
        intentFilters.removeAllViews()
        chips.clear()
        (listOf("All" to "") + ordered).forEach { (label, key) ->
            val chip = TextView(this).apply {
                tag = label
                textSize = 13f
                setPadding(dp(12), dp(6), dp(12), dp(6))
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = dp(6) }
                setOnClickListener { selectChip(key, this) }
            }
            chips[key] = chip
            intentFilters.addView(chip)
        }
        renderChips()
    }

    private fun chipStats(): JSONObject = try {
        JSONObject(getSharedPreferences(PREFS, MODE_PRIVATE).getString(CHIP_STATS, null) ?: "{}")
    } catch (_: Exception) { JSONObject() }

    /** Counts a use of the chip this week ({key: {wn, yr, wc}}); last week's count starts over. */
    private fun countChipUse(key: String) {
        val cal = Calendar.getInstance()
        val wn = cal.get(Calendar.WEEK_OF_YEAR); val yr = cal.get(Calendar.YEAR)
        val stats = chipStats()
        val st = stats.optJSONObject(key)
        val wc = if (st != null && st.optInt("wn") == wn && st.optInt("yr") == yr) st.optInt("wc") + 1 else 1
        stats.put(key, JSONObject().put("wn", wn).put("yr", yr).put("wc", wc))
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(CHIP_STATS, stats.toString()).apply()
    }

    private fun selectChip(key: String, chip: View) {
        if (key == inlineFilter.ifBlank { activeIntent }) return
        if (key.isNotEmpty()) countChipUse(key)
        val inline = INLINE_CHIPS.any { it.second == key }
        inlineFilter = if (inline) key else ""
        activeIntent = if (inline) "" else key
        renderChips()
        // The Notes chip shows the note folders and notes in place of the bookmarks.
        notesRecycler.visibility = if (key == "notes") View.VISIBLE else View.GONE
        if (key == "notes") token?.let { loadNoteWrappers(it) }
        else {
            loadingChip = chip.apply { alpha = 0.5f }
            loadBookmarks(0, true)
        }
    }

    /** The note folders, then every folder's notes newest first, in one list. */
    fun loadNoteWrappers(token: String) = thread {
        val res = apiClient.get("/api/note-wrappers")
        val wrappers = res.jsonOrNull()?.optJSONArray("wrappers")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val notes = wrappers.orEmpty().flatMap { w ->
            val a = apiClient.get("/api/note-wrappers/${w.optString("id")}/notes").jsonOrNull()?.optJSONArray("notes")
            (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
        }.sortedByDescending { it.optString("created_at") }
        runOnUiThread {
            notesRecycler.adapter = if (wrappers == null) NoteListAdapter(emptyList(), onClick = NoteClickNoOp)
            else ConcatAdapter(
                NoteWrapperAdapter(wrappers, OpenWrapperAction(this)),
                NoteListAdapter(notes, wrappers, onClick = OpenNoteAction(this), onMove = NoteWrapperMoveHandler(this))
            )
        }
    }

    /** A load has ended, with a page or without: the chip it waited on and the first load's animation stop. */
    fun clearFilterChipLoading() {
        loadingChip?.alpha = 1f
        loadingChip = null
        endFirstLoad()
    }

    private fun endFirstLoad() {
        loadingAnimation?.let { contentFrame.removeView(it) }
        loadingAnimation = null
    }

    /** Fetches each chip's count; the chips show them. */
    fun updateChipCounts() {
        thread {
            val res = apiClient.get("/api/bookmarks/counts")
            if (res.ok) {
                val counts = res.json()
                runOnUiThread { chipCounts = counts; renderChips(); heroModal?.refreshDigest() }
            }
        }
    }

    private fun renderChips() {
        val active = inlineFilter.ifBlank { activeIntent }
        chips.forEach { (key, chip) ->
            val count = when (key) {
                "" -> chipCounts.optInt("total", -1)
                "shared", "tracked", "reminders", "notes" -> chipCounts.optInt(key, -1)
                else -> chipCounts.optJSONObject("intents")?.optInt("intent-$key", 0) ?: -1
            }
            chip.text = if (count >= 0) "${chip.tag} $count" else chip.tag.toString()
            val on = key == active
            chip.setTextColor(if (on) Color.WHITE else ThemeManager.colorText(this))
            chip.background = GradientDrawable().apply {
                setColor(if (on) ThemeManager.getAccentColor(this@HomeActivity) else ThemeManager.accentSoft(this@HomeActivity))
                cornerRadius = ThemeManager.chipRadiusDp(this@HomeActivity) * resources.displayMetrics.density
            }
        }
    }

    /** Shows on alertBadge how many reminders have come due, hidden at 0; apiClient carries the session. */
    fun loadAlertBadge(token: String, refresh: Boolean) {
        thread {
            val due = AlertsActivity.dueReminders(apiClient) ?: return@thread
            runOnUiThread {
                val badge = findViewById<TextView>(R.id.alertBadge)
                badge.text = due.size.toString()
                badge.visibility = if (due.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    // ── Opening a bookmark ──────────────────────────────────────────────────

    /**
     * Opens the detail screen ContentUtils picks, with the list's own copy of the bookmark; one the list lacks
     * (an AI chat source) is fetched whole first.
     */
    fun openBookmarkDetail(bm: JSONObject, fetched: Boolean = false) {
        val id = bm.optString("id")
        val full = (allBookmarks + folderBookmarks).firstOrNull { it.optString("id") == id } ?: if (fetched) bm else return fetchAndOpen(id)
        val url = full.optString("url")
        startActivityForResult(Intent(this, ContentUtils.resolveDetailActivity(full, url))
            .putExtra("bookmark_id", id)
            .putExtra("url", url)
            .putExtra("bookmark_json", full.toString()), REQ_DETAIL)
    }

    /** A launch or notification names a bookmark (open_bookmark_id, or FCM's bookmark_id): it opens once. */
    private fun openFromLaunch(launch: Intent?) {
        if (launch == null) return
        val id = launch.getStringExtra("open_bookmark_id") ?: launch.getStringExtra("bookmark_id") ?: return
        launch.removeExtra("open_bookmark_id")
        launch.removeExtra("bookmark_id")
        fetchAndOpen(id)
    }

    private fun fetchAndOpen(id: String) {
        thread {
            val res = apiClient.get("/api/bookmarks/${Uri.encode(id)}")
            val bm = if (res.ok) res.json().optJSONObject("bookmark") else null
            runOnUiThread {
                if (bm != null) openBookmarkDetail(applyFallbackTitle(bm), fetched = true)
                else if (res.code == 404) Toast.makeText(this, "That link is no longer saved", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQ_ADD_BOOKMARK -> loadBookmarks(0, true)
            REQ_DETAIL -> if (data != null) applyDetailResult(data)
        }
    }

    /** A detail screen's result patches its row, or has it fetched again (a deleted one leaves the list). */
    private fun applyDetailResult(data: Intent) {
        // A folder made on the detail screen joins the strip.
        data.getStringExtra("new_folder_json")?.let { loadFolderStrip() }
        data.getStringExtra("updated_bookmark_id")?.let { id ->
            // The handler edits the bookmark in place; the re-render hands the adapters copies.
            regularBookmarks = BookmarkUpdateHandler(id, data, data.getStringExtra("new_intent"))(regularBookmarks)
            mergeAndRender(false)
        }
        data.getStringExtra("refetch_bookmark_id")?.let { id ->
            thread {
                val res = apiClient.get("/api/bookmarks/${Uri.encode(id)}")
                val fresh = if (res.ok) res.json().optJSONObject("bookmark")?.let { applyFallbackTitle(it) } else null
                if (fresh == null && res.code != 404) return@thread
                runOnUiThread {
                    if (fresh != null) regularBookmarks = regularBookmarks.map { if (it.optString("id") == id) fresh else it }
                    else if (regularBookmarks.any { it.optString("id") == id }) {
                        regularBookmarks = regularBookmarks.filter { it.optString("id") != id }
                        totalBookmarks--
                    }
                    mergeAndRender(false)
                    updateChipCounts()
                }
            }
        }
    }

    // ── The + speed dial and the coin chip ──────────────────────────────────

    private fun showSpeedDial() {
        val items = listOf<Triple<String, Int, () -> Unit>>(
            Triple("Add a link", ThemeManager.getAccentColor(this), OpenAddBookmarkAction(this)),
            Triple("New note", ThemeManager.colorText(this), OpenNewNoteAction(this)),
            Triple("Ask AI", ThemeManager.colorFabAI(this)) {
                AiChatBottomSheet.newInstance(SpeedDialOpenBookmark(this)).show(supportFragmentManager, "ai_chat")
            },
            Triple("Music", ThemeManager.colorFabMusic(this)) { startActivity(Intent(this, MusicEntryActivity::class.java)) },
        )
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(12), dp(20), dp(20)) }
        val dialog = AlertDialog.Builder(this).setView(list).create()
        items.forEach { (label, color, action) ->
            list.addView(TextView(this).apply {
                text = label
                textSize = 16f
                setTextColor(Color.WHITE)
                setPadding(dp(18), dp(12), dp(18), dp(12))
                background = GradientDrawable().apply { setColor(color); cornerRadius = dp(24).toFloat() }
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(8) }
                setOnClickListener { dialog.dismiss(); action() }
            })
        }
        AvanDialog.show(this, dialog)
    }

    private fun showBalance() {
        coinChip.text = "🪙 ${CoinState.balance}"
    }

    // ── The Dashboard and Sharing tabs ───────────────────────────────────────

    private fun showTab(id: Int) {
        for (tab in listOf(R.id.remindersContainer, R.id.sharingContainer, R.id.exploreContainer))
            findViewById<View>(tab).visibility = if (tab == id) View.VISIBLE else View.GONE
        onTabShown(id)
    }

    /** The Dashboard tab: the reminder sections and the week strip. */
    private fun showReminders() {
        showTab(R.id.remindersContainer)
        val controller = remindersController ?: run {
            val container = findViewById<FrameLayout>(R.id.remindersContainer)
            val root = layoutInflater.inflate(R.layout.activity_reminders, container, true)
            RemindersViewController(this, root).also { it.initialize(); remindersController = it }
        }
        controller.loadAllSections()
    }

    /** The Sharing tab: the folders, tags and links the user shares, each with stop sharing. */
    private fun showSharing() {
        showTab(R.id.sharingContainer)
        loadSharing()
    }

    private fun loadSharing() = thread {
        val shared = mutableListOf<Pair<String, JSONObject>>()
        for ((type, path, key) in listOf(
            Triple("folder", "/api/folders", "folders"),
            Triple("tag", "/api/tags", "tags"),
            Triple("bookmark", "/api/bookmarks?limit=50&offset=0&only_shared=true", "bookmarks"))) {
            val res = apiClient.get(path)
            val items = (if (res.ok) res.jsonOrNull()?.optJSONArray(key) else null) ?: continue
            for (i in 0 until items.length()) items.getJSONObject(i).takeIf { it.optBoolean("is_public") }?.let { shared += type to it }
        }
        runOnUiThread { renderSharing(shared) }
    }

    private fun renderSharing(shared: List<Pair<String, JSONObject>>) {
        val list = findViewById<LinearLayout>(R.id.sharingItemsList)
        list.removeAllViews()
        findViewById<View>(R.id.emptySharedText).visibility = if (shared.isEmpty()) View.VISIBLE else View.GONE
        for ((type, item) in shared) {
            val row = layoutInflater.inflate(R.layout.item_shared, list, false)
            val label = listOf("title", "name", "url").map { item.optString(it) }.firstOrNull { it.isNotBlank() && it != "null" } ?: ""
            row.findViewById<TextView>(R.id.sharedLabel).text = when (type) { "folder" -> "📁 $label"; "tag" -> "# $label"; else -> "🔗 $label" }
            // A shared link is passed on as its public page, as the bookmark lists share it.
            val slug = item.optString("share_slug")
            row.findViewById<View>(R.id.btnShareLink).apply {
                visibility = if (type == "bookmark" && slug.isNotBlank() && slug != "null") View.VISIBLE else View.GONE
                setOnClickListener {
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "https://share.example/l/$slug"), "Share via"))
                }
            }
            row.findViewById<View>(R.id.btnStopSharing).setOnClickListener {
                thread(block = HandleDeleteShareAction(type, this, item.optString("id"), label))
            }
            list.addView(row)
        }
    }

    // ── The folder strip ─────────────────────────────────────────────────────

    /** A folder as the strip shows it: its name, and a cover taken from its first bookmark. */
    class FolderStripCard(val id: String, val name: String, var coverUrl: String? = null)

    private var activeFolder: FolderStripCard? = null
    private var folderBookmarks: List<JSONObject> = emptyList()

    private fun setUpFolderStrip() {
        val scroll = findViewById<HorizontalScrollView>(R.id.folderStripScroll)
        findViewById<View>(R.id.folderStripChevron).setOnClickListener { scroll.smoothScrollBy(scroll.width * 2 / 3, 0) }
        findViewById<View>(R.id.btnFolderToggle).setOnClickListener { toggleFolderStrip() }
        findViewById<View>(R.id.activeFolderChip).setOnClickListener { clearFolder() }
        loadFolderStrip()
    }

    /** The user's folders, or null when they can't be read. Blocking. */
    private fun fetchFolders(): List<FolderStripCard>? {
        val res = apiClient.get("/api/folders")
        val arr = (if (res.ok) res.jsonOrNull()?.optJSONArray("folders") else null) ?: return null
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { FolderStripCard(it.optString("id"), it.optString("name")) }
    }

    /** The folders, each with the cover its first bookmark gives (looked up in parallel), then drawn. */
    private fun loadFolderStrip() = thread {
        val cards = fetchFolders() ?: return@thread
        cards.map { thread(block = FolderStripCoverLoader(this, it)) }.forEach { it.join() }
        runOnUiThread { renderFolderStrip(cards) }
    }

    private fun renderFolderStrip(cards: List<FolderStripCard>) {
        val inner = findViewById<LinearLayout>(R.id.folderStripScrollInner)
        inner.removeAllViews()
        for (card in cards) {
            val cover = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = GradientDrawable().apply { setColor(ThemeManager.accentSoft(this@HomeActivity)); cornerRadius = dp(8).toFloat() }
                layoutParams = LinearLayout.LayoutParams(dp(112), dp(64))
            }
            card.coverUrl?.let { thread(block = FolderCardImageLoader(it, this, cover)) }
            inner.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                tag = card.id
                setPadding(0, dp(4), dp(10), dp(4))
                addView(cover)
                addView(TextView(this@HomeActivity).apply {
                    text = card.name; textSize = 13f; maxLines = 1; setTextColor(ThemeManager.colorText(this@HomeActivity))
                })
                setOnClickListener { pickFolder(card) }
            })
        }
    }

    private fun toggleFolderStrip() {
        val strip = findViewById<View>(R.id.folderStrip)
        val show = strip.visibility != View.VISIBLE
        findViewById<TextView>(R.id.btnFolderToggle).setText(if (show) R.string.home_folders_hide else R.string.home_folders_show)
        if (show) {
            strip.visibility = View.VISIBLE
            strip.startAnimation(AnimationUtils.loadAnimation(this, R.anim.folder_strip_slide_down))
        } else strip.startAnimation(AnimationUtils.loadAnimation(this, R.anim.folder_strip_slide_up).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) { strip.visibility = View.GONE }
            })
        })
    }

    private fun pickFolder(card: FolderStripCard) {
        activeFolder = card
        findViewById<TextView>(R.id.activeFolderChip).apply { text = "📁 ${card.name}  ✕"; visibility = View.VISIBLE }
        loadFolderBookmarks()
    }

    private fun clearFolder() {
        activeFolder = null
        findViewById<View>(R.id.activeFolderChip).visibility = View.GONE
        applyFilters(true)
    }

    /** All of the picked folder's bookmarks at once (in the current sort and search): no Load More. */
    private fun loadFolderBookmarks() {
        val folder = activeFolder ?: return
        thread {
            var path = "/api/bookmarks?folder_id=${Uri.encode(folder.id)}&limit=1000&offset=0&sort=$activeSortOrder"
            if (searchQuery.isNotBlank()) path += "&search=${Uri.encode(searchQuery)}"
            val res = apiClient.get(path)
            val arr = (if (res.ok) res.jsonOrNull()?.optJSONArray("bookmarks") else null) ?: return@thread
            val items = (0 until arr.length()).map { applyFallbackTitle(arr.getJSONObject(it)) }
            runOnUiThread {
                if (activeFolder !== folder) return@runOnUiThread
                folderBookmarks = items
                shownCount = items.size
                bookmarkAdapter.updateData(items, false, NoOpCallback)
                hubAdapter.updateData(items, emptySet(), false, NoOpCallback)
                bookmarkCount.text = if (items.size == 1) "1 link in ${folder.name}" else "${items.size} links in ${folder.name}"
                showEmptyState(items.isEmpty())
                recyclerView.scrollToPosition(0)
                hubRecyclerView.scrollToPosition(0)
            }
        }
    }

    // ── Multi-select: bulk delete, move and play ─────────────────────────────

    private fun setUpSelection() {
        findViewById<View>(R.id.btnCloseSelection).setOnClickListener { endSelection() }
        findViewById<View>(R.id.btnBulkDelete).setOnClickListener { confirmBulkDelete() }
        findViewById<View>(R.id.btnBulkMove).setOnClickListener { pickBulkMoveFolder() }
        findViewById<View>(R.id.btnBulkPlay).setOnClickListener { bulkPlay() }
    }

    private fun showSelectionHeader(on: Boolean) {
        findViewById<View>(R.id.selectionHeader).visibility = if (on) View.VISIBLE else View.GONE
    }

    private fun showSelectionCount(count: Int) {
        findViewById<TextView>(R.id.selectionTitle).text = "$count selected"
    }

    private fun endSelection() {
        bookmarkAdapter.isSelectionMode = false
        hubAdapter.isSelectionMode = false
    }

    private fun selectedIds(): Set<String> = bookmarkAdapter.selectedIds + hubAdapter.selectedIds

    private fun links(n: Int) = if (n == 1) "1 link" else "$n links"

    private fun confirmBulkDelete() {
        val ids = selectedIds()
        if (ids.isEmpty()) return
        val dialog = AlertDialog.Builder(this).setMessage("Delete ${links(ids.size)}?")
            .setPositiveButton("Delete") { _, _ -> endSelection(); bulkDelete(ids) }
            .setNegativeButton("Cancel", null).create()
        AvanDialog.show(this, dialog)
    }

    private fun bulkDelete(ids: Set<String>) = thread {
        val deleted = ids.filter { apiClient.delete("/api/bookmarks/${Uri.encode(it)}").ok }.toSet()
        runOnUiThread {
            regularBookmarks = regularBookmarks.filter { it.optString("id") !in deleted }
            totalBookmarks -= deleted.size
            mergeAndRender(false)
            updateChipCounts()
            loadFolderStrip()
            val failed = ids.size - deleted.size
            Toast.makeText(this, if (failed > 0) "Could not delete ${links(failed)}" else "Deleted ${links(deleted.size)}", Toast.LENGTH_SHORT).show()
        }
    }

    /** The folders in a dark list (BulkMoveListAdapter's rows are white); the one picked gets the selection. */
    private fun pickBulkMoveFolder() {
        val ids = selectedIds()
        if (ids.isEmpty()) return
        thread {
            val folders = fetchFolders()
            runOnUiThread {
                if (folders.isNullOrEmpty()) {
                    Toast.makeText(this, "No folders to move to", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                val dialog = AlertDialog.Builder(this, com.google.android.material.R.style.Theme_MaterialComponents_Dialog_Alert)
                    .setTitle("Move ${links(ids.size)} to")
                    .setAdapter(BulkMoveListAdapter(this, folders.map { it.name })) { _, i -> endSelection(); bulkMove(ids, folders[i]) }
                    .create()
                AvanDialog.show(this, dialog)
            }
        }
    }

    /** Each bookmark's folders become just [folder], as the detail screens move one. */
    private fun bulkMove(ids: Set<String>, folder: FolderStripCard) = thread {
        val body = JSONObject().put("folder_ids", JSONArray().put(folder.id)).toString()
        val moved = ids.filter { apiClient.patch("/api/bookmarks/${Uri.encode(it)}", body).ok }.toSet()
        runOnUiThread {
            val folders = JSONArray().put(JSONObject().put("id", folder.id).put("name", folder.name))
            // Copies, so the adapters see the rows change.
            regularBookmarks = regularBookmarks.map { if (it.optString("id") in moved) JSONObject(it.toString()).put("folders", folders) else it }
            mergeAndRender(false)
            loadFolderStrip()
            val failed = ids.size - moved.size
            Toast.makeText(this, if (failed > 0) "Could not move ${links(failed)}" else "Moved ${links(moved.size)} to ${folder.name}", Toast.LENGTH_SHORT).show()
        }
    }

    /** The selected links the player can play (YouTube videos and shorts) open in it as its queue, in list order. */
    private fun bulkPlay() {
        val ids = selectedIds()
        val queue = ArrayList((folderBookmarks + allBookmarks).distinctBy { it.optString("id") }
            .filter { it.optString("id") in ids && ContentUtils.isPlayable(it.optString("url")) }
            .mapNotNull { bm ->
                val url = bm.optString("url")
                val videoId = Regex("(?:[?&]v=|youtu\\.be/|/shorts/)([\\w-]+)").find(url)?.groupValues?.get(1) ?: return@mapNotNull null
                AudioTrack(id = "yt:$videoId", title = bm.optString("title").ifBlank { url }, artistName = Uri.parse(url).host.orEmpty().removePrefix("www."),
                    thumbnailUrl = bm.optString("og_image").takeIf { it != "null" }.orEmpty(), sourceId = videoId)
            })
        if (queue.isEmpty()) {
            Toast.makeText(this, "None of the selected links can play", Toast.LENGTH_SHORT).show()
            return
        }
        endSelection()
        startActivity(Intent(this, AudioPlayerActivity::class.java).putParcelableArrayListExtra(AudioPlayerActivity.EXTRA_QUEUE, queue))
    }

    // ── The Explore tab ──────────────────────────────────────────────────────

    /** Explore is open; the page loader keeps its first pages in ExploreCache meanwhile. */
    @Volatile var exploreOpen = false
    private var exploreHub = ""
    private var hubs: List<Pair<String, String>> = emptyList()
    private var homeInGrid = false

    /** The hub grid under the hub filters; a return within ExploreCache's 30 s shows its page unfetched. */
    private fun showExplore() {
        if (!exploreOpen) {
            homeInGrid = hubSwipeRefresh.visibility == View.VISIBLE
            // Home's list is not narrowed by a hub, so its platforms and topics are the hubs.
            hubs = hubsOf(allBookmarks).ifEmpty { hubs }
        }
        showTab(R.id.exploreContainer)
        exploreOpen = true
        showGrid(true)
        activeHub = exploreHub
        val cached = ExploreCache.get()
        if (cached != null && cached.optString("hub") == exploreHub) {
            val arr = cached.optJSONArray("bookmarks") ?: org.json.JSONArray()
            totalBookmarks = cached.optInt("total", 0)
            regularBookmarks = (0 until arr.length()).map { applyFallbackTitle(arr.getJSONObject(it)) }
            mergeAndRender(true)
        } else loadBookmarks(0, true)
        renderHubs()
    }

    /** The nav shows the open tab; leaving Explore brings Home's own view back, without the hub. */
    private fun onTabShown(id: Int) {
        for ((nav, tab) in listOf(R.id.navHome to View.NO_ID, R.id.navExplore to R.id.exploreContainer,
                R.id.navDashboard to R.id.remindersContainer, R.id.navSharing to R.id.sharingContainer)) {
            val color = if (tab == id) ThemeManager.getAccentColor(this) else ThemeManager.colorSub(this)
            val item = findViewById<LinearLayout>(nav)
            (0 until item.childCount).forEach { (item.getChildAt(it) as TextView).setTextColor(color) }
        }
        if (id == R.id.exploreContainer || !exploreOpen) return
        exploreOpen = false
        showGrid(homeInGrid)
        if (activeHub.isNotEmpty()) {
            activeHub = ""
            loadBookmarks(0, true)
        }
    }

    /** The platforms and topics of [list], most used first: (label, the loader's hub value). */
    private fun hubsOf(list: List<JSONObject>): List<Pair<String, String>> = list.flatMap { bm ->
        val platform = bm.optString("source_platform").takeIf { it.isNotBlank() && it != "null" }
        val tags = bm.optJSONArray("tags")
        val topics = (0 until (tags?.length() ?: 0)).mapNotNull { tags!!.optJSONObject(it) }
            .filter { it.optString("type") != "intent" }.map { it.optString("name") to it.optString("slug") }
        listOfNotNull(platform?.let { it.replaceFirstChar { c -> c.uppercase() } to it }) + topics
    }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(8).map { it.key }

    private fun renderHubs() {
        findViewById<TextView>(R.id.hubWelcome).text = getString(R.string.hub_welcome, hubs.size)
        val row = findViewById<LinearLayout>(R.id.hubFiltersRow)
        row.removeAllViews()
        (listOf("All" to "") + hubs).forEach { (label, key) ->
            val on = key == activeHub
            row.addView(TextView(this).apply {
                text = label
                textSize = 13f
                setPadding(dp(12), dp(6), dp(12), dp(6))
                setTextColor(if (on) Color.WHITE else ThemeManager.colorText(this@HomeActivity))
                background = GradientDrawable().apply {
                    setColor(if (on) ThemeManager.getAccentColor(this@HomeActivity) else ThemeManager.accentSoft(this@HomeActivity))
                    cornerRadius = ThemeManager.chipRadiusDp(this@HomeActivity) * resources.displayMetrics.density
                }
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = dp(6) }
                setOnClickListener {
                    if (key == activeHub) return@setOnClickListener
                    activeHub = key
                    exploreHub = key
                    ExploreCache.invalidate()
                    renderHubs()
                    loadBookmarks(0, true)
                }
            })
        }
    }

    // ── The launch highlights and recommendations ─────────────────────────────

    private var heroModal: HeroLaunchModal? = null

    /** Once a start, with a token: the modal's own guard keeps it to one showing. */
    private fun showHighlights() {
        val t = token ?: return
        heroModal = HeroLaunchModal(this, Constants.API_BASE,
            onOpenBookmark = { openBookmarkDetail(it) },
            onMarkDone = { markDone(it) },
            heroDomainGradient = { url, density -> domainGradient(url, density) },
            heroRelativeDate = { relativeDate(it) },
            regularBookmarks = { regularBookmarks },
            pinnedBookmarks = { emptyList() },
            getDigestData = { digestData() },
            onShowMore = { bm, ytId -> (ytId ?: youTubeId(bm.optString("url")))?.let { showRecommendations(it) } },
            onOpenSharedLink = { slug -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/l/$slug"))) }
        ).also { it.show(t) }
    }

    /** Done with a highlight: the backend keeps it visited, so it is not highlighted again. */
    private fun markDone(id: String) = thread {
        val res = apiClient.patch("/api/bookmarks/${Uri.encode(id)}", JSONObject().put("is_visited", true).toString())
        runOnUiThread { Toast.makeText(this, if (res.ok) "Marked done ✓" else "Could not mark it done", Toast.LENGTH_SHORT).show() }
    }

    /** Two tones picked from the link's host, for a highlight without an image. */
    private fun domainGradient(url: String, density: Float): GradientDrawable {
        val hue = ((Uri.parse(url).host ?: url).hashCode() and 0x7fffffff) % 360f
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
            Color.HSVToColor(floatArrayOf(hue, 0.35f, 0.95f)), Color.HSVToColor(floatArrayOf((hue + 40) % 360, 0.5f, 0.8f))))
            .apply { cornerRadius = 12 * density }
    }

    private fun utcFormat() = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
        .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }

    /** "today", "yesterday", "5d ago" or "3w ago" for an ISO time read as UTC; "" when unreadable. */
    private fun relativeDate(iso: String): String {
        val time = try { utcFormat().parse(iso.take(19))?.time } catch (_: Exception) { null } ?: return ""
        val days = ((System.currentTimeMillis() - time) / 86_400_000L).toInt()
        return when { days <= 0 -> "today"; days == 1 -> "yesterday"; days < 14 -> "${days}d ago"; else -> "${days / 7}w ago" }
    }

    /** The digest slide's numbers: the chip counts, with the loaded links' new and unopened ones. */
    private fun digestData(): JSONObject? {
        if (!chipCounts.has("total")) return null
        val weekAgo = utcFormat().format(System.currentTimeMillis() - 7 * 86_400_000L)
        return JSONObject().put("total_count", chipCounts.optInt("total"))
            .put("tracked_count", chipCounts.optInt("tracked")).put("shared_link_count", chipCounts.optInt("shared"))
            .put("new_count", regularBookmarks.count { it.optString("created_at") >= weekAgo })
            .put("unvisited_count", regularBookmarks.count { !it.optBoolean("is_visited") })
    }

    private fun youTubeId(url: String): String? = Uri.parse(url).let { u ->
        u.getQueryParameter("v") ?: u.lastPathSegment?.takeIf { u.host?.contains("youtu") == true }
    }

    /** "More like this": the related videos, each with its thumbnail; a tap opens the add screen with its link. */
    private fun showRecommendations(videoId: String) {
        RecommendationManager.fetch(videoId, token ?: return, Constants.API_BASE) { recs -> runOnUiThread { showRecList(recs) } }
    }

    private fun showRecList(recs: List<RecommendationManager.Rec>) {
        if (isFinishing) return
        if (recs.isEmpty()) { Toast.makeText(this, "No recommendations for this video", Toast.LENGTH_SHORT).show(); return }
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
        val dialog = AlertDialog.Builder(this).setTitle("More like this").setView(ScrollView(this).apply { addView(list) }).create()
        recs.forEach { rec ->
            list.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(6), 0, dp(6))
                val thumb = ImageView(this@HomeActivity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(ThemeManager.accentSoft(this@HomeActivity))
                }
                addView(thumb, LinearLayout.LayoutParams(dp(96), dp(54)))
                thread(block = RecThumbnailLoader(rec, this@HomeActivity, thumb))
                addView(TextView(this@HomeActivity).apply {
                    text = "${rec.title}\n${rec.channelTitle}"
                    setTextColor(ThemeManager.colorText(this@HomeActivity))
                    setPadding(dp(10), 0, 0, 0)
                })
                setOnClickListener {
                    dialog.dismiss()
                    startActivityForResult(Intent(this@HomeActivity, AddBookmarkActivity::class.java)
                        .putExtra("url", "https://www.youtube.com/watch?v=${rec.videoId}"), REQ_ADD_BOOKMARK)
                }
            })
        }
        AvanDialog.show(this, dialog)
    }
}
