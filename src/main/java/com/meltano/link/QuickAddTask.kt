/*
 * Saves ytUrl as a bookmark by POSTing it with the intent-watch intent to the quick-add endpoint,
 * then reports the result on the UI thread. saveBtn is re-enabled on every path (success, non-2xx
 * or exception), and only a 2xx status turns its text into a check mark.
 */
package com.meltano.link

import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

internal class QuickAddTask(
    private val tok: String,
    private val activity: WatchDetailActivity,
    private val ytUrl: String,
    private val saveBtn: TextView
) : () -> Unit {

    override fun invoke() {
        try {
            val conn = java.net.URL(WatchDetailActivity.API_BASE + "/api/bookmarks/quick-add").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $tok")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            java.io.OutputStreamWriter(conn.outputStream).use { w ->
                w.write(JSONObject().put("url", ytUrl).put("intent", "intent-watch").toString())
            }
            val code = conn.responseCode
            // Only the status code is used, so the connection is closed before the result is
            // posted, and the response body is never read.
            conn.disconnect()
            activity.runOnUiThread { showSaveResult(saveBtn, code, activity) }
        } catch (e: Exception) {
            activity.runOnUiThread {
                saveBtn.isEnabled = true
                Toast.makeText(activity, "Error saving", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showSaveResult(saveBtn: TextView, code: Int, activity: WatchDetailActivity) {
        saveBtn.isEnabled = true
        if (code in 200..299) {
            saveBtn.text = "✓"
            Toast.makeText(activity, "Saved!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, "Failed to save", Toast.LENGTH_SHORT).show()
        }
    }
}
