/*
 * Builds an add-link screen in code, pre-fills its URL from an incoming intent or the clipboard,
 * and guesses an intent category from that URL. It loads the user's folders into a spinner and
 * posts the bookmark to the server. On success it queues an EnrichWorker through WorkManager with
 * the new bookmark id and the saved tokens, then finishes with RESULT_OK. The folders list and
 * selectedIntent are shared state. Spinner position 0 is a fixed "No Folder" entry, so onSave maps
 * spinner position n to folders[n - 1]. Chip tags hold intent values, and the chip styling
 * compares them with selectedIntent.
 */
package com.meltano.link

import android.content.ClipboardManager
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.json.JSONObject
import kotlin.concurrent.thread

class AddBookmarkActivity : AppCompatActivity() {

    private lateinit var apiClient: ApiClient
    private lateinit var urlInput: EditText
    private lateinit var intentChips: LinearLayout
    private lateinit var folderSpinner: Spinner
    private lateinit var saveBtn: TextView
    private lateinit var loadingSpinner: ProgressBar

    /**
     * Filled on a background thread by loadFolders, in the same order as the spinner names after
     * the leading "No Folder (General)" entry, and read by onSave to turn a spinner position into
     * a folder id.
     */
    private val folders      = mutableListOf<JSONObject>()
    /**
     * The default matches the else branch of autoSelectIntent and one chip tag. onSave sends it
     * with an "intent-" prefix.
     */
    private var selectedIntent = "revisit"

    /**
     * The first item of each pair is the chip label and the second is the value stored in the chip
     * tag. List order sets the chip order.
     */
    private val intents = listOf(
        "🛒 Buy"      to "buy",
        "👀 Watch"    to "watch",
        "📖 Read"     to "read",
        "🔄 Revisit"  to "revisit",
        "🎞 Reel"     to "reel"
    )

    /**
     * Builds the whole view tree first, then creates the API client, pre-fills the URL, and starts
     * loading folders in the background.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ── Root layout ────────────────────────────────────────────────────
        val root = FrameLayout(this).apply {
            setBackgroundColor(ThemeManager.bgPage(this@AddBookmarkActivity))
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        root.addView(content)

        // Title
        content.addView(TextView(this).apply {
            text = "Add New Link"
            setTextColor(ThemeManager.colorText(this@AddBookmarkActivity))
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, dp(24))
        })

        // URL label
        content.addView(createLabel("Link URL"))
        urlInput = EditText(this).apply {
            hint = "https://..."
            setHintTextColor(0xFF666666.toInt())
            setTextColor(ThemeManager.colorText(this@AddBookmarkActivity))
            textSize = 15f
            background = fieldBg()
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        content.addView(urlInput)

        // Folder label
        content.addView(createLabel("Select Folder"))
        folderSpinner = Spinner(this).apply {
            background = fieldBg()
        }
        content.addView(folderSpinner)

        // Intent label
        content.addView(createLabel("What's this for? (Intent)"))
        val intentScroll = HorizontalScrollView(this)
        intentChips = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        intentScroll.addView(intentChips)
        content.addView(intentScroll)

        setupIntentChips()

        // Spacer
        content.addView(View(this).apply {
            // With zero size and weight 1, this view takes the leftover height of the vertical
            // column, which pushes the save button to the bottom.
            layoutParams = LinearLayout.LayoutParams(0, 0, 1f)
        })

        // Save button
        saveBtn = TextView(this).apply {
            text = "Save Bookmark"
            setTextColor(android.graphics.Color.WHITE)
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0xFF6366F1.toInt())
                cornerRadius = dp(12).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54))
            setOnClickListener { onSave() }
        }
        content.addView(saveBtn)

        // Loading spinner (hidden initially)
        loadingSpinner = ProgressBar(this).apply {
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(dp(32), dp(32)).also {
                it.gravity = android.view.Gravity.CENTER
            }
        }
        // Added to the FrameLayout root rather than to the column, so it draws centred over the
        // form instead of taking a place in it.
        root.addView(loadingSpinner)

        setContentView(root)

        // ── Setup ──────────────────────────────────────────────────────────
        apiClient = ApiClient(this, { getToken() }, { handleAuthError() })

        // Pre-fill from share or Smart Clipboard
        val sharedUrl = intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent.getStringExtra("url")

        // EXTRA_TEXT from a share is tried first, then a "url" extra. The "http" prefix test also
        // accepts "https". Any other text falls through to the clipboard check.
        if (!sharedUrl.isNullOrBlank() && sharedUrl.startsWith("http")) {
            urlInput.setText(sharedUrl)
            urlInput.setSelection(urlInput.text.length)
            autoSelectIntent(sharedUrl)
        } else {
            // SMART PASTE: Auto-pick from clipboard if present
            urlInput.postDelayed({
                try {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = clipboard.primaryClip
                    if (clipData != null && clipData.itemCount > 0) {
                        // coerceToText turns the first clip item into text, and trimming lets a
                        // pasted URL with surrounding spaces still pass the prefix check.
                        val clipText = clipData.getItemAt(0).coerceToText(this).toString().trim()
                        if (clipText.startsWith("http")) {
                            if (urlInput.text.isEmpty()) {
                                urlInput.setText(clipText)
                                urlInput.setSelection(urlInput.text.length)
                                autoSelectIntent(clipText)
                                Toast.makeText(this, "Link pasted from clipboard", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } catch (e: Exception) { Log.e("AvanAdd", "Smart paste error", e) }
            }, 50)
        }

        loadFolders()
    }

    /** Auto-select best intent chip based on URL content */
    private fun autoSelectIntent(url: String) {
        val lower = url.lowercase()
        selectedIntent = when {
            lower.contains("instagram.com/reel")   ||
            lower.contains("youtube.com/shorts")   ||
            lower.contains("tiktok.com")           ||
            lower.contains("pinterest.com/pin")    -> "reel"
            lower.contains("youtube.com/watch")    ||
            lower.contains("youtu.be")             ||
            lower.contains("netflix.com")          ||
            lower.contains("primevideo")           ||
            lower.contains("hotstar")              -> "watch"
            lower.contains("amazon.")              ||
            lower.contains("flipkart.")            ||
            lower.contains("myntra.")              ||
            lower.contains("meesho.")              ||
            lower.contains("shop.")                -> "buy"
            lower.contains("medium.com")           ||
            lower.contains("substack.")            ||
            lower.contains("dev.to")               ||
            lower.contains("wikipedia.")           ||
            lower.contains("github.com")           ||
            lower.contains("docs.")                -> "read"
            else                                   -> "revisit"
        }
        // Repaints the chips so the highlight follows the new selection.
        updateIntentChipStyles()
    }

