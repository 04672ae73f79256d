package com.meltano.link

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WorkManager worker that calls the server enrich endpoint
 * after a bookmark is saved locally.
 *
 * Endpoint selection:
 * - PDF → /api/pdf/enrich (with text_sample)
 * - Image → /api/images/enrich
 * - Video → /api/videos/enrich
 * - anything else → /api/bookmarks/enrich
 */
class EnrichWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val KEY_BOOKMARK_ID = "bookmark_id"
        const val KEY_TOKEN       = "token"
        const val KEY_REFRESH     = "refresh_token"
        const val KEY_IS_IMAGE    = "is_image"
        const val KEY_IS_PDF      = "is_pdf"
        const val KEY_IS_VIDEO    = "is_video"
        const val KEY_TEXT_SAMPLE = "text_sample"

        private val API_BASE = "https://api.example"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing id or token fails without retry, since a retry would still lack them.
        val bookmarkId  = inputData.getString(KEY_BOOKMARK_ID) ?: return@withContext Result.failure()
        val token       = inputData.getString(KEY_TOKEN)       ?: return@withContext Result.failure()
        val refreshToken = inputData.getString(KEY_REFRESH)
        val isImage     = inputData.getBoolean(KEY_IS_IMAGE, false)
        val isPdf       = inputData.getBoolean(KEY_IS_PDF, false)
        val isVideo     = inputData.getBoolean(KEY_IS_VIDEO, false)
        val textSample  = inputData.getString(KEY_TEXT_SAMPLE)

        try {
            val text = textSample ?: ""
            // Flags are checked in this order, so an item flagged both PDF and image uses the PDF
            // endpoint.
            val endpoint = when {
                isPdf   -> "/api/pdf/enrich"
                isImage -> "/api/images/enrich"
                isVideo -> "/api/videos/enrich"
                else    -> "/api/bookmarks/enrich"
            }

            val url = URL("$API_BASE$endpoint")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            refreshToken?.let { conn.setRequestProperty("X-Refresh-Token", it) }
            // Both limits are 30 seconds, and a timeout lands in the catch and retries.
            conn.connectTimeout = 30_000
            conn.readTimeout    = 30_000
            conn.doOutput       = true

            // Build payload
            val normalizedText = text
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "")
                .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }

            // Backslashes are escaped first, so the backslashes added for quotes and newlines are
            // not doubled; carriage returns are dropped and other control characters (tabs, form
            // feeds) become \u escapes. Only PDFs send text_sample.
            val body = if (isPdf) {
                """{"bookmark_id":"$bookmarkId","text_sample":"$normalizedText"}"""
            } else {
                """{"bookmark_id":"$bookmarkId"}"""
            }
            OutputStreamWriter(conn.outputStream).use { it.write(body) }

            // Reading the response code sends the request and blocks until the server answers.
            val code = conn.responseCode
            conn.disconnect()

            when {
                code in 200..299 -> Result.success()
                // 5xx codes retry; 4xx and any other non-2xx codes fail permanently.
                code >= 500 -> Result.retry()    // server error → let WorkManager retry
                else -> Result.failure()          // other codes → don't retry
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception, including I/O errors, is treated as transient and retried.
            Result.retry()  // network error → retry
        }
    }
}
