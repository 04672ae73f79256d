/*
 * Fetches the profile with a bearer-token GET and sets the given Switch to its push_enabled flag,
 * treating a missing flag as false. A non-200 status or an exception leaves the switch and its
 * listener untouched.
 */
package com.meltano.link

import android.widget.Switch
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FetchPushEnabledAction(
    private val token: String,
    private val activity: SettingsActivity,
    private val pushSwitch: Switch
) : () -> Unit {

    override fun invoke() {
        try {
            val connection = URL("https://www.service.example/api/profile").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.connectTimeout = 10000
            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val enabled = JSONObject(response).optBoolean("push_enabled", false)
                activity.runOnUiThread {
                    // The listener is detached before isChecked is set so that the programmatic
                    // change does not call updatePushEnabled and send the loaded value back. It is
                    // then reattached so that user toggles are sent.
                    pushSwitch.setOnCheckedChangeListener(null)
                    pushSwitch.isChecked = enabled
                    pushSwitch.setOnCheckedChangeListener { _, checked ->
                        activity.updatePushEnabled(token, checked)
                    }
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            // ignored
        }
    }
}