    private fun setupIntentChips() {
        // Clearing first means a repeat call rebuilds the chips instead of adding duplicates.
        intentChips.removeAllViews()
        intents.forEach { (label, value) ->
            val chip = TextView(this).apply {
                text = label
                textSize = 13f
                setPadding(dp(14), dp(8), dp(14), dp(8))
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(8) }
                layoutParams = params
                setOnClickListener {
                    selectedIntent = value
                    updateIntentChipStyles()
                }
                // updateIntentChipStyles reads this tag to find the selected chip.
                tag = value
            }
            intentChips.addView(chip)
        }
        // Gives the first paint, highlighting the default "revisit" chip.
        updateIntentChipStyles()
    }

    private fun updateIntentChipStyles() {
        for (i in 0 until intentChips.childCount) {
            // The cast holds because setupIntentChips adds only TextViews to this row.
            val chip = intentChips.getChildAt(i) as TextView
            val isSelected = chip.tag == selectedIntent
            chip.background = GradientDrawable().apply {
                setColor(if (isSelected) ThemeManager.getAccentColor(this@AddBookmarkActivity) else ThemeManager.bgCard(this@AddBookmarkActivity))
                cornerRadius = dp(12).toFloat()
                if (!isSelected) setStroke(dp(1), ThemeManager.colorBorder(this@AddBookmarkActivity))
            }
            chip.setTextColor(if (isSelected) android.graphics.Color.WHITE else ThemeManager.colorSub(this@AddBookmarkActivity))
        }
    }

    private fun loadFolders() {
        thread {
            // The network call runs off the UI thread. On a failed response the spinner keeps no
            // adapter, and onSave then sees no position above 0 and saves without a folder.
            val res = apiClient.get("/api/folders")
            if (!res.ok) return@thread
            val arr = JSONObject(res.body).getJSONArray("folders")
            // The list is cleared and rebuilt together with names, so index i here lines up with
            // spinner position i + 1.
            folders.clear()
            val names = mutableListOf("No Folder (General)")
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                folders.add(obj)
                names.add(obj.optString("name"))
            }
            runOnUiThread {
                // Adapters must be set on the UI thread, so only the finished names list crosses
                // over.
                val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
                folderSpinner.adapter = adapter
            }
        }
    }

    private fun onSave() {
        val url = urlInput.text.toString().trim()
        // A blank URL ends the save silently.
        if (url.isBlank()) return

        val folderIndex = folderSpinner.selectedItemPosition
        // For example, spinner position 2 gives folders[1]. Position 0 ("No Folder") or -1 (no
        // adapter yet) gives null, and folder_id is then left out of the request.
        val folderId = if (folderIndex > 0) folders[folderIndex - 1].optString("id") else null
        // With no saved auth token, the save ends with no feedback.
        val token = getToken() ?: return
        // Read now so it can be passed to the enrichment worker after the save succeeds.
        val refreshToken = getSharedPreferences("avanlink_prefs", MODE_PRIVATE).getString("refresh_token", null)

        loadingSpinner.visibility = View.VISIBLE
        // Disabled while the request runs to block repeat submits. It is re-enabled only on
        // failure.
        saveBtn.isEnabled = false

        thread {
            val body = JSONObject().apply {
                put("url", url)
                if (folderId != null) put("folder_id", folderId)
                // For example, a selected "read" is sent as "intent-read".
                put("intent", "intent-$selectedIntent")
            }
            val res = apiClient.post("/api/bookmarks/quick-add", body.toString())

            if (res.ok) {
                val resJson = res.jsonOrNull()
                // Null when the body is not JSON or has no "bookmark" object. In that case no
                // enrichment is queued.
                val bookmarkId = resJson?.optJSONObject("bookmark")?.optString("id")

                runOnUiThread {
                    loadingSpinner.visibility = View.GONE
                    Toast.makeText(this, "Saved!", Toast.LENGTH_SHORT).show()

                    if (bookmarkId != null) {
                        // Queue background enrichment worker
                        queueEnrichment(bookmarkId, token, refreshToken)
                    }

                    // The button is not re-enabled here because the activity finishes right after.
                    setResult(RESULT_OK)
                    finish()
                }
            } else {
                runOnUiThread {
                    loadingSpinner.visibility = View.GONE
                    saveBtn.isEnabled = true
                    // Shows the response code and lets the user try again.
                    Toast.makeText(this, "Error: ${res.code}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun queueEnrichment(bookmarkId: String, token: String, refreshToken: String?) {
        // The worker waits until a network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The refresh token is added only when one is stored, so the worker input never holds a
        // null value.
        val inputData = mutableMapOf("bookmark_id" to bookmarkId, "token" to token)
        if (refreshToken != null) {
            inputData["refresh_token"] = refreshToken
        }

        val enrichWork = OneTimeWorkRequestBuilder<EnrichWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf(*inputData.map { it.key to it.value }.toTypedArray()))
            .build()

        WorkManager.getInstance(this).enqueue(enrichWork)
    }

    /**
     * Reads from the same preferences file that handleAuthError clears.
     */
    private fun getToken() = getSharedPreferences("avanlink_prefs", MODE_PRIVATE).getString("auth_token", null)

    private fun handleAuthError() {
        // Clears every key in this preferences file, tokens included. The new-task and clear-task
        // flags then drop this screen from the back stack.
        getSharedPreferences("avanlink_prefs", MODE_PRIVATE).edit().clear().apply()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Converts dp to pixels and drops the fraction. For example, at density 2.75, dp(20) gives 55.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Shared bold, muted style for the field labels above each input.
     */
    private fun createLabel(text: String) = TextView(this).apply {
        setText(text)
        setTextColor(ThemeManager.colorSub(this@AddBookmarkActivity))
        textSize = 12f
        setTypeface(null, android.graphics.Typeface.BOLD)
        setPadding(0, dp(16), 0, dp(8))
    }

    /**
     * Returns a new drawable on each call, so the URL field and the spinner do not share one
     * mutable background.
     */
    private fun fieldBg() = GradientDrawable().apply {
        setColor(ThemeManager.bgCard(this@AddBookmarkActivity))
        setStroke(dp(1), ThemeManager.colorBorder(this@AddBookmarkActivity))
        cornerRadius = dp(10).toFloat()
    }
}
