/*
 * Fetches YouTube captions off the calling thread's flow and reports them through a callback.
 * invoke runs loadSubtitles, which uses readUrl twice: first for the watch page, then for the
 * chosen caption track. loadSubtitles hands a list to onResult itself and returns true, or returns
 * false without calling it. invoke then reports null for a false result or for any thrown
 * exception.
 */
package com.meltano.link.music

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Loads the YouTube watch page for [videoId], picks a caption track from the
 * embedded player response (Hindi first, then English, then the first track),
 * downloads it as json3 and turns its events into synced lines.
 *
 * Calls [onResult] with null if the page or captions can't be loaded or no
 * caption track is found.
 */
class YouTubeSubtitlesRequest(
    private val videoId: String,
    private val onResult: (List<AudioPlayerActivity.SyncedLine>?) -> Unit
) : () -> Unit {
    override fun invoke() {
        try {
            // A false return means onResult has not been called yet, so null is delivered here.
            if (!loadSubtitles()) onResult(null)
        } catch (e: Exception) {
            Log.e("YoutubeSubtitles", "Failed to fetch subtitles", e)
            // Network errors, a missing regex group and malformed JSON from either download all
            // end up here.
            onResult(null)
        }
    }

    private fun loadSubtitles(): Boolean {
        val html = readUrl(
            "https://www.youtube.com/watch?v=$videoId",
            8000,
            userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        ) ?: return false
            // The lazy capture stops at the first "}" followed by a comma and the "assets" key,
            // and "." does not match newlines, so the JSON must sit on one line.
            val match = Pattern.compile("""\"playerResponse\":\s*(\{.+?\})\s*,\s*\"assets\"""").matcher(html)
            if (!match.find()) return false

            val playerRes = JSONObject(match.group(1)!!)
            val tracks = playerRes.optJSONObject("captions")
                ?.optJSONObject("playerCaptionsTracklistRenderer")
                ?.optJSONArray("captionTracks")

            // A missing captions block or an empty track list counts as failure.
            if (tracks == null || tracks.length() <= 0) return false

            // 1. Prefer Hindi ('hi')
            var targetTrack: JSONObject? = null
            // If several Hindi tracks exist, the first one in array order is used.
            for (i in 0 until tracks.length()) {
                val t = tracks.getJSONObject(i)
                if (t.optString("languageCode") == "hi") {
                    targetTrack = t
                    break
                }
            }

            // 2. Fallback to English ('en')
            if (targetTrack == null) {
                for (i in 0 until tracks.length()) {
                    val t = tracks.getJSONObject(i)
                    if (t.optString("languageCode") == "en") {
                        targetTrack = t
                        break
                    }
                }
            }

            // 3. Last resort: Just grab the first track in the array
            if (targetTrack == null) {
                // Index 0 exists because an empty array already returned false above.
                targetTrack = tracks.getJSONObject(0)
            }

            val subUrl = targetTrack?.optString("baseUrl")
            if (subUrl.isNullOrBlank()) return false

            // The json3 format is requested by appending a query parameter, and this download gets
            // a shorter 5000 ms timeout.
            val captionJsonStr = readUrl("$subUrl&fmt=json3", 5000) ?: return false
            val eventsArray = JSONObject(captionJsonStr).optJSONArray("events")
            val lines = mutableListOf<AudioPlayerActivity.SyncedLine>()

            if (eventsArray != null) {
                for (i in 0 until eventsArray.length()) {
                    val event = eventsArray.getJSONObject(i)
                    // Events without "segs" carry no text and are skipped.
                    val segs = event.optJSONArray("segs") ?: continue
                    val builder = StringBuilder()
                    for (j in 0 until segs.length()) {
                        builder.append(segs.getJSONObject(j).optString("utf8"))
                    }
                    // Caption text spanning several lines is joined with spaces, and
                    // whitespace-only events are dropped.
                    val text = builder.toString().replace("\n", " ").trim()
                    if (text.isNotEmpty()) {
                        val startMs = event.optLong("tStartMs", 0L)
                        // tStartMs is in milliseconds, so 12500 becomes 12.5 seconds; a missing
                        // value gives 0.
                        lines.add(AudioPlayerActivity.SyncedLine(startMs / 1000.0f, text))
                    }
                }
            }

            // An absent events array still counts as success and delivers an empty list.
            onResult(lines)
            return true
    }

    private fun readUrl(url: String, timeoutMs: Int, userAgent: String? = null): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        userAgent?.let { conn.setRequestProperty("User-Agent", it) }
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        val code = conn.responseCode
        // Non-2xx responses give null instead of an error body.
        if (code !in 200..299) return null
        return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
