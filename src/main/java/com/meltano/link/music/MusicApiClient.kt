/*
 * Sends user actions on the current track to a music backend as JSON POST requests and opens the
 * system share sheet. Each network call starts its own thread. Like, save and history discard the
 * reply, while search and lyrics read a JSON response. The caller supplies the current track, the
 * current index and the queue, plus postToMain for getting back to the UI thread. submitPrompt
 * hands its rebuilt queue back through onQueueSteered and changes no state here.
 */
package com.meltano.link.music

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.meltano.link.ClientLogger
import com.meltano.link.music.model.AudioTrack
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls the backend on background threads.
 * Failures are logged, not surfaced.
 */
class MusicApiClient(
    private val context: Context,
    private val token: String,
    private val currentTrack: () -> AudioTrack?,
    private val currentIndex: () -> Int,
    private val queue: List<AudioTrack>,
    private val postToMain: (Runnable) -> Unit,
    private val onQueueSteered: (List<AudioTrack>) -> Unit
) {

    fun like() {
        // With no current track nothing is sent and no toast appears.
        val track = currentTrack() ?: return
        thread {
            try {
                // The body carries the id twice: once as track_key and once inside track_data,
                // beside the rest of the track fields.
                val body = JSONObject().apply {
                    put("track_key", track.id)
                    put("action", "like")
                    put("track_data", JSONObject().apply {
                        put("id", track.id)
                        put("title", track.title)
                        put("artistName", track.artistName)
                        put("thumbnailUrl", track.thumbnailUrl)
                        put("provider", track.provider)
                        put("sourceId", track.sourceId)
                    })
                }.toString()
                // The status code is read and then dropped, so a rejected like looks the same to
                // the user as an accepted one.
                openPost("https://www.music-api.example/api/music/like", token, body).responseCode
            } catch (e: Exception) {
                ClientLogger.log(context, "MusicApiClient", "MUSIC_LIKE_ERROR", e.message)
            }
        }
        // The toast shows at once on the calling thread, before the request has finished, so it
        // appears even if the request later fails.
        Toast.makeText(context, "Liked ♥", Toast.LENGTH_SHORT).show()
    }

    fun save() {
        val track = currentTrack() ?: return
        // Only the exact provider "spotify" gets a Spotify link; any other value, null included,
        // builds a YouTube watch link from sourceId.
        val link = if (track.provider == "spotify") {
            "https://open.spotify.com/track/${track.sourceId}"
        } else {
            "https://www.youtube.com/watch?v=${track.sourceId}"
        }
        thread {
            try {
                val body = JSONObject().apply {
                    put("url", link)
                    put("intent", "intent-listen")
                }.toString()
                // Only the built link and a fixed intent are sent, not the track fields, so the
                // bookmark depends on sourceId being right for the chosen site.
                openPost("https://www.music-api.example/api/bookmarks/quick-add", token, body).responseCode
            } catch (e: Exception) {
                ClientLogger.log(context, "MusicApiClient", "MUSIC_SAVE_ERROR", e.message)
            }
        }
        Toast.makeText(context, "Saved to bookmarks", Toast.LENGTH_SHORT).show()
    }

    fun share() {
        val track = currentTrack() ?: return
        val link = if (track.provider == "spotify") {
            "https://open.spotify.com/track/${track.sourceId}"
        } else {
            "https://www.youtube.com/watch?v=${track.sourceId}"
        }
        val text = "${track.title} — $link"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // No request is made; the text is the title, a dash and the same provider link that save
        // builds.
        context.startActivity(Intent.createChooser(intent, "Share"))
    }

    /** Searches the API for the query, then keeps the queue up to the current
     *  song and appends the matches right after it. */
    fun submitPrompt(query: String, onDone: () -> Unit) {
        // A blank query returns at once, without the toast and without calling onDone.
        if (query.isBlank()) return
        postToMain(Runnable { Toast.makeText(context, "✶ Re-tuning queue…", Toast.LENGTH_SHORT).show() })
        thread {
            try {
                val body = JSONObject().apply {
                    put("query", query)
                    put("limit", 10)
                }.toString()
                val connection = openPost("https://www.music-api.example/api/music/search", token, body)
                // A non-2xx status still calls onDone on the main thread, leaving the queue
                // unchanged.
                if (connection.responseCode !in 200..299) {
                    postToMain(Runnable { onDone() })
                    return@thread
                }
                val json = JSONObject(BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() })
                val tracks = json.optJSONArray("tracks") ?: JSONArray()
                // Any element that is not a JSON object throws, so the whole reply is dropped
                // through the catch below.
                val parsed = (0 until tracks.length()).map { parseTrack(tracks.getJSONObject(it)) }
                postToMain(Runnable {
                    // An empty result list leaves the queue alone but still calls onDone, so every
                    // path after the blank check calls onDone exactly once.
                    if (parsed.isNotEmpty()) {
                        // Example: with currentIndex 2 and a six-track queue, take(3) keeps tracks
                        // 0 to 2, and five matches give a new list of eight. The queue field is
                        // never reassigned here.
                        val updated = queue.take(currentIndex() + 1).toMutableList()
                        updated.addAll(parsed)
                        onQueueSteered(updated)
                        Toast.makeText(context, "Queue updated", Toast.LENGTH_SHORT).show()
                    }
                    onDone()
                })
            } catch (e: Exception) {
                ClientLogger.log(context, "MusicApiClient", "MUSIC_PROMPT_ERROR", e.message)
                postToMain(Runnable { onDone() })
            }
        }
    }

    /**
     * Unlike like, this takes the track as an argument and shows no toast.
     */
    fun recordHistory(track: AudioTrack) {
        thread {
            try {
                val body = JSONObject().apply {
                    put("track", JSONObject().apply {
                        put("id", track.id)
                        put("title", track.title)
                        put("artistName", track.artistName)
                        put("thumbnailUrl", track.thumbnailUrl)
                        put("provider", track.provider)
                        put("sourceId", track.sourceId)
                    })
                }.toString()
                openPost("https://www.music-api.example/api/music/history", token, body).responseCode
            } catch (e: Exception) {
                ClientLogger.log(context, "MusicApiClient", "MUSIC_HISTORY_ERROR", e.message)
            }
        }
    }

    /** Asks the backend where the given lyrics start in the track, in seconds;
     *  null when unknown or on failure. Called back on the worker thread. */
    fun getLyricsTimestamp(lyrics: String, track: AudioTrack, onResult: (Int?) -> Unit) {
        // For blank lyrics, onResult runs synchronously on the caller's thread. Every other path
        // calls it on the worker thread.
        if (lyrics.isBlank()) {
            onResult(null)
            return
        }
        thread {
            try {
                val body = JSONObject().apply {
                    put("lyrics", lyrics)
                    put("title", track.title)
                    put("artist", track.artistName)
                    put("sourceId", track.sourceId)
                    put("provider", track.provider)
                }.toString()
                val connection = openPost("https://www.music-api.example/api/music/lyrics-timestamp", token, body)
                if (connection.responseCode !in 200..299) {
                    onResult(null)
                    return@thread
                }
                val json = JSONObject(BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() })
                // isNull is true both for a missing key and for a JSON null, so either gives null.
                // A value getInt cannot read as a number throws, and the catch also reports null.
                val startSec = if (json.isNull("start_sec")) null else json.getInt("start_sec")
                onResult(startSec)
            } catch (e: Exception) {
                ClientLogger.log(context, "MusicApiClient", "LYRICS_TIMESTAMP_ERROR", e.message)
                onResult(null)
            }
        }
    }
}
