/*
 * Fetches the supported_languages config value with a bearer-token GET and stores the string under
 * the same key in the given SharedPreferences. It touches no views. On a non-200 status, a blank
 * value or an exception, the previously stored value stays.
 */
package com.meltano.link

import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FetchSupportedLanguagesAction(
    private val token: String,
    private val prefs: SharedPreferences
) : () -> Unit {

    override fun invoke() {
        try {
            val connection =
                URL("https://www.service.example/api/config?key=supported_languages").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.connectTimeout = 10000

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val languages = JSONObject(response).optString("supported_languages", "")
                if (languages.isNotBlank()) {
                    // apply writes asynchronously, so a read made right after invoke may still see
                    // the old value.
                    prefs.edit().putString("supported_languages", languages).apply()
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            // ignored in background
        }
    }
}
