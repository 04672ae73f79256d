/*
 * Deletes the activity's current bookmark with an authenticated DELETE request and then acts on
 * the status code. A 401 goes to activity.handle401. Any other non-2xx code shows a failure toast.
 * Success shows a confirmation and finishes the activity on the UI thread. Exceptions are only
 * logged, so the user sees nothing when the network fails.
 */
package com.meltano.link

import android.util.Log
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL

internal class ReadDetailOnDelete(
    private val activity: ReadDetailActivity,
    private val token: String
) : Function0<Unit> {
    override fun invoke() {
            try {
                val url = URL("${ReadDetailActivity.API_BASE}/api/bookmarks/${activity.bookmarkId}")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "DELETE"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 10000
                // Reading responseCode performs the request. No body is needed, so the connection
                // is closed before the code is checked.
                val code = conn.responseCode
                conn.disconnect()
                // handle401 is called directly from this thread rather than through runOnUiThread,
                // and nothing after it runs.
                if (code == 401) { activity.handle401(); return }
                Log.d("AvanReadDetail", "Delete: $code")
                // Any other failure is shown and keeps the screen open; only a 2xx closes it.
                if (code !in 200..299) { activity.runOnUiThread { Toast.makeText(activity, "Delete failed: $code", Toast.LENGTH_SHORT).show() }; return }
                activity.runOnUiThread {
                    Toast.makeText(activity, "Bookmark deleted", Toast.LENGTH_SHORT).show()
                    activity.finish()
                }
            } catch (e: Exception) { Log.e("AvanReadDetail", "Delete error", e) }
    }
}
