/*
 * Sends a JSON body with the word, definition, phonetic, the activity's current URL and the
 * bookmark id as a POST to the words endpoint, using bearer and user-id headers. A 2xx reply is
 * silent. Any other code, or any exception, shows "Save failed" on the UI thread.
 */
package com.meltano.link

/**
 * A function object that sends the vocabulary word save request to the API.
 */
class SaveWordTask(
    private val token: String,
    private val activity: ReaderActivity,
    private val word: String,
    private val definition: String,
    private val phonetic: String
) : () -> Unit {
    override fun invoke() {
        try {
            val conn = java.net.URL("${ReaderActivity.API_BASE}/api/words").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            // A null user id is sent as an empty header value.
            conn.setRequestProperty("x-user-id", activity.userId ?: "")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            val body = org.json.JSONObject().apply {
                put("word", word)
                put("definition", definition)
                put("phonetic", phonetic)
                put("source_url", activity.currentUrl)
                put("bookmark_id", activity.bookmarkId)
            }
            java.io.OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            // Reading responseCode sends the request and blocks until the reply.
            val ok = conn.responseCode in 200..299
            conn.disconnect()
            // Only failure is reported. For example, 201 counts as saved and shows nothing, while
            // 400 shows the toast.
            if (!ok) activity.runOnUiThread { android.widget.Toast.makeText(activity, "Save failed", android.widget.Toast.LENGTH_SHORT).show() }
        } catch (e: Exception) {
            // This catches connection, write and JSON errors and gives them the same toast as a
            // rejected reply.
            activity.runOnUiThread { android.widget.Toast.makeText(activity, "Save failed", android.widget.Toast.LENGTH_SHORT).show() }
        }
    }
}
