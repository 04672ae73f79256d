/*
 * Deletes the current bookmark with an authorized DELETE and reports the result. A 401 is passed
 * to activity.handle401. Other non-2xx codes get a Toast, and a 2xx shows a confirmation and
 * finishes the activity.
 */
package com.meltano.link

import android.util.Log
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL

internal class OnDeleteAction(private val activity: ShopDetailActivity, private val token: String) : () -> Unit {
    override fun invoke() {
        try {
            val conn = URL("${ShopDetailActivity.API_BASE}/api/bookmarks/${activity.bookmarkId}").openConnection() as HttpURLConnection
            conn.requestMethod = "DELETE"
            conn.setRequestProperty("Authorization", "Bearer $token")
            // The connect timeout is 10 seconds; no read timeout is set.
            conn.connectTimeout = 10_000
            val code = conn.responseCode
            // Only the status code is needed, so the connection is closed before the result is
            // handled.
            conn.disconnect()
            if (code == 401) { activity.handle401(); return }
            // Any other failure is shown and the screen stays open; only a 2xx closes it.
            Log.d("AvanShopDetail", "Delete: $code")
            if (code !in 200..299) { activity.runOnUiThread { Toast.makeText(activity, "Delete failed: $code", Toast.LENGTH_SHORT).show() }; return }
            activity.runOnUiThread {
                Toast.makeText(activity, "Bookmark deleted", Toast.LENGTH_SHORT).show()
                activity.finish()
            }
        } catch (e: Exception) {
            // Exceptions are only logged, so the user sees no message and the screen stays open.
            Log.e("AvanShopDetail", "Delete error", e)
        }
    }
}
