package com.meltano.link

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject

/** The app's main screen. */
class HomeActivity : BaseActivity() {

    companion object {
        private const val REQ_CONSENT = 2001
    }

    lateinit var apiClient: ApiClient

    /** The bookmarks held on Home; HandleDeleteShareAction clears is_public in them. */
    var allBookmarks: List<JSONObject> = emptyList()
    var regularBookmarks: List<JSONObject> = emptyList()

    private var remindersController: RemindersViewController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ClientLogger.installCrashHandler(this)
        ClientLogger.flushPendingCrash(this)
        ClientLogger.reportExitReasons(this)
        setContentView(R.layout.activity_home)
        apiClient = makeApiClient()
        checkConsent()
        findViewById<View>(R.id.btnAlerts).setOnClickListener { startActivity(Intent(this, AlertsActivity::class.java)) }
        findViewById<View>(R.id.navDashboard).setOnClickListener { showReminders() }
        findViewById<View>(R.id.navSharing).setOnClickListener { showSharing() }
        getSharedPreferences(TokenBridgeActivity.PREFS_NAME, MODE_PRIVATE)
            .getString(TokenBridgeActivity.KEY_TOKEN, null)?.let { loadAlertBadge(it, false) }
    }

    /** Consent is asked for while the profile says it has not been given. */
    private fun checkConsent() = thread {
        val res = apiClient.get("/api/profile")
        if (res.ok && !res.json().optBoolean("consent_given")) {
            runOnUiThread { startActivityForResult(Intent(this, ConsentActivity::class.java), REQ_CONSENT) }
        }
    }

    /** Opens a bookmark's detail screen (the Home bookmarks list's). */
    fun openBookmarkDetail(bm: JSONObject) {
    }

    /** Re-filters what Home shows after a change; the Sharing tab is read again while it is open. */
    fun applyFilters(scrollToTop: Boolean) {
        if (findViewById<View>(R.id.sharingContainer).visibility == View.VISIBLE) loadSharing()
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

    private fun showTab(id: Int) {
        for (tab in listOf(R.id.remindersContainer, R.id.sharingContainer))
            findViewById<View>(tab).visibility = if (tab == id) View.VISIBLE else View.GONE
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
}
