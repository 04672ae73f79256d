/*
 * Downloads one image and sets it on an ImageView, posting through the activity because the fetch
 * runs off the UI thread.
 */
package com.meltano.link.music

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

class ThumbLoader(private val url: String, private val view: ImageView, private val activity: MusicEntryActivity) : Function0<Unit> {
    override fun invoke() {
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 5000
            c.readTimeout = 5000
            c.setRequestProperty("User-Agent", "Mozilla/5.0")
            val bmp = c.inputStream.use { BitmapFactory.decodeStream(it) }
            // Only apply if the view still expects this url
            if (bmp != null && view.tag == url) activity.runOnUiThread { view.setImageBitmap(bmp) }
        } catch (_: Exception) {}
    }
}
