/*
 * Creates a folder called name by POSTing it to the folders endpoint, then asks the activity to
 * move the bookmark into it. It does this by passing updateBookmark a folder_ids array holding
 * only the new id, a success message, the name, and an Intent that carries the new folder's JSON.
 * All UI work is posted with runOnUiThread, and a non-2xx status or any exception shows a toast
 * instead.
 */
package com.meltano.link

import android.content.Intent
import android.widget.Toast
import org.json.JSONObject

internal class ExecuteCreateAndMoveTask(
    private val token: String,
    private val activity: WatchDetailActivity,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        try {
            val url = java.net.URL(WatchDetailActivity.API_BASE + "/api/folders")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            java.io.OutputStreamWriter(conn.outputStream).use {
                it.write(JSONObject().put("name", name).toString())
            }
            val code = conn.responseCode
            if (code in 200..299) {
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                val folderObj = JSONObject(resp).optJSONObject("folder")
                // A missing folder object or id gives an empty string, and the blank check on the
                // UI thread then shows the mismatch toast instead of moving the bookmark.
                val newFolderId = folderObj?.optString("id") ?: ""
                activity.runOnUiThread {
                    if (newFolderId.isNotBlank()) {
                        activity.updateBookmark(JSONObject().put("folder_ids", org.json.JSONArray().put(newFolderId)), 
                            "Moved to $name ✨", name, Intent().apply { putExtra("new_folder_json", folderObj?.toString()) })
                    } else { Toast.makeText(activity, "Folder created but ID mismatch.", Toast.LENGTH_SHORT).show() }
                }
            } else {
                activity.runOnUiThread { Toast.makeText(activity, "Creation failed: $code", Toast.LENGTH_SHORT).show() }
            }
            conn.disconnect()
        } catch(e: Exception) { activity.runOnUiThread { Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT).show() } }
    }
}
