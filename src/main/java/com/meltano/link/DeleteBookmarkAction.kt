/*
 * Deletes the bookmark identified by owner.bookmarkId with an authenticated DELETE request, then
 * reacts to the status code. A 401 goes to owner.handle401, a 2xx closes the screen, and any other
 * status shows its code in a toast. Exceptions are only logged.
 */
package com.meltano.link

import android.util.Log
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL

internal class DeleteBookmarkAction(private val owner: ReelDetailActivity, private val token: String) : () -> Unit {
    override fun invoke() {
                try {
                    // The id is read from owner when invoke runs, not when this action is built.
                    val url = URL("${ReelDetailActivity.API_BASE}/api/bookmarks/${owner.bookmarkId}")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "DELETE"
                    conn.setRequestProperty("Authorization", "Bearer $token")
                    // This sets a 10-second limit on connecting. No read timeout is set here.
                    conn.connectTimeout = 10000
                    val code = conn.responseCode
                    conn.disconnect()
                    // The 401 case returns before the log line and the failure toast, so
                    // owner.handle401 alone decides what the user sees.
                    if (code == 401) {
                        owner.handle401()
                        return
                    }
                    Log.d("AvanReelDetail", "Delete: $code")
                    // Any other failure keeps the screen open and says so; only a 2xx closes it.
                    if (code !in 200..299) {
                        owner.runOnUiThread { Toast.makeText(owner, "Delete failed: $code", Toast.LENGTH_SHORT).show() }
                        return
                    }
                    owner.runOnUiThread {
                        Toast.makeText(owner, "Bookmark deleted", Toast.LENGTH_SHORT).show()
                        owner.finish()
                    }
                } catch (e: Exception) {
                    // No toast or UI update happens here, so the screen stays as it was.
                    Log.e("AvanReelDetail", "Delete error", e)
                }
    }
}
