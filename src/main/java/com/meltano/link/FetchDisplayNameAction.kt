/*
 * Fetches the profile with a bearer-token GET and shows its display_name in the given TextView. It
 * shows "Not set" on a non-200 status, a blank name or any exception. Every view write goes
 * through runOnUiThread because Android views may only be changed on the UI thread.
 */
package com.meltano.link

import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FetchDisplayNameAction(
    private val token: String,
    private val activity: SettingsActivity,
    private val valueView: TextView
) : () -> Unit {

    override fun invoke() {
        try {
            val connection = URL("https://www.service.example/api/profile").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.connectTimeout = 10000

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                // optString returns the empty default when display_name is absent, so absent and
                // blank names both become "Not set".
                val name = JSONObject(response).optString("display_name", "")

                activity.runOnUiThread {
                    valueView.text = if (name.isBlank()) "Not set" else name
                }
            } else {
                activity.runOnUiThread { valueView.text = "Not set" }
            }
            connection.disconnect()
        } catch (e: Exception) {
            activity.runOnUiThread { valueView.text = "Not set" }
        }
    }
}
