/*
 * Downloads url and sets the decoded bitmap on imgView on the UI thread; any error or undecodable
 * data leaves the view unchanged.
 */
package com.meltano.link

import android.graphics.BitmapFactory
import android.widget.ImageView

internal class FolderCardImageLoader(private val url: String, private val activity: HomeActivity, private val imgView: ImageView) : () -> Unit {
    override fun invoke() {
        try {
            val bmp = java.net.URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            if (bmp != null) activity.runOnUiThread { imgView.setImageBitmap(bmp) }
        } catch (_: Exception) {}
    }
}
