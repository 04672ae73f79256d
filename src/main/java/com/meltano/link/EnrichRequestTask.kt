/*
 * Sends a JSON body with the bookmark id and a text sample as a POST to the enrich endpoint, using
 * the bearer token and the activity's user id as headers. When the reply comes back, it switches
 * to the UI thread to re-enable and clear the activity's pendingEnrichBtn and to show a success or
 * failure toast. The network calls block the thread that runs invoke.
 */
package com.meltano.link

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * A simple Kotlin function object that sends the metadata enrichment request
 * to the API. Manages the button state on the UI thread.
 */
class EnrichRequestTask(
    private val token: String,
    private val activity: ReaderActivity,
    private val sample: String
) : () -> Unit {
    override fun invoke() {
        try {
            val conn = URL("${ReaderActivity.API_BASE}/api/pdf/enrich").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            // If the activity has no user id, the header is still sent, with an empty value.
            conn.setRequestProperty("x-user-id", activity.userId ?: "")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            val body = JSONObject().apply {
                put("bookmark_id", activity.bookmarkId)
                put("text_sample", sample)
            }
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            val code = conn.responseCode
            conn.disconnect()
            // Views may only be touched on the main thread. Setting pendingEnrichBtn to null lets
            // the activity store the button for its next request.
            activity.runOnUiThread {
                activity.pendingEnrichBtn?.isEnabled = true
                activity.pendingEnrichBtn = null
                // Any 2xx code counts as success, for example 204; a 304 or 500 shows "Refresh
                // failed".
                val ok = code in 200..299
                android.widget.Toast.makeText(
                    activity,
                    if (ok) "Metadata updated ✓" else "Refresh failed",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            // Any exception, such as an I/O or connection error, still re-enables the button, so
            // it is not left disabled.
            activity.runOnUiThread {
                activity.pendingEnrichBtn?.isEnabled = true
                activity.pendingEnrichBtn = null
                android.widget.Toast.makeText(activity, "Refresh failed", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
}
