package com.meltano.link

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL

/**
 * Downloads the image at rec.thumbnail and sets it on view from the UI thread. invoke blocks on
 * network I/O, so callers must run it off the main thread.
 */
internal class RecThumbnailLoader(
    private val rec: RecommendationManager.Rec,
    private val activity: HomeActivity,
    private val view: ImageView,
) : () -> Unit {
    override fun invoke() {
        try {
            // A malformed thumbnail URL or a network or decoding error is swallowed, and view
            // keeps its current image.
            val thumb = URL(rec.thumbnail).openStream().use { BitmapFactory.decodeStream(it) }
            activity.runOnUiThread { view.setImageBitmap(thumb) }
        } catch (_: Exception) {}
    }
}
