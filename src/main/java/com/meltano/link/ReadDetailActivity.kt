package com.meltano.link

import android.view.View
import android.widget.TextView
import kotlin.concurrent.thread

/** An article to read: its image, pin, intent, move to a new folder and delete. */
class ReadDetailActivity : DetailBaseActivity() {

    companion object {
        const val API_BASE = Constants.API_BASE
        val INTENT_MAP = DetailBaseActivity.INTENT_MAP
    }

    internal var isPinned = false
    private lateinit var pinBtn: TextView

    override fun onLaunch() {
        buildPage()
        val image = bm.optString("og_image")
        mainImageView?.let { iv ->
            if (image.isBlank()) heroFrame.visibility = View.GONE
            else { iv.tag = image; thread(block = ReadDetailLoadImageWithOrientation(image, this, iv, heroFrame)) }
        }
        bm.optString("notes").takeIf { it.isNotBlank() }?.let { page.addView(label(it)) }
        actions("Read" to { _ -> openReader() }, "Save offline" to { _ -> openReader(saveOffline = true) })
        actions(
            "Pin" to { _ -> isPinned = !isPinned; showPin(); thread(block = ReadDetailOnTogglePin(token, this)) },
            "Intent" to { _ -> val current = currentIntentSlug(); askIntent { sel -> ReadDetailOnEdit({ sel }, current, this)() } },
            "Move" to { _ -> askNewFolder { ReadDetailExecuteCreateAndMove(token, this, it)() } },
            "Delete" to { _ -> askDelete(ReadDetailOnDelete(this, token)) },
        ).also { pinBtn = it.getChildAt(0) as TextView }
        loadPinState()
    }

    private fun showPin() { pinBtn.text = if (isPinned) "Unpin" else "Pin" }

    /** Whether the link is among the user's pinned links; the pin waits for the answer. */
    private fun loadPinState() {
        pinBtn.isEnabled = false
        val api = makeApiClient()
        thread {
            val links = api.get("$API_BASE/api/pins").jsonOrNull()?.optJSONObject("pins")?.optJSONArray("links")
            runOnUiThread {
                isPinned = links != null && (0 until links.length()).any { links.optString(it) == bookmarkUrl }
                showPin()
                pinBtn.isEnabled = true
            }
        }
    }

    override fun onClose() {}
}
