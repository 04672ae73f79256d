/*
 * Sends a POST with no body and the bearer token to the upgrade-request endpoint, then reports the
 * outcome in a toast. A 200 gives a long success toast and any other status gives a short toast
 * quoting the code. An exception gives "Network error".
 */
package com.meltano.link

import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL

class RequestUpgradeAction(
    private val token: String,
    private val activity: SettingsActivity
) : () -> Unit {

    override fun invoke() {
        try {
            val conn = URL("https://www.service.example/api/profile/upgrade-request")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 10000

            // The status is read into code before disconnecting, so the UI lambda needs nothing
            // from the closed connection.
            val code = conn.responseCode
            conn.disconnect()
            activity.runOnUiThread {
                if (code == 200) Toast.makeText(activity, "Upgrade request sent! Admin notified. 🚀", Toast.LENGTH_LONG).show()
                else Toast.makeText(activity, "Failed to send request ($code)", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Network error", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
