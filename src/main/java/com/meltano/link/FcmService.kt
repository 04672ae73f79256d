/*
 * Turns incoming push messages into notifications and sends the device token to the backend.
 * Bookmark and reminder messages take the richer notification path with an id and image, and all
 * other types show plainly. Registration needs a stored auth token and skips a recent identical
 * registration unless forced. It posts on a background thread and caches the token and time only
 * after a 2xx reply.
 */
package com.meltano.link

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class FcmService : FirebaseMessagingService() {

    /**
     * With no stored auth token there is no account to attach the new token to, and registerToken
     * would return early anyway.
     */
    override fun onNewToken(token: String) {
        val authToken = getSharedPreferences("avanlink_prefs", MODE_PRIVATE)
            .getString("auth_token", null)
        // Token rotated — force-register the new one, bypassing the cache
        if (authToken != null) registerToken(this, token, force = true)
    }

    /**
     * Title and body prefer the notification payload, then the data keys, so data-only messages
     * still show text; title falls back to a fixed default and body to empty.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title
            ?: message.data["notification_title"]
            ?: "New Alert"
        val body = message.notification?.body
            ?: message.data["notification_body"]
            ?: ""

        when (message.data["type"]) {
            "admin_bookmark", "reminder" -> {
                val id       = message.data["bookmark_id"] ?: ""
                // The thumbnail is preferred over the full image URL, with an empty string when
                // neither is present.
                val imageUrl = message.data["thumbnail_url"] ?: message.data["image_url"] ?: ""
                val type     = message.data["type"] ?: ""
                NotificationHelper.showBookmarkNotification(this, title, body, id, imageUrl, type)
            }
            else -> NotificationHelper.show(this, title, body)
        }
    }

    companion object {
        private const val API_BASE       = "https://app.example"
        // Prefs file + keys used to rate-limit duplicate FCM token registrations.
        private const val PREFS_FCM      = "fcm_cache"
        private const val KEY_CACHED_TOKEN = "cached_token"
        private const val KEY_CACHED_AT    = "cached_at_ms"

        // A cached registration of the same token is reused for 48 hours.
        private const val TTL_MS = 2L * 24 * 60 * 60 * 1000

        fun registerToken(context: Context, fcmToken: String, force: Boolean = false) {
            val authToken = context.getSharedPreferences("avanlink_prefs", MODE_PRIVATE)
                .getString("auth_token", null) ?: return

            // A forced call skips this check, so a token matching the cache is still posted.
            if (!force) {
                val cache = context.getSharedPreferences(PREFS_FCM, MODE_PRIVATE)
                val cachedToken = cache.getString(KEY_CACHED_TOKEN, null)
                val cachedAt    = cache.getLong(KEY_CACHED_AT, 0L)
                // cachedAt defaults to 0, so with no cache the difference is huge and the check
                // fails; a registration 47 h ago counts as within the TTL, but one 49 h ago does
                // not.
                val withinTtl = System.currentTimeMillis() - cachedAt < TTL_MS
                if (cachedToken == fcmToken && withinTtl) return
            }

            thread {
                try {
                    val conn = (URL("$API_BASE/api/notifications/register").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Authorization", "Bearer $authToken")
                        setRequestProperty("Content-Type", "application/json")
                        doOutput = true
                    }
                    OutputStreamWriter(conn.outputStream).use {
                        it.write(JSONObject().put("token", fcmToken).toString())
                    }
                    // Only a success updates the cache, so after a failed post or an exception the
                    // next call tries again.
                    if (conn.responseCode in 200..299) {
                        context.getSharedPreferences(PREFS_FCM, MODE_PRIVATE).edit()
                            .putString(KEY_CACHED_TOKEN, fcmToken)
                            .putLong(KEY_CACHED_AT, System.currentTimeMillis())
                            .apply()
                    }
                    conn.disconnect()
                } catch (_: Exception) { }
            }
        }
    }
}
