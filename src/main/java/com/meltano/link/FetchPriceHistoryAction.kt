/*
 * Fetches price history for the current bookmark over a chosen number of days and passes it to
 * activity.updatePriceUI on the UI thread. The request is a blocking POST made on the calling
 * thread. Only a 2xx response with an entry for this bookmark reaches the screen. Other status
 * codes, missing data and exceptions end silently.
 */
package com.meltano.link

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal class FetchPriceHistoryAction(
    private val token: String,
    private val activity: ShopDetailActivity,
    private val days: Int,
) : () -> Unit {
    override fun invoke() {
        try {
            val url = URL("${ShopDetailActivity.API_BASE}/api/bookmarks/price-history")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
            OutputStreamWriter(conn.outputStream).use {
                it.write(
                    JSONObject().apply {
                        // Only one id is sent, wrapped in an array, for example
                        // {"bookmark_ids":["b7"],"days":30}.
                        put("bookmark_ids", JSONArray().put(activity.bookmarkId))
                        put("days", days)
                    }.toString()
                )
            }
            if (conn.responseCode in 200..299) {
                val responseMap = JSONObject(BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() })
                // The response is an object keyed by bookmark id; if this bookmark's key is
                // absent, invoke returns at once.
                val historyData = responseMap.optJSONObject(activity.bookmarkId) ?: return
                activity.runOnUiThread { activity.updatePriceUI(historyData) }
            }
            conn.disconnect()
        } catch (_: Exception) {
        }
    }
}
