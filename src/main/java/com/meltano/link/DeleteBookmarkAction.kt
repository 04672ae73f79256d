package com.meltano.link

import android.util.Log
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL

internal class DeleteBookmarkAction(private val owner: ReelDetailActivity, private val token: String) : () -> Unit {
    override fun invoke() {
                try {
                    val url = URL("${ReelDetailActivity.API_BASE}/api/bookmarks/${owner.bookmarkId}")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "DELETE"
                    conn.setRequestProperty("Authorization", "Bearer $token")
                    conn.connectTimeout = 10000
                    val code = conn.responseCode
                    // On 401, handle401 takes over, and no toast or finish follows.
                    if (code == 401) {
                        owner.handle401()
                        return
                    }
                    Log.d("AvanReelDetail", "Delete: $code")
                    conn.disconnect()
                    // Every non-401 status reaches this point, so the screen closes after any such
                    // response. Only the log records the actual code.
                    owner.runOnUiThread {
                        Toast.makeText(owner, "Bookmark deleted", Toast.LENGTH_SHORT).show()
                        owner.finish()
                    }
                } catch (e: Exception) {
                    // Exceptions are only logged, and the screen stays open.
                    Log.e("AvanReelDetail", "Delete error", e)
                }
    }
}
