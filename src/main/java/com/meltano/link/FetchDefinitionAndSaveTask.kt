/*
 * Looks up a word in the public dictionary API and saves it through activity.saveWord on every
 * path. A successful lookup saves a short definition and the phonetic; a non-200 reply or any
 * exception saves the word with empty strings. Each path then shows a toast on the UI thread.
 */
package com.meltano.link

/**
 * A simple Kotlin function object that fetches a dictionary definition
 * and saves the word to vocabulary.
 */
class FetchDefinitionAndSaveTask(
    private val word: String,
    private val activity: ReaderActivity
) : () -> Unit {
    override fun invoke() {
        try {
            // Only the URL uses the lowercased word. The word is saved and shown in its original
            // case.
            val lower = word.lowercase()
            val url = java.net.URL("https://api.dictionaryapi.dev/api/v2/entries/en/$lower")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 5000
            // A lookup miss does not block the save: the word is still stored, just without a
            // definition.
            if (conn.responseCode != 200) {
                activity.saveWord(word, "", "")
                activity.runOnUiThread {
                    android.widget.Toast.makeText(activity, "\"$word\" saved", android.widget.Toast.LENGTH_SHORT).show()
                }
                conn.disconnect()
                return
            }
            val reader = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
            val text = reader.use { it.readText() }
            val entryArr = org.json.JSONArray(text)
            // Only the first entry is read. An empty array makes getJSONObject throw, and the
            // catch then saves the bare word.
            val entry = entryArr.getJSONObject(0)
            val phonetic = entry.optString("phonetic", "")
            val meanings = entry.optJSONArray("meanings") ?: org.json.JSONArray()
            val defSb = StringBuilder()
            // At most two meanings are used, taking the first definition of each. For example,
            // three meanings give "[noun] …\n[verb] …". A meaning with no definitions adds nothing
            // but still uses up one of the two slots.
            for (j in 0 until minOf(meanings.length(), 2)) {
                val m = meanings.getJSONObject(j)
                val pos = m.optString("partOfSpeech", "")
                val defs = m.optJSONArray("definitions") ?: org.json.JSONArray()
                if (defs.length() > 0) {
                    defSb.append("[$pos] " + defs.getJSONObject(0).optString("definition", "") + "\n")
                }
            }
            // trim removes the final newline.
            activity.saveWord(word, defSb.toString().trim(), phonetic ?: "")
            activity.runOnUiThread {
                android.widget.Toast.makeText(activity, "\"$word\" saved to vocabulary", android.widget.Toast.LENGTH_SHORT).show()
            }
            conn.disconnect()
        } catch (e: Exception) {
            activity.saveWord(word, "", "")
            activity.runOnUiThread {
                android.widget.Toast.makeText(activity, "\"$word\" saved", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
}
