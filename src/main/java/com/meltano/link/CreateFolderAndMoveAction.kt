/*
 * Creates a folder on the server and then moves the current bookmark into it. invoke POSTs the
 * folder name, reads the new folder's id from the JSON reply, and passes a folder_ids payload to
 * owner.updateBookmark. The network calls block inside invoke, and every toast and owner call is
 * posted with runOnUiThread. Any thrown exception, including a reply that is not valid JSON, ends
 * in the same "Network Error" toast.
 */
package com.meltano.link

import android.content.Intent
import android.widget.Toast
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The name is used twice: once as the new folder's name and once in the success message passed to
 * updateBookmark.
 */
internal class CreateFolderAndMoveAction(private val token: String, private val owner: ReelDetailActivity, private val name: String) : () -> Unit {
    override fun invoke() {
                        try {
                            // Create folder
                            val url = URL("${ReelDetailActivity.API_BASE}/api/folders")
                            val conn = url.openConnection() as HttpURLConnection
                            conn.setRequestMethod("POST"); conn.setRequestProperty("Authorization", "Bearer $token")
                            conn.setRequestProperty("Content-Type", "application/json"); conn.setDoOutput(true)
                            // The request body is just {"name": name}. Writing to getOutputStream
                            // sends the request, and getResponseCode below then waits for the
                            // reply.
                            OutputStreamWriter(conn.getOutputStream()).use { w -> w.write(JSONObject().put("name", name).toString()) }
                            
                            val code = conn.getResponseCode()
                            // On a non-2xx status the reply body is never read and the bookmark is
                            // not moved. The toast shows the raw status, such as "Creation failed:
                            // 409".
                            if (code !in 200..299) {
                                owner.runOnUiThread { Toast.makeText(owner, "Creation failed: $code", Toast.LENGTH_SHORT).show() }
                            } else {
                                val resJson = JSONObject(conn.getInputStream().bufferedReader().use { it.readText() })
                                val folderObj = resJson.optJSONObject("folder")
                                // If the reply has no "folder" object, or the object has no id,
                                // folderId becomes "" and the blank-id branch below runs.
                                val folderId = folderObj?.optString("id") ?: ""
                                
                                owner.runOnUiThread {
                                    if (folderId.isNotBlank()) {
                                        val folderArray = JSONArray().put(folderId)
                                        // For an id of "42", the payload is {"folder_ids":["42"]},
                                        // which puts the bookmark in this one folder.
                                        val payload = JSONObject().put("folder_ids", folderArray)
                                        val extras = Intent().apply {
                                            // The whole folder object goes along as a JSON string,
                                            // so updateBookmark can pass the new folder on without
                                            // fetching it again.
                                            putExtra("new_folder_json", folderObj.toString())
                                        }
                                        owner.updateBookmark(payload, "Moved to $name ✨", name, extras)
                                    } else {
                                        Toast.makeText(owner, "Folder created but ID mismatch.", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                            conn.disconnect()
                        } catch(e: Exception) { 
                            owner.runOnUiThread { Toast.makeText(owner, "Network Error", Toast.LENGTH_SHORT).show() }
                        }
    }
}
