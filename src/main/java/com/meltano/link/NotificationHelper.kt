/*
 * Posts high-priority notifications on one shared "alerts" channel, making sure the channel exists
 * before building each notification. show() posts a plain text alert that opens AlertsActivity.
 * showBookmarkNotification() opens HomeActivity with the bookmark's details as extras and posts
 * from a new background thread, after trying to download a thumbnail to show as a picture. If the
 * notification permission is missing, posting throws SecurityException, which both methods catch
 * and ignore.
 */
package com.meltano.link

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

// ══════════════════════════════════════════════════════════════
//  NotificationHelper
// ══════════════════════════════════════════════════════════════

object NotificationHelper {

    private const val CHANNEL_ID   = "alerts"
    private const val CHANNEL_NAME = "Alerts"

    fun show(context: Context, title: String, body: String) {
        ensureChannel(context)

        // Tap vào notification → mở AlertsActivity
        val intent = Intent(context, AlertsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 is shared by every show() call; with FLAG_UPDATE_CURRENT they all reuse
        // one PendingIntent, which carries no extras.
        val pending = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notif: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        try {
            // The current time, truncated to Int, is used as the ID, so separate calls normally
            // add new notifications instead of replacing one another.
            NotificationManagerCompat.from(context)
                .notify(System.currentTimeMillis().toInt(), notif)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS chưa được grant (Android 13+) — bỏ qua
        }
    }

    /**
     * Notification cho một bookmark.
     * Tap → mở HomeActivity với Intent extra "open_bookmark_id".
     */
    fun showBookmarkNotification(
        context: Context,
        title: String,
        body: String,
        bookmarkId: String,
        thumbnailUrl: String,
        type: String = "ALERT"
    ) {
        // The channel is created on the calling thread, before the background thread starts.
        ensureChannel(context)

        // Tap → mở HomeActivity
        val intent = Intent(context, HomeActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_bookmark_id", bookmarkId)
            putExtra("notification_title", title)
            putExtra("notification_body", body)
            putExtra("type", type)
        }
        // The bookmark ID's hash is the request code, so each bookmark has its own PendingIntent;
        // posting again for the same bookmark updates its extras through FLAG_UPDATE_CURRENT.
        val pending = PendingIntent.getActivity(
            context, bookmarkId.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Thử load ảnh thumbnail — chạy background thread
        thread {
            // Each of the connect and read steps times out after 5000 ms; any exception, or a
            // stream BitmapFactory cannot decode, leaves bitmap null and falls back to the text
            // style.
            val bitmap = if (thumbnailUrl.isNotBlank()) {
                try {
                    val conn = URL(thumbnailUrl).openConnection()
                        as HttpURLConnection
                    conn.connectTimeout = 5000
                    conn.readTimeout    = 5000
                    conn.inputStream.use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) { null }
            } else null

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pending)

            if (bitmap != null) {
                // Có ảnh → BigPicture style
                builder
                    .setLargeIcon(bitmap)
                    .setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null as Bitmap?) // ẩn large icon khi expand
                    )
            } else {
                // Không có ảnh → BigText style
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
            }

            try {
                // Uses the same hash as the ID, so a new notification for a bookmark replaces that
                // bookmark's earlier one; a SecurityException here drops the notification
                // silently.
                NotificationManagerCompat.from(context)
                    .notify(bookmarkId.hashCode(), builder.build())
            } catch (_: SecurityException) { }
        }
    }

    /**
     * Runs before every post; calling createNotificationChannel again with the same ID does not
     * add a second channel.
     */
    private fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
        )
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }
}
