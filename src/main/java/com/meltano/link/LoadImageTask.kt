/*
 * Fetches url as a bitmap with five-second timeouts and caches it in HubAdapter.imageCache. It
 * sets the bitmap only if imageView's tag still equals url, so a view reused for another url keeps
 * its own image. Any failure changes nothing.
 */
package com.meltano.link

internal class LoadImageTask(private val url: String, private val activity: WatchDetailActivity, private val imageView: android.widget.ImageView) : () -> Unit {
    override fun invoke() {
        try {
            val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.instanceFollowRedirects = true
            val bmp = conn.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }
            conn.disconnect()
            if (bmp != null) {
                HubAdapter.imageCache.put(url, bmp)
                activity.runOnUiThread { if (imageView.tag == url) imageView.setImageBitmap(bmp) }
            }
        } catch (e: Exception) {}
    }
}
