/*
 * A task called as a function that downloads one image and decodes it into its own slot of a
 * shared array. Blank or localhost URLs and any exception leave that slot unchanged.
 */
package com.meltano.link

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

internal class BitmapLoader(
    private val imageUrl: String,
    private val bitmaps:  Array<Bitmap?>,
    private val index:    Int
) : () -> Unit {
    override fun invoke() {
        if (imageUrl.isNotBlank() && !imageUrl.contains("localhost")) {
            try {
                val conn = URL(imageUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout    = 8000
                // decodeStream returns null for undecodable data, which then overwrites the slot.
                bitmaps[index] = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                conn.disconnect()
            } catch (_: Exception) {}
        }
    }
}
