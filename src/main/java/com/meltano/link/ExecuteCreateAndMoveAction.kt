/*
 * Creates a folder on the server with a POST of its name, then on success files the current
 * bookmark into that new folder through activity.updateBookmark. invoke does blocking network I/O,
 * so it has to run off the main thread, and every view or Toast step is posted with runOnUiThread.
 * The new folder id taken from the response drives the choice between moving the bookmark and
 * showing an error. The full folder JSON goes back with the update in an Intent extra.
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

/**
 * Creates a folder, then moves this bookmark into it.
 */
internal class ExecuteCreateAndMoveAction(
    private val token: String,
    private val activity: ShopDetailActivity,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        try {
            val url = URL("${ShopDetailActivity.API_BASE}/api/folders")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
            // The request body is only the name, for example {"name":"Trips"}; the stream is
            // closed by use before responseCode is read.
            OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("name", name).toString()) }

            val code = conn.responseCode
            if (code in 200..299) {
                val resText = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                val json = JSONObject(resText)
                val newFolderObj = json.optJSONObject("folder")
                // optString returns an empty string for a missing id, and a missing "folder"
                // object gives "" here too, so both cases fall to the Toast branch below.
                val newFolderId = newFolderObj?.optString("id") ?: ""

                activity.runOnUiThread {
                    // The id is checked on the UI thread, but it was fixed before posting, so
                    // nothing changes in between.
                    if (newFolderId.isNotBlank()) {
                        // Build a minimal updateJson to assign the bookmark to the new folder
                        val foldersArray = JSONArray().put(newFolderId)
                        // For an id "f1" this gives {"folder_ids":["f1"]}, which sets the folder
                        // list to only the new folder.
                        val updateJson = JSONObject().put("folder_ids", foldersArray)

                        // The new folder is handed back to the caller as an extra
                        val specialIntent = Intent().apply {
                            // A non-blank id means "folder" was present, so newFolderObj is
                            // non-null here and its JSON text, not "null", goes into the extra.
                            putExtra("new_folder_json", newFolderObj.toString())
                        }

                        activity.updateBookmark(updateJson, "Moved to $name ✨", name, specialIntent)
                    } else {
                        Toast.makeText(activity, "Folder created but ID mismatch.", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                activity.runOnUiThread {
                    Toast.makeText(activity, "Creation failed: $code", Toast.LENGTH_SHORT).show()
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            // Any exception lands here, including a response body that is not valid JSON, so a
            // parse failure is also shown as a network error.
            activity.runOnUiThread { Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT).show() }
        }
    }
}
