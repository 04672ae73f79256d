/*
 * Runs one track lookup on the calling thread and applies the result on the activity's UI thread.
 * The type picks the call: search, voice and lyrics POST the query, mood GETs by tag, and any
 * other type fetches nothing. The parsed tracks are appended to the activity's suggestions and
 * shown, with a toast when none come back.
 */
package com.meltano.link.music

import android.view.View
import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

class SuggestionsLoader(
    private val type: String,
    private val activity: MusicEntryActivity,
    private val tag: String,
    private val token: String,
    private val query: String,
) : Function0<Unit> {
    override fun invoke() {
        try {
            val json = when (type) {
                "search", "voice", "lyrics" -> {
                    val body = JSONObject().apply { put("query", query); put("limit", 12) }
                    val c = openPost("https://www.service.example/api/music/search", token, body.toString())
                    // A 401 hands off to the activity's auth-error handling and returns early, so
                    // the loading spinner is not hidden on this path.
                    if (c.responseCode == 401) { activity.runOnUiThread { activity.handleAuthError() }; return }
                    // Other non-2xx codes give null, which ends as an empty list and the no-tracks
                    // toast.
                    if (c.responseCode in 200..299) BufferedReader(InputStreamReader(c.inputStream)).use { it.readText() } else null
                }
                "mood" -> {
                    val c = openGet("https://www.service.example/api/music/mood?tag=$tag&limit=12", token)
                    if (c.responseCode == 401) { activity.runOnUiThread { activity.handleAuthError() }; return }
                    if (c.responseCode in 200..299) BufferedReader(InputStreamReader(c.inputStream)).use { it.readText() } else null
                }
                else -> null
            }

            val trackList = json?.let {
                // A reply without a tracks array counts as empty. A body that is not valid JSON
                // throws into the catch below.
                val arr = JSONObject(it).optJSONArray("tracks") ?: JSONArray()
                (0 until arr.length()).map { i -> parseTrack(arr.getJSONObject(i)) }
            } ?: emptyList()

            activity.runOnUiThread {
                activity.loadingSpinner.visibility = View.GONE
                // New tracks are appended to any existing suggestions rather than replacing them.
                activity.suggestions.addAll(trackList)
                activity.suggestionsAdapter.notifyDataSetChanged()
                // openPlayer(0) plays the first suggestion overall, which is the first newly
                // loaded track only if the list was empty before.
                if (trackList.isNotEmpty()) {
                    activity.suggestionsSection.visibility = View.VISIBLE
                    // Non-search flows start playback right away
                    if (type in listOf("lyrics", "mood", "voice")) activity.openPlayer(0)
                } else {
                    Toast.makeText(activity, "No tracks found. Try a different search.", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            activity.runOnUiThread { activity.loadingSpinner.visibility = View.GONE; Toast.makeText(activity, "Couldn’t load tracks. Try again.", Toast.LENGTH_SHORT).show() }
        }
    }
}
