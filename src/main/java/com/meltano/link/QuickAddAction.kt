/*
 * Sends a URL to the bookmarks quick-add endpoint with a fixed intent of "intent-watch". It then
 * reports the result on saveBtn and in a toast. saveBtn is re-enabled on every path, success,
 * failure or exception, so the user can retry.
 */
package com.meltano.link

import android.widget.TextView
import android.widget.Toast
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class QuickAddAction(private val tok: String, private val owner: ReelDetailActivity, private val ytUrl: String, private val saveBtn: TextView) : () -> Unit {
    override fun invoke() {
            try {
                val url = URL("${ReelDetailActivity.API_BASE}/api/bookmarks/quick-add")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $tok")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { w ->
                    w.write(JSONObject().apply { put("url", ytUrl); put("intent", "intent-watch") }.toString())
                }
                val code = conn.responseCode
                conn.disconnect()
                // The status is read before disconnect, and only the status is used. The reply
                // body is ignored.
                owner.runOnUiThread {
                    saveBtn.isEnabled = true
                    if (code in 200..299) {
                        // A success replaces the button text with a check mark while keeping the
                        // button enabled.
                        saveBtn.text = "✓"
                        Toast.makeText(owner, "Saved!", Toast.LENGTH_SHORT).show()
                    } else Toast.makeText(owner, "Failed to save", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // A thrown exception gets a different message from a non-2xx status, "Error
                // saving" rather than "Failed to save".
                owner.runOnUiThread {
                    saveBtn.isEnabled = true
                    Toast.makeText(owner, "Error saving", Toast.LENGTH_SHORT).show()
                }
            }
    }
}
