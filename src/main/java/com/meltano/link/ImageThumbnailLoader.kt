/*
 * Downloads the image at img and shows it in view. The decoded bitmap is handed to the UI thread,
 * because invoke itself does blocking network I/O and has to run off it.
 */
package com.meltano.link

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL

internal class ImageThumbnailLoader(
    private val img: String,
    private val activity: HomeActivity,
    private val view: ImageView,
) : () -> Unit {
    override fun invoke() {
        try {
            val thumb = URL(img).openStream().use { BitmapFactory.decodeStream(it) }
            activity.runOnUiThread { view.setImageBitmap(thumb) }
        } catch (e: Exception) {}
    }
}
