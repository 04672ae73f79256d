/*
 * Creates a folder with the given name by POSTing it to the folders endpoint, then moves the
 * current bookmark into that new folder. The network call blocks whichever thread invokes this
 * Function0. The returned folder object supplies the id for the follow-up activity.updateBookmark
 * call. That call and every toast are posted to the UI thread. Any exception, including one from
 * JSON parsing, ends in a generic "Network Error" toast.
 */
package com.meltano.link

import android.content.Intent
import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal class ReadDetailExecuteCreateAndMove(
    private val token: String,
    private val activity: ReadDetailActivity,
    private val name: String
) : Function0<Unit> {
    override fun invoke() {
            try {
                val url = URL("${ReadDetailActivity.API_BASE}/api/folders")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true

                // The body is only the name, for example {"name":"Work"}, and closing the writer
                // sends it before the status code is read.
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("name", name).toString()) }

                val responseCode = conn.responseCode
                if (responseCode in 200..299) {
                    val response = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                    val folderInfo = JSONObject(response).optJSONObject("folder")
                    // If the folder object or its id is missing, this becomes an empty string. The
                    // UI branch then reports an ID mismatch, because creation itself did succeed.
                    val newId = folderInfo?.optString("id") ?: ""
                    
                    activity.runOnUiThread {
                        if (newId.isNotBlank()) {
                            // The payload names just the new id, for example
                            // {"folder_ids":["f1"]}. The full folder JSON travels separately in
                            // the result intent under new_folder_json.
                            val folderIds = JSONArray().put(newId)
                            val payload = JSONObject().put("folder_ids", folderIds)
                            val resultIntent = Intent()
                            resultIntent.putExtra("new_folder_json", folderInfo.toString())
                            activity.updateBookmark(payload, "Moved to $name ✨", name, resultIntent)
                        } else {
                            Toast.makeText(activity, "Folder created but ID mismatch.", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Non-2xx codes are shown by number, and the error body is never read.
                    activity.runOnUiThread { Toast.makeText(activity, "Creation failed: $responseCode", Toast.LENGTH_SHORT).show() }
                }
                conn.disconnect()
            } catch (e: Exception) {
                activity.runOnUiThread { Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT).show() }
            }
    }
}
