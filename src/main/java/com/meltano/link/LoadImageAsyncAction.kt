package com.meltano.link

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

internal class LoadImageAsyncAction(private val url: String, private val owner: ReelDetailActivity, private val imageView: ImageView) : () -> Unit {
    override fun invoke() {
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000; conn.readTimeout = 5000; conn.instanceFollowRedirects = true
                    // decodeStream returns null for undecodable data, and then nothing is cached
                    // or shown.
                    val bm = BitmapFactory.decodeStream(conn.inputStream)
                    conn.disconnect()
                    if (bm != null) {
                        HubAdapter.imageCache.put(url, bm)
                        // The tag check drops the bitmap if the view was rebound to another URL
                        // while loading.
                        owner.runOnUiThread { if (imageView.tag == url) imageView.setImageBitmap(bm) }
                    }
                } catch (_: Exception) {}
    }
}
