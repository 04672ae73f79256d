/*
 * Downloads an image, caches it in HubAdapter.imageCache under its URL, and shows it. It also
 * resizes the container to the image's size through owner.adaptContainerToImage. The UI work is
 * posted to owner's UI thread. Failed downloads or decodes are silently ignored.
 */
package com.meltano.link

import android.graphics.BitmapFactory
import android.widget.FrameLayout
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

internal class LoadImageWithOrientationAction(private val url: String, private val owner: ReelDetailActivity, private val imageView: ImageView, private val container: FrameLayout) : () -> Unit {
    override fun invoke() {
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000; conn.readTimeout = 5000; conn.instanceFollowRedirects = true
                    // decodeStream returns null for data it cannot decode. In that case nothing is
                    // cached or shown.
                    val bm = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                    conn.disconnect()
                    if (bm != null) {
                        // The bitmap is cached even if the view no longer wants it, so a later
                        // load of the same URL can reuse it.
                        HubAdapter.imageCache.put(url, bm)
                        owner.runOnUiThread {
                            // The tag check skips a stale result when the ImageView has been
                            // pointed at another URL since this load began.
                            if (imageView.tag == url) {
                                imageView.setImageBitmap(bm)
                                owner.adaptContainerToImage(bm.width, bm.height, container)
                            }
                        }
                    }
                } catch (_: Exception) {}
    }
}
