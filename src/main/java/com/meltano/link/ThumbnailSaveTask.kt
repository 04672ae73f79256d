package com.meltano.link

import android.util.Base64
import java.io.File

/**
 * A simple Kotlin function object that decodes a Base64 string
 * and writes it to the thumbnail file.
 */
class ThumbnailSaveTask(
    private val base64: String,
    private val activity: ReaderActivity
) : () -> Unit {
    override fun invoke() {
        // Any failure, whether bad Base64 or a file error, is caught here and nothing is written.
        try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val dir = File(activity.filesDir, "thumbnails").also { it.mkdirs() }
            // The file is named by bookmarkId, so saving again for the same bookmark replaces the
            // earlier image.
            File(dir, "${activity.bookmarkId}.jpg").writeBytes(bytes)
        } catch (e: Exception) {}
    }
}
