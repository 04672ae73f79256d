/*
 * Fetches video recommendations from a backend and caches them in memory per videoId for 30
 * seconds. When a fresh entry exists, fetch answers from the cache right away. Otherwise it starts
 * a background thread that sends an authenticated GET, parses the JSON array into Rec objects,
 * stores them with the current time and then calls the callback. The cache map is shared by every
 * caller and thread, and nothing stops concurrent misses for the same id from each making a
 * request.
 */
package com.meltano.link

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

object RecommendationManager {

    private const val TAG = "AvanRec"
    private const val CACHE_TTL_MS = 30_000L

    data class Rec(
        val videoId: String,
        val title: String,
        val thumbnail: String,
        val channelTitle: String
    )

    // videoId -> Pair(timestampMs, recs)
    private val cache = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, List<Rec>>>()

    fun fetch(videoId: String, token: String, apiBase: String, onResult: (List<Rec>) -> Unit) {
        // Cache hit
        val cached = cache[videoId]
        /**
         * An entry aged 29,999 ms is served, while one aged 30,000 ms or more is refetched. Stale
         * entries are replaced only after a successful fetch and are never removed.
         */
        if (cached != null && (System.currentTimeMillis() - cached.first) < CACHE_TTL_MS) {
            Log.d(TAG, "Cache HIT for videoId=$videoId, returning ${cached.second.size} recs")
            // On a hit the callback runs on the caller's thread, but on a miss it runs on the
            // worker thread.
            onResult(cached.second)
            return
        }

        Log.d(TAG, "Cache MISS for videoId=$videoId — calling backend")

        // Cache miss — fetch from backend
        thread {
            try {
                val endpoint = "$apiBase/api/recommendations?video_id=${URLEncoder.encode(videoId, "UTF-8")}"
                Log.d(TAG, "GET $endpoint")

                val conn = URL(endpoint).openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $token")
                val code = conn.responseCode
                Log.d(TAG, "Response code: $code")

                if (code == 200) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    Log.d(TAG, "Response body: $body")

                    val json = JSONObject(body)
                    val arr = json.optJSONArray("recommendations")
                    Log.d(TAG, "recommendations array: $arr")
                    if (arr == null) {
                        Log.w(TAG, "recommendations key missing in response")
                        // Returning here, getting a non-200 code or hitting any exception means
                        // onResult is never called, so callers get no answer rather than an empty
                        // list.
                        return@thread
                    }

                    // Missing fields become empty strings through optString, but an element that
                    // is not an object makes getJSONObject throw, which loses the whole result.
                    val recs = (0 until arr.length()).map { i ->
                        val obj = arr.getJSONObject(i)
                        Rec(
                            videoId = obj.optString("video_id"),
                            title = obj.optString("title"),
                            thumbnail = obj.optString("thumbnail"),
                            channelTitle = obj.optString("channel_title")
                        )
                    }
                    Log.d(TAG, "Parsed ${recs.size} recs: $recs")

                    cache[videoId] = Pair(System.currentTimeMillis(), recs)
                    onResult(recs)
                } else {
                    val errBody = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "no body"
                    Log.e(TAG, "Non-200 response $code: $errBody")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception fetching recommendations: ${e.message}", e)
            }
        }
    }
}
