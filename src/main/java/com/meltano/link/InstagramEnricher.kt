/*
 * Fills in titles for Instagram bookmarks that have none. The enricher picks up to ten untitled
 * Instagram bookmarks it has not tried before, then on a background thread fetches each post's
 * public embed page, pulls the caption out of the page's embedded JSON and sends it to the
 * bookmarks API as a PATCH. Each successful patch is reported through a callback, which the
 * Activity extension uses to update the in-memory bookmark and re-render on the UI thread. The set
 * of tried ids and the running flag persist across calls, so a call made while a batch is running
 * does nothing, and a tried id is not picked again while this object lives.
 */
package com.meltano.link

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object InstagramEnricher {
    /**
     * Ids are added here before any fetch happens, so a bookmark whose fetch failed or found no
     * caption is not selected again.
     */
    private val processedIds = mutableSetOf<String>()
    @Volatile
    private var isRunning = false

    fun enrich(
        bookmarks: List<JSONObject>,
        token: String,
        apiBase: String,
        onUpdated: (String, String, String) -> Unit  // id, title, description
    ) {
        // A bookmark qualifies only with an Instagram URL, a blank title, a non-blank id and no
        // earlier attempt; with 25 such bookmarks, the first 10 in list order are taken.
        val candidates = bookmarks.filter { bm ->
            val url = bm.optString("url", "")
            val title = bm.optString("title", "")
            val id = bm.optString("id", "")
            isInstagramUrl(url) &&
            title.isBlank() &&
            id.isNotBlank() &&
            !processedIds.contains(id)
        }.take(10)

        android.util.Log.d("IGEnricher", "candidates=${candidates.size} isRunning=$isRunning totalBookmarks=${bookmarks.size}")
        // Returning here while a batch runs leaves these candidates unmarked, so a later call can
        // still pick them up.
        if (candidates.isEmpty() || isRunning) return
        // Ids are marked before the thread starts, so a call made during this batch cannot select
        // them again.
        processedIds.addAll(candidates.map { it.optString("id") })
        isRunning = true

        // onUpdated is invoked from this worker thread, not from the caller's thread.
        Thread {
            try {
                for (bm in candidates) {
                    val id = bm.optString("id")
                    val url = bm.optString("url")
                    android.util.Log.d("IGEnricher", "fetching url=$url")
                    try {
                        val result = fetchOgMeta(url)
                        // continue moves straight to the next bookmark and skips the 4-second
                        // pause below.
                        if (result == null) {
                            android.util.Log.d("IGEnricher", "no OG title found for $url")
                            continue
                        }
                        val (title, description) = result
                        android.util.Log.d("IGEnricher", "got title=$title, patching id=$id")
                        val ok = patchBookmark(apiBase, token, id, title, description)
                        if (ok) {
                            android.util.Log.d("IGEnricher", "patch success id=$id")
                            onUpdated(id, title, description)
                        } else {
                            android.util.Log.w("IGEnricher", "patch failed id=$id")
                        }
                    } catch (e: Exception) {
                        // Any exception, including the non-200 status thrown by fetchOgMeta, ends
                        // the whole batch; the remaining candidates stay in processedIds and are
                        // not tried again.
                        android.util.Log.e("IGEnricher", "error for $url — stopping session: ${e.message}")
                        break
                    }
                    Thread.sleep(4000) // 4s between requests
                }
            } finally {
                // Clearing in finally lets a later enrich call start a new batch even after a
                // break or an error.
                isRunning = false
            }
        }.start()
    }

    /**
     * A plain substring test, so any URL containing this text counts, including one where it
     * appears only in the query string.
     */
    private fun isInstagramUrl(url: String) = url.contains("instagram.com/")

    private fun fetchOgMeta(url: String): Pair<String, String>? {
        // Extract shortcode from /p/SHORTCODE/, /reel/SHORTCODE/, etc.
        val shortcodeMatch = Regex("/(?:p|reels?|tv)/([A-Za-z0-9_-]+)/").find(url)
        // For a path like /reel/Abc_1/ the group is Abc_1; a URL with no such segment followed by
        // a slash returns null and the bookmark is skipped.
        val shortcode = shortcodeMatch?.groupValues?.get(1) ?: return null

        // Instagram's public embed page for the post
        val embedUrl = URL("https://www.instagram.com/p/$shortcode/embed/")
        // The shortcode is always requested under /p/, even when it came from a reel or tv link.
        val conn = (embedUrl.openConnection() as HttpURLConnection).apply {
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            connectTimeout = 10_000
            readTimeout = 10_000
            instanceFollowRedirects = true
        }

        val responseCode = conn.responseCode
        // A non-200 status is thrown rather than returned as null, which makes the caller stop the
        // batch instead of skipping one bookmark.
        if (responseCode != 200) throw Exception("HTTP $responseCode")
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()

        // Extract caption from embedded JSON: "caption":"..."
        val captionMatch = Regex(""""caption":"((?:[^"\\]|\\.)*)",""").find(body)
        // The group is the raw JSON string content with its escapes still in place; only the first
        // match whose closing quote is followed by a comma is used.
        val caption = captionMatch?.groupValues?.get(1)
        if (!caption.isNullOrBlank()) {
            // Unescape JSON string escapes (e.g. \n, \", \\); keep the raw text if that fails
            val unescaped = try {
                org.json.JSONObject("{\"t\":\"$caption\"}").getString("t")
            } catch (e: Exception) {
                caption
            }
            // The caption is cut to 200 characters and the description left empty, so
            // patchBookmark sends a title only.
            return Pair(unescaped.take(200), "")
        }

        return null
    }

    @Throws(IOException::class, JSONException::class)
    private fun patchBookmark(apiBase: String, token: String, id: String, title: String, description: String): Boolean {
        // The id is placed into the path as is.
        val patchUrl = URL("$apiBase/api/bookmarks/$id")
        val conn = (patchUrl.openConnection() as HttpURLConnection).apply {
            requestMethod = "PATCH"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
        }
        // Writing the body before reading responseCode is what sends the request.
        conn.outputStream.use {
            val patch = JSONObject()
            patch.put("title", title)
            // A blank description is left out of the JSON body entirely.
            if (description.isNotBlank()) patch.put("description", description)
            it.write(patch.toString().toByteArray())
        }
        // Any 2xx status counts as success; other codes return false instead of throwing, so the
        // batch moves on to the next bookmark.
        val ok = conn.responseCode in 200..299
        conn.disconnect()
        return ok
    }
}

/**
 * Home's hook, run after a page of bookmarks is shown: Instagram bookmarks with no title get their post's
 * caption as title, on the server and in [bookmarks], and [render] then runs on the UI thread.
 */
internal fun android.app.Activity.captionInstagramBookmarks(bookmarks: List<JSONObject>, render: () -> Unit) {
    // Without a stored token the enricher is never started.
    val token = getSharedPreferences(TokenBridgeActivity.PREFS_NAME, android.content.Context.MODE_PRIVATE)
        .getString(TokenBridgeActivity.KEY_TOKEN, null) ?: return
    InstagramEnricher.enrich(bookmarks, token, Constants.API_BASE) { id, title, _ ->
        runOnUiThread {
            // The title goes into the same JSONObject the caller holds, so render sees it; if the
            // list no longer holds that id, only render runs.
            bookmarks.firstOrNull { it.optString("id") == id }?.put("title", title)
            render()
        }
    }
}
