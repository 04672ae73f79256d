/*
 * Downloads an image with 5-second connect and read timeouts and decodes it to a bitmap. The
 * bitmap is stored in the shared HubAdapter.imageCache under its URL and then set on the view from
 * the UI thread. The caller must tag the view with this URL beforehand, since the bitmap is
 * applied only while that tag still matches.
 */
package com.meltano.link

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

internal class ReadDetailLoadImageAsync(
    private val url: String,
    private val activity: ReadDetailActivity,
    private val imageView: ImageView
) : Function0<Unit> {
    override fun invoke() {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.instanceFollowRedirects = true
            val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
            conn.disconnect()
            // decodeStream gives null for data it cannot decode, so nothing is cached or shown
            // then. Every exception is swallowed as well.
            bmp?.let {
                HubAdapter.imageCache.put(url, it)
                activity.runOnUiThread {
                    // The view may have been recycled for another URL meanwhile
                    if (imageView.tag == url) imageView.setImageBitmap(it)
                }
            }
        } catch (_: Exception) {}
    }
}
