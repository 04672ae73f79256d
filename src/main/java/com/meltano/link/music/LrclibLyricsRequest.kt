package com.meltano.link.music

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

/**
 * Fetches synced LRC text from LRCLIB's /api/search endpoint for a title/artist
 * pair. The title is cut at the first "|" and "-" and stripped of surrounding
 * quotes and whitespace before searching.
 *
 * Never throws: every failure, and a search without synced lyrics, results in
 * [onResult] being called with null.
 */
class LrclibLyricsRequest(
    private val title: String,
    private val artist: String,
    private val onResult: (String?) -> Unit
) : () -> Unit {
    /**
     * HTTP errors, exceptions and results without synced lyrics all end in null.
     */
    override fun invoke() {
       try {
           val lrc = findSyncedLyrics()
           if (lrc != null) {
               onResult(lrc)
               return
           }
            onResult(null)
        } catch (e: Exception) {
            Log.e("LrclibClient", "Error fetching from lrclib", e)
            onResult(null)
        }

    }

    private fun findSyncedLyrics(): String? {
        // Index 0 always exists because split returns at least one element; e.g. "Song - Live |
        // Label" becomes "Song".
        val cleanTitle = title.split("|")[0].split("-")[0].trim()
        // Strips leading and trailing quotes and whitespace: "'Song'" becomes Song.
        val trackName = cleanTitle.replace(Regex("^['\"\\s]+|['\"\\s]+$"), "")
        // Both values are form-encoded as UTF-8, so spaces become '+'.
        val query = "track_name=${URLEncoder.encode(trackName, "UTF-8")}&artist_name=${URLEncoder.encode(artist, "UTF-8")}"
        val responseString = readUrl(
            "https://lrclib.net/api/search?$query",
            8000,
            "LyricsPlayer/1.0 (https://www.lyrics-player.example)"
        ) ?: return null
            val searchResults = JSONArray(responseString)
            for (i in 0 until searchResults.length()) {
                val obj = searchResults.getJSONObject(i)
                // A key holding JSON null is skipped; the first result with synced lyrics wins.
                if (obj.has("syncedLyrics") && !obj.isNull("syncedLyrics")) {
                    return obj.getString("syncedLyrics")
                }
            }

        return null
    }

    private fun readUrl(url: String, timeoutMs: Int, userAgent: String? = null): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        userAgent?.let { conn.setRequestProperty("User-Agent", it) }
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        val code = conn.responseCode
        if (code !in 200..299) return null
        return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
