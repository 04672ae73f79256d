package com.meltano.link

import android.app.Activity
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches a remote image, stores it in HubAdapter.imageCache,
 * and applies it to imageView if the tag still matches (guards against
 * stale loads). The Shop, Reel and generic detail screens load their images with it.
 */
internal class LoadImageAsyncAction(
    private val url: String,
    private val activity: Activity,
    private val imageView: ImageView,
) : () -> Unit {
    override fun invoke() {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                // A 5 s limit on connect and on read bounds how long the worker can block.
                connectTimeout = 5000
                readTimeout = 5000
                instanceFollowRedirects = true
            }
            // decodeStream returns null for undecodable data. Such images are neither cached nor
            // shown.
            val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
            connection.disconnect()

            if (bitmap != null) {
                HubAdapter.imageCache.put(url, bitmap)
                activity.runOnUiThread {
                    // The view may have been rebound to another URL meanwhile. The tag check keeps
                    // a stale image off it.
                    if (imageView.tag == url) imageView.setImageBitmap(bitmap)
                }
            }
        } catch (_: Exception) { /* Image load failed */ }
    }
}
