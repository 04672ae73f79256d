/*
 * Asks the server to enrich the current bookmark with a POST of its id, then refreshes the screen
 * from the returned bookmark. The network call and the reading of the body run on the calling
 * thread. The response is handled in one runOnUiThread block. There the refresh button is
 * re-enabled, then activity.bm is replaced and the title, tags and main image are redrawn in that
 * order. The updated bookmark is also stored as activity.pendingResult with hasChanges set. A 401
 * is handed to activity.handle401 and ends invoke early.
 */
package com.meltano.link

import android.content.Intent
import android.view.View
import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class OnRefreshAction(
    private val token: String,
    private val activity: ShopDetailActivity,
    private val refreshBtnView: View?,
) : () -> Unit {
    override fun invoke() {
        try {
            val conn = URL("${ShopDetailActivity.API_BASE}/api/bookmarks/enrich").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream).use {
                it.write(JSONObject().put("bookmark_id", activity.bookmarkId).toString())
            }

            val code = conn.responseCode
            if (code == 401) { activity.handle401(); return }

            // The body is read only for a 2xx code, so resText is non-null exactly when the code
            // was a success.
            val resText = if (code in 200..299) BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() } else null

            activity.runOnUiThread {
                // The button is restored in both the success and failure branches of this block.
                refreshBtnView?.isEnabled = true
                refreshBtnView?.alpha = 1f

                if (code in 200..299 && resText != null) {
                    // Re-read the enriched bookmark and update the content card live
                    try {
                        val json = JSONObject(resText)
                        val updated = json.optJSONObject("bookmark")
                        if (updated != null) {
                            // bm is replaced before the steps below, because renderTags and the
                            // og_image lookup read from it.
                            activity.bm = updated

                            // 1. Update title visually
                            val updatedTitle = activity.bm.optString("title", "Untitled")
                            activity.titleView.text = updatedTitle.let {
                                // Long titles are cut to 80 characters plus "...", so a
                                // 100-character title shows as 83 characters.
                                if (it.length > 80) it.take(80) + "..." else it
                            }

                            // 2. Render new tags visually
                            activity.renderTags()

                            // 3. Clear cache and reload main image visually
                            val newImg = activity.bm.optString("og_image", "")
                            if (newImg.isNotBlank()) {
                                // The cache entry for this URL is evicted so loadImageAsync
                                // fetches the image again rather than reusing the old copy.
                                HubAdapter.imageCache.remove(newImg)
                                activity.mainImageView?.let { activity.loadImageAsync(it, newImg) }
                            }

                            // 4. Record the updated bookmark as the pending result
                            val updIntent = Intent().apply {
                                putExtra("updated_bookmark_id", activity.bookmarkId)
                                // The extra holds the whole enriched bookmark as JSON text, keyed
                                // together with its id.
                                putExtra("updated_bookmark_json", activity.bm.toString())
                            }
                            activity.hasChanges = true
                            activity.pendingResult = updIntent
                        }
                    } catch (_: Exception) {}

                    // This Toast shows for any 2xx, even when "bookmark" was missing or parsing
                    // failed and nothing was updated.
                    Toast.makeText(activity, "Metadata updated", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, "Refresh failed: $code", Toast.LENGTH_SHORT).show()
                }
            }
            conn.disconnect()
        } catch (_: Exception) {
            // Any exception also re-enables the button, so a failed request does not leave it
            // disabled and dimmed.
            activity.runOnUiThread {
                refreshBtnView?.isEnabled = true
                refreshBtnView?.alpha = 1f
                Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
