/*
 * Looks up a word in the public dictionary API and shows the result in a dialog. The word is saved
 * only if the user taps "Save Word". Both a non-200 reply and any exception show a toast and save
 * nothing. Network and parsing run on the calling thread; only the toast and the dialog run on the
 * UI thread.
 */
package com.meltano.link

/**
 * A simple Kotlin function object that fetches a dictionary definition
 * and shows it in a dialog with an option to save the word.
 */
class FetchDefinitionTask(
    private val word: String,
    private val activity: ReaderActivity
) : () -> Unit {
    override fun invoke() {
        try {
            val lower = word.lowercase()
            val urlString = "https://api.dictionaryapi.dev/api/v2/entries/en/$lower"
            val conn = java.net.URL(urlString).openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 5000
            // A non-200 reply returns early with a toast and shows no dialog.
            if (conn.responseCode != 200) {
                activity.runOnUiThread {
                    android.widget.Toast.makeText(activity, "No definition found for \"$word\"", android.widget.Toast.LENGTH_SHORT).show()
                }
                conn.disconnect()
                return
            }
            val reader = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
            val text = reader.use { it.readText() }
            val jsonArray = org.json.JSONArray(text)
            // An empty array throws here, and the catch shows "Could not fetch definition".
            val entry = jsonArray.getJSONObject(0)
            val phonetic = entry.optString("phonetic", "")
            val meanings = entry.optJSONArray("meanings") ?: org.json.JSONArray()
            val result = StringBuilder()
            // Up to three meanings are used. Each adds its first definition line and, when that
            // definition has one, an indented example, for example "[noun] a greeting\n  e.g.
            // hello there\n".
            for (j in 0 until minOf(meanings.length(), 3)) {
                val meaning = meanings.getJSONObject(j)
                val pos = meaning.optString("partOfSpeech", "")
                val defs = meaning.optJSONArray("definitions") ?: org.json.JSONArray()
                if (defs.length() > 0) {
                    val def = defs.getJSONObject(0)
                    result.append("[" + pos + "] " + def.optString("definition", "") + "\n")
                    val example = def.optString("example", "")
                    if (!example.isNullOrBlank()) result.append("  e.g. $example\n")
                }
            }
            // The title becomes the word followed by a space and the phonetic, for example "hello
            // həˈləʊ". A blank phonetic leaves just the word.
            val phoneticStr = if (!phonetic.isNullOrBlank()) " $phonetic" else ""
            // If no meaning had definitions, this is empty and the dialog still opens, with no
            // message.
            val definitionStr = result.toString().trim()
            activity.runOnUiThread {
                // The "Save Word" button saves exactly the trimmed text shown in the dialog.
                androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setTitle("$word$phoneticStr")
                    .setMessage(definitionStr)
                    .setPositiveButton("Save Word") { _, _ -> activity.saveWord(word, definitionStr, phonetic ?: "") }
                    .setNegativeButton("Close", null)
                    .show()
            }
            conn.disconnect()
        } catch (e: Exception) {
            activity.runOnUiThread {
                android.widget.Toast.makeText(activity, "Could not fetch definition", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
}
