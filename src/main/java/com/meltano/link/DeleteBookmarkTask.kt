package com.meltano.link

import android.util.Log
import android.widget.Toast

internal class DeleteBookmarkTask(
    private val activity: WatchDetailActivity,
    private val token: String
) : () -> Unit {
    /**
     * A 401 goes to handle401 and keeps the screen open. Another failure shows its status and keeps
     * the screen open; a 2xx shows the deleted toast and finishes the activity.
     */
    override fun invoke() {
        try {
            val conn = (java.net.URL(WatchDetailActivity.API_BASE + "/api/bookmarks/${activity.bookmarkId}")
                .openConnection() as java.net.HttpURLConnection).apply {
                requestMethod    = "DELETE"
                setRequestProperty("Authorization", "Bearer $token")
                // Connect gives up after 10 s. Any exception is only logged.
                connectTimeout   = 10_000
            }
            val code = conn.responseCode
            conn.disconnect()
            if (code == 401) {
                activity.handle401()
                return
            }
            Log.d("AvanWatchDetail", "Delete: $code")
            if (code !in 200..299) {
                activity.runOnUiThread { Toast.makeText(activity, "Delete failed: $code", Toast.LENGTH_SHORT).show() }
                return
            }
            activity.runOnUiThread {
                Toast.makeText(activity, "Bookmark deleted", Toast.LENGTH_SHORT).show()
                activity.finish()
            }
        } catch (e: Exception) {
            Log.e("AvanWatchDetail", "Delete error", e)
        }
    }
}
