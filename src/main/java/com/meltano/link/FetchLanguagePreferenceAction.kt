/*
 * Fetches the profile with a bearer-token GET and shows preferences.preferred_language in the
 * given TextView, but only if the activity's getSupportedLanguages list contains it. Otherwise it
 * shows the first listed language, or "English" when that list is empty. The same fallback covers
 * non-200 statuses and exceptions, and view writes go through runOnUiThread.
 */
package com.meltano.link

import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FetchLanguagePreferenceAction(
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
                val json = JSONObject(response)
                val prefs = json.optJSONObject("preferences")
                // A missing preferences object makes prefs null, and orEmpty turns the resulting
                // null into "" so the blank check below catches it.
                var language = prefs?.optString("preferred_language", "").orEmpty()

                val supportedLanguages = activity.getSupportedLanguages()
                // Example: with the list [English, German] and a stored "French", the view shows
                // English.
                if (language.isBlank() || language !in supportedLanguages) {
                    language = supportedLanguages.firstOrNull() ?: "English"
                }

                activity.runOnUiThread {
                    valueView.text = language
                }
            } else {
                activity.runOnUiThread {
                    valueView.text = activity.getSupportedLanguages().firstOrNull() ?: "English"
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            activity.runOnUiThread {
                valueView.text = activity.getSupportedLanguages().firstOrNull() ?: "English"
            }
        }
    }
}
