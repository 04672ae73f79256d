/*
 * Fetches and decodes an image exactly like the plain async loader, and caches it in
 * HubAdapter.imageCache under its URL. After setting the bitmap, it also hands the bitmap's pixel
 * size to the activity so the surrounding container can be adapted. The view must carry this URL
 * as its tag, or the result is dropped.
 */
package com.meltano.link

import android.graphics.BitmapFactory
import android.widget.FrameLayout
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

internal class ReadDetailLoadImageWithOrientation(
    private val url: String,
    private val activity: ReadDetailActivity,
    private val imageView: ImageView,
    private val container: FrameLayout
) : Function0<Unit> {
    override fun invoke() {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.instanceFollowRedirects = true
            val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
            conn.disconnect()
            bmp?.let {
                HubAdapter.imageCache.put(url, it)
                activity.runOnUiThread {
                    if (imageView.tag == url) {
                        imageView.setImageBitmap(it)
                        // Runs only after the bitmap is set on a still-matching view. It receives
                        // the decoded width and height, for example 1200 and 800, together with
                        // the container.
                        activity.adaptContainerToImage(it.width, it.height, container)
                    }
                }
            }
        } catch (_: Exception) {}
    }
}
