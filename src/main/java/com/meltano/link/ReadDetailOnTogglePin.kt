/*
 * Syncs the pinned state of the activity's bookmark URL with the server. It GETs the whole pins
 * object, adds or removes that URL in its links list, and POSTs the full object back. isPinned is
 * read as the desired state, so it must already hold the new value when this runs. Folders and
 * categories are resent as fetched, because the POST replaces the whole pins object. Failures are
 * only logged.
 */
package com.meltano.link

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

internal class ReadDetailOnTogglePin(
    private val token: String,
    private val activity: ReadDetailActivity
) : Function0<Unit> {
    override fun invoke() {
            try {
                // Fetch the current pins, update the link list, then post the whole set back
                val getUrl = URL("${ReadDetailActivity.API_BASE}/api/pins")
                val getConn = getUrl.openConnection() as HttpURLConnection
                getConn.requestMethod = "GET"
                getConn.setRequestProperty("Authorization", "Bearer $token")
                getConn.connectTimeout = 10000
                // A 401 is handed to the activity. Any other non-200 code abandons the toggle
                // silently and sends no POST.
                if (getConn.responseCode == 401) { activity.handle401(); return }
                if (getConn.responseCode != 200) return
                val pinsStr = BufferedReader(InputStreamReader(getConn.inputStream)).use { it.readText() }
                getConn.disconnect()

                val pinsObj = JSONObject(pinsStr).optJSONObject("pins") ?: JSONObject()
                val links = ArrayList<String>()
                val linksArr = pinsObj.optJSONArray("links") ?: JSONArray()
                for (i in 0 until linksArr.length()) links.add(linksArr.getString(i))

                // The URL is appended only when absent, so pinning adds no duplicate. Unpinning
                // uses ArrayList.remove, which drops just the first match, so ["a","b","a"] minus
                // "a" leaves ["b","a"].
                if (activity.isPinned && !links.contains(activity.bookmarkUrl)) {
                    links.add(activity.bookmarkUrl)
                } else if (!activity.isPinned) {
                    links.remove(activity.bookmarkUrl)
                }

                val postUrl = URL("${ReadDetailActivity.API_BASE}/api/pins")
                val postConn = postUrl.openConnection() as HttpURLConnection
                postConn.requestMethod = "POST"
                postConn.setRequestProperty("Authorization", "Bearer $token")
                postConn.setRequestProperty("Content-Type", "application/json")
                postConn.doOutput = true

                val payload = JSONObject()
                val newPins = JSONObject()
                // Missing folders or categories arrays are sent as empty arrays, so the posted
                // object always has all three keys.
                newPins.put("folders", pinsObj.optJSONArray("folders") ?: JSONArray())
                newPins.put("categories", pinsObj.optJSONArray("categories") ?: JSONArray())
                newPins.put("links", JSONArray(links))
                payload.put("pins", newPins)

                OutputStreamWriter(postConn.outputStream).use { it.write(payload.toString()) }
                // Reading responseCode is what sends the POST. The result is only logged, with no
                // retry and no feedback to the user.
                Log.d("AvanReadDetail", "Pin sync: ${postConn.responseCode}")
                postConn.disconnect()
            } catch (e: Exception) { Log.e("AvanReadDetail", "Pin toggle error", e) }
    }
}
