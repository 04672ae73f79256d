/*
 * Fetches an image with 5-second connect and read timeouts and a browser-style User-Agent, decodes
 * it, stores it in HubAdapter.imageCache and posts it to the view. Any failure is ignored.
 */
package com.meltano.link

import android.graphics.BitmapFactory
import android.widget.ImageView

private class ImageLoadTask(private val url: String, private val imageView: ImageView) : () -> Unit {
    override fun invoke() {
        try {
            val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 5000; conn.readTimeout = 5000; conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
            conn.disconnect()
            // The tag check skips a view that has since been bound to another URL, while the cache
            // still keeps the bitmap.
            if (bmp != null) { HubAdapter.imageCache.put(url, bmp); imageView.post { if (imageView.tag == url) imageView.setImageBitmap(bmp) } }
        } catch (_: Exception) {}
    }
}
