/*
 * Receives content shared from other apps and saves it to a bookmarking server, choosing a route
 * from the intent: a PDF, a video, up to five images, a text note or a single URL. onCreate reads
 * tokens from the avanlink_prefs store, opens LoginActivity when no access token is stored, and
 * otherwise runs the uploads on a background thread before toasting and finishing on the UI
 * thread. When an upload fails it is retried once after a refresh through TokenBridgeActivity.
 * Saved PDFs, videos, images and URLs are queued for EnrichWorker through WorkManager, while new
 * notes are enriched by a direct call.
 */
package com.meltano.link

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.TimeUnit

/**
 * A share target with no screen of its own: every path through onCreate ends in finish(), either
 * at once or from runOnUiThread after the background work is done.
 */
class ShareActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AvanShare"
        /**
         * Base of every endpoint this activity posts to; each helper appends its own /api path.
         */
        private const val API_BASE = "https://bookmarks.example"
        /**
         * Pairs of (host, path prefix) checked by extractKnownShareUrl, which needs an exact host
         * match and a path that starts with the prefix.
         */
        private val KNOWN_SHARE_PATTERNS = emptyList<Pair<String, String>>()
    }
    /**
     * Routes are tried in a fixed order: PDF, then video (both return early), then images, URL and
     * note text. A PDF sent with ACTION_SEND_MULTIPLE skips the PDF branch, and since plainText is
     * only built for non-PDF types, it ends at "Nothing found to share".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built once, before any branch, so the same snapshot of the intent goes with whichever
        // upload runs.
        val intentJson = intentToJson(intent)

        val intentUrl = extractUrl(intent)
        val imageUris = ArrayList<android.net.Uri>()
        // intent.type may be null; the safe calls make all three flags false in that case.
        val isPdfFile = intent.type == "application/pdf"
        val isImage = intent.type?.startsWith("image/") == true

        val isVideo = intent.type?.startsWith("video/") == true

        if (isPdfFile && intent.action == Intent.ACTION_SEND) {
            // EXTRA_STREAM is preferred; the first clipData item is the fallback for senders that
            // only fill the clip.
            val pdfUri = (intent.getParcelableExtra(Intent.EXTRA_STREAM) as? android.net.Uri)
                ?: intent.clipData?.getItemAt(0)?.uri
            if (pdfUri == null) {
                android.widget.Toast.makeText(this, "No PDF found", android.widget.Toast.LENGTH_SHORT).show()
                finish(); return
            }
            val prefs = getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE)
            val token = prefs.getString("auth_token", null)
            val refresh = prefs.getString("refresh_token", null)
            // Only the access token is required here; a missing refresh token just disables the
            // retry below.
            if (token == null) {
                startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                finish(); return
            }
            android.widget.Toast.makeText(this, "Uploading PDF...", android.widget.Toast.LENGTH_SHORT).show()
            // HttpURLConnection may not run on the main thread on Android, so the upload, any
            // refresh and the text extraction all run here.
            kotlin.concurrent.thread {
                var tok: String? = token
                var newRefresh = refresh
                // uploadPdf reports HTTP 401 as the string "401" rather than null, so only an auth
                // failure leads to a token refresh.
                var pdfId = uploadPdf(pdfUri, tok!!, refresh, intentJson)
                if (pdfId == "401" && refresh != null) {
                    val refreshed = TokenBridgeActivity.refreshToken(this, refresh)
                    // The new access token is read back from prefs after the refresh, and the
                    // returned value becomes the refresh token for the retry and for the queued
                    // worker.
                    if (refreshed != null) { tok = prefs.getString("auth_token", null); newRefresh = refreshed; pdfId = uploadPdf(pdfUri, tok!!, refreshed, intentJson) } else pdfId = null
                }
                // A second 401, or a 401 with no refresh token, is folded into plain failure so
                // "401" is never used as a bookmark id.
                if (pdfId == "401") pdfId = null
                // The URI is read a second time, and only after a successful upload, so no text is
                // extracted for a failed save.
                val pdfText = if (pdfId != null) extractPdfText(pdfUri) else ""
                // Snapshots of the vars as they were when work ended, read later by the UI-thread
                // lambda.
                val finalId = pdfId; val finalTok = tok; val finalRefresh = newRefresh
                runOnUiThread {
                    if (finalId != null) {
                        android.widget.Toast.makeText(this, "PDF saved ✓", android.widget.Toast.LENGTH_SHORT).show()
                        // WorkManager keeps the job after this activity finishes on the next line.
                        queuePdfEnrichment(finalId, finalTok!!, finalRefresh, pdfText)
                    } else android.widget.Toast.makeText(this, "PDF upload failed. Check logs.", android.widget.Toast.LENGTH_LONG).show()
                    finish()
                }
            }
            return
        }

        if (isVideo && intent.action == Intent.ACTION_SEND) {
            val videoUri = (intent.getParcelableExtra(Intent.EXTRA_STREAM) as? android.net.Uri)
                ?: intent.clipData?.getItemAt(0)?.uri
            if (videoUri == null) {
                android.widget.Toast.makeText(this, "No video found", android.widget.Toast.LENGTH_SHORT).show()
                finish(); return
            }
            val prefs = getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE)
            var tok: String? = prefs.getString("auth_token", null)
            var refresh = prefs.getString("refresh_token", null)
            if (tok == null) {
                startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                finish(); return
            }
            android.widget.Toast.makeText(this, "Saving video...", android.widget.Toast.LENGTH_SHORT).show()
            kotlin.concurrent.thread {
                // Frames are extracted before anything is sent; a video with no readable frame is
                // reported as failed without a network call.
                val frames = extractVideoFrames(videoUri)
                if (frames.isEmpty()) {
                    runOnUiThread {
                        android.widget.Toast.makeText(this, "Could not read video", android.widget.Toast.LENGTH_LONG).show()
                        finish()
                    }
                    return@thread
                }
                val localFile = copyVideoToInternalStorage(videoUri)
                // When the copy fails, the original content URI string is sent as the path
                // instead.
                val localPath = if (localFile != null) "file://${localFile.absolutePath}" else videoUri.toString()
                var vidId = uploadVideo(videoUri, frames, tok!!, refresh, intentJson, localPath)
                if (vidId == "401" && refresh != null) {
                    // Same single refresh-and-retry as the PDF branch, applied to the 401 marker
                    // from uploadVideo.
                    val refreshed = TokenBridgeActivity.refreshToken(this, refresh!!)
                    if (refreshed != null) {
                        tok = prefs.getString("auth_token", null)
                        refresh = refreshed
                        vidId = uploadVideo(videoUri, frames, tok!!, refreshed, intentJson, localPath)
                    } else vidId = null
                }
                // Folds the 401 marker into failure, as in the PDF branch.
                val finalId = if (vidId == "401") null else vidId
                val finalTok = tok
                runOnUiThread {
                    if (finalId != null) {
                        android.widget.Toast.makeText(this, "Video saved ✓", android.widget.Toast.LENGTH_SHORT).show()
                        queueVideoEnrichment(finalId, finalTok!!, refresh)
                    } else {
                        android.widget.Toast.makeText(this, "Video upload failed. Check logs.", android.widget.Toast.LENGTH_LONG).show()
                    }
                    finish()
                }
            }
            return
        }


        if (isImage) {
            if (intent.action == Intent.ACTION_SEND) {
                // ACTION_SEND carries one URI and ACTION_SEND_MULTIPLE a list, both under
                // EXTRA_STREAM.
                val uri = intent.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)
                if (uri != null) imageUris.add(uri)
            } else if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
                val uris = intent.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)
                if (uris != null) imageUris.addAll(uris)
            }
            val clipInt = intent.clipData
            // clipData is read only when the extras gave no URI, so the same image is never added
            // twice.
            if (imageUris.isEmpty() && clipInt != null) {
                for (i in 0 until clipInt.itemCount) {
                    clipInt.getItemAt(i).uri?.let { imageUris.add(it) }
                }
            }
        }

        // Keeps the first five: with 8 URIs, index 5 is removed three times, dropping the original
        // items 6, 7 and 8.
        if (imageUris.size > 5) {
            android.widget.Toast.makeText(this, "Batch limit reached. Saving first 5 photos.", android.widget.Toast.LENGTH_SHORT).show()
            while (imageUris.size > 5) imageUris.removeAt(5)
        }

        // extractUrl only matches text/plain shares, so for images intentUrl is always null. With
        // KNOWN_SHARE_PATTERNS empty, sharedUrl is also null here, and image shares always go the
        // batch route.
        val intentTextUrl = if (isImage) extractKnownShareUrl(intent) else null
        // Any text/plain URL wins over one from the known-pattern check.
        val sharedUrl = intentUrl ?: intentTextUrl

        val plainText = if (!isPdfFile && !isImage) {
            val raw = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()
            if (raw == null) null else {
                val urlMatch = Regex("https?://[^\\s]+").find(raw)
                if (urlMatch != null) {
                    val beforeUrl = raw.substring(0, urlMatch.range.first).trim()
                    if (beforeUrl.isBlank()) null else beforeUrl
                } else if (raw.isBlank()) null else raw
            }
        } else null

        // Images, a URL or note text must be present; otherwise the activity quits without asking
        // for login.
        if (sharedUrl == null && imageUris.isEmpty() && plainText.isNullOrBlank()) {
            Toast.makeText(this, "Nothing found to share", Toast.LENGTH_SHORT).show(); finish(); return
        }

        val prefs = getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE)
        var token = prefs.getString("auth_token", null)
        var refreshToken = prefs.getString("refresh_token", null)

        if (token == null) {
            // pending_url may be null here, for instance for an image or note share.
            startActivity(Intent(this, LoginActivity::class.java).apply {
                putExtra("pending_url", sharedUrl)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            finish(); return
        }

        // An image share becomes a batch only when no shared URL was found.
        val isBatch = imageUris.isNotEmpty() && sharedUrl == null
        val toastMsg = when {
            isBatch && imageUris.size > 1 -> "Saving ${imageUris.size} photos to Gallery..."
            isBatch -> "Saving photo to Gallery..."
            else -> "Saving to Avan Link..."
        }
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show()

        // Source page URL from the raw EXTRA_TEXT, sent along with image uploads.
        val imageSourceUrl = if (isImage) {
            Regex("https?://[^\\s]+").find(intent.getStringExtra(Intent.EXTRA_TEXT) ?: "")?.value
        } else null

        kotlin.concurrent.thread {
            if (isBatch) {
                // ── Batch image upload ────────────────────────────────────────────────────────
                var successCount = 0
                // Images are uploaded one at a time, and each waits for the previous one.
                for (uri in imageUris) {
                    var imgRes = uploadImage(uri, token!!, refreshToken, imageSourceUrl, intentJson, imageUris.size)
                    // uploadImage returns null for any failure, not just 401, so any failed image
                    // triggers a refresh. Because refreshToken is updated, a later image can
                    // refresh again with the newer token.
                    if (imgRes == null && refreshToken != null) {
                        val newTok = TokenBridgeActivity.refreshToken(this, refreshToken!!)
                        if (newTok != null) {
                            token = prefs.getString("auth_token", null)
                            refreshToken = newTok
                            imgRes = uploadImage(uri, token!!, newTok, imageSourceUrl, intentJson, imageUris.size)
                        }
                    }
                    if (imgRes != null) {
                        // Each saved image gets its own enrichment job, marked as an image.
                        successCount++
                        queueEnrichment(imgRes, token!!, refreshToken, true)
                    }
                }
                runOnUiThread {
                    if (successCount > 0) Toast.makeText(this, "Saved $successCount photos ✓", Toast.LENGTH_SHORT).show()
                    else Toast.makeText(this, "Failed to save photos. Check server logs.", Toast.LENGTH_LONG).show()
                    finish()
                }
            } else if (!plainText.isNullOrBlank()) {
                // The note content is only the text before the URL, trimmed; the URL itself is not
                // part of it.
                var res = uploadNote(plainText, token!!, refreshToken, intentJson)
                // On failure: refresh once and retry with the newly stored token.
                if (res == null && refreshToken != null) {
                    val newToken = TokenBridgeActivity.refreshToken(this, refreshToken!!)
                    if (newToken != null) {
                        token = prefs.getString("auth_token", null)
                        refreshToken = newToken
                        res = uploadNote(plainText, token!!, newToken, intentJson)
                    }
                }
                // "appended" means the server added the text to an existing note, which is not
                // enriched again. New notes are enriched synchronously on this thread before the
                // toast.
                if (res != null && !res.optBoolean("appended", false)) {
                    val newId = res.optJSONObject("bookmark")?.optString("id")
                    if (newId != null && newId.isNotBlank()) enrichNote(newId, token!!, refreshToken)
                }
                val finalRes = res
                runOnUiThread {
                    val msg = when {
                        finalRes == null -> "Failed to save note"
                        finalRes.optBoolean("appended", false) -> "Saved to Existing Note ✓"
                        else -> "Note saved ✓"
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); finish()
                }
            } else if (sharedUrl != null) {
                // ── Single URL bookmark ───────────────────────────────────────────────────────
                var id = saveBookmark(sharedUrl, token!!, refreshToken, intentJson)
                // These carry the token pair that actually produced the id, so the enrichment job
                // gets the refreshed pair when a retry happened.
                var bKept = token
                var rKept: String? = refreshToken
                if (id == null && refreshToken != null) {
                    val newTok = TokenBridgeActivity.refreshToken(this, refreshToken!!)
                    if (newTok != null) { bKept = prefs.getString("auth_token", null); rKept = newTok; id = saveBookmark(sharedUrl, bKept!!, rKept, intentJson) }
                }

                val finalId = id; val finalTok = bKept; val finalRef = rKept
                runOnUiThread {
                    if (finalId != null) {
                        Toast.makeText(this, "Saved ✓", Toast.LENGTH_SHORT).show()
                        // finalRef is null only when no refresh token was stored, so the fallback
                        // passes the same value.
                        queueEnrichment(finalId, finalTok!!, finalRef ?: refreshToken, false)
                    } else {
                        // Every failure on this path is shown as an expired session, and the URL
                        // is handed to LoginActivity as pending_url.
                        Toast.makeText(this, "Session expired. Please log in.", Toast.LENGTH_LONG).show()
                        startActivity(Intent(this, LoginActivity::class.java).apply { putExtra("pending_url", sharedUrl); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                    }
                    finish()
                }
            }
        }
    }

    /**
     * Serialises the intent into a JSON string, using JSONObject.NULL for absent fields so every
     * key is always present. Any error while building it gives "{}", which the upload helpers
     * accept as-is.
     */
    private fun intentToJson(intent: android.content.Intent): String {
        return try {
            val root = org.json.JSONObject()
            root.put("action", intent.action ?: org.json.JSONObject.NULL)
            root.put("type", intent.type ?: org.json.JSONObject.NULL)
            root.put("data", intent.data?.toString() ?: org.json.JSONObject.NULL)
            root.put("scheme", intent.scheme ?: org.json.JSONObject.NULL)
            root.put("flags", intent.flags)
            root.put("package", intent.`package` ?: org.json.JSONObject.NULL)
            root.put("component", intent.component?.flattenToString() ?: org.json.JSONObject.NULL)
            // callingPackage is set only when the sender started this activity for a result, so
            // source_app is often null.
            root.put("source_app", callingPackage ?: org.json.JSONObject.NULL)
            // Wall-clock milliseconds at the time the JSON is built, which is early in onCreate.
            root.put("shared_at", System.currentTimeMillis())

            val cats = intent.categories
            if (cats != null) {
                val arr = org.json.JSONArray()
                for (c: String in cats) arr.put(c)
                root.put("categories", arr)
            } else {
                root.put("categories", org.json.JSONObject.NULL)
            }

            val extras = org.json.JSONObject()
            val bundle = intent.extras
            if (bundle != null) {
                // The try is per key, so one extra that fails to read or convert is stored as an
                // "error:" string and the others are kept.
                for (key: String in bundle.keySet()) {
                    try {
                        val value = bundle.get(key)
                        when (value) {
                            null -> extras.put(key, org.json.JSONObject.NULL)
                            is String -> extras.put(key, value)
                            is Int -> extras.put(key, value)
                            is Long -> extras.put(key, value)
                            is Boolean -> extras.put(key, value)
                            is Double -> extras.put(key, value)
                            is Float -> extras.put(key, value.toDouble())
                            is android.net.Uri -> extras.put(key, value.toString())
                            is ArrayList<*> -> {
                                val arr = org.json.JSONArray()
                                // List items are stored as strings; a null item becomes JSON null.
                                for (item in value) arr.put(item?.toString() ?: org.json.JSONObject.NULL)
                                extras.put(key, arr)
                            }
                            is ByteArray -> extras.put(key, "[binary:${value.size}bytes]")
                            else -> extras.put(key, value.toString())
                        }
                    } catch (e: Exception) {
                        extras.put(key, "error:${e.message}")
                    }
                }
            }
            root.put("extras", extras)
            root.toString()
        } catch (_: Exception) {
            "{}"
        }
    }

    private fun extractUrl(intent: Intent): String? {
        // Only single text/plain shares are searched; images, PDFs, videos and multi-shares always
        // return null.
        if (intent.action != Intent.ACTION_SEND || intent.type != "text/plain") return null
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
        return Regex("""https?://[^\s]+""").find(text)?.value
    }

    /**
     * Finds the first URL in EXTRA_TEXT, whatever the intent type, and returns it only when its
     * host and path match one of KNOWN_SHARE_PATTERNS. A URL with no host returns null, and a
     * missing path is treated as "".
     */
    private fun extractKnownShareUrl(intent: Intent): String? {
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
        val match = Regex("""https?://[^\s]+""").find(text) ?: return null
        val url = match.value
        val parsed = Uri.parse(url)
        val host = parsed.host ?: return null
        val path = parsed.path ?: ""
        return if (KNOWN_SHARE_PATTERNS.any { (h, p) -> host == h && path.startsWith(p) }) url else null
    }

    /**
     * Posts the URL as JSON and returns the new bookmark id. It returns null on a non-2xx status,
     * on any exception, or when the reply has no "bookmark" object, and callers treat null as the
     * cue to refresh and retry.
     */
    private fun saveBookmark(url: String, token: String, refreshToken: String?, intentJson: String = "{}"): String? {
        return try {
            val conn = java.net.URL("${API_BASE}/api/bookmarks/quick-add").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (refreshToken != null) conn.setRequestProperty("X-Refresh-Token", refreshToken)
            conn.doOutput = true
            val payload = org.json.JSONObject().put("url", url)
            // intent_json is sent as a nested object; if the string does not parse, the field is
            // left out and the bookmark is still sent.
            try { payload.put("intent_json", org.json.JSONObject(intentJson)) } catch (_: Exception) {}
            OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
            // Reading responseCode sends the request, and this return gives null from the whole
            // function.
            if (conn.responseCode !in 200..299) return null
            val body = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            val json = org.json.JSONObject(body)
            json.optJSONObject("bookmark")?.optString("id")
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    /**
     * Decodes the image, shrinks it to fit 1080 px, compresses it to JPEG quality 70 and posts it
     * as a hand-built multipart form. Returns the bookmark id, or null on any failure.
     */
    private fun uploadImage(uri: android.net.Uri, token: String, refreshToken: String?, sourceUrl: String? = null, intentJson: String = "{}", batchImageCount: Int = 1): String? {
        try {
            val inputStream = contentResolver.openInputStream(uri) ?: return null
            var bitmap = android.graphics.BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            if (bitmap == null) return null

            val maxDim = 1080f
            // Scale fits the longer side: 4000x3000 gives min(0.27, 0.36) = 0.27, and the bitmap
            // becomes 1080x810.
            var scale = Math.min(maxDim / bitmap.width, maxDim / bitmap.height)
            // Clamping stops small images from being enlarged: 800x600 gives 1.35, which becomes
            // 1.0, so no resize happens.
            if (scale > 1.0f) scale = 1.0f
            if (scale < 1.0f) {
                val scaledWidth = (bitmap.width * scale).toInt()
                val scaledHeight = (bitmap.height * scale).toInt()
                bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
            }

            val byteArrayOutputStream = java.io.ByteArrayOutputStream()
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream)
            val bytes = byteArrayOutputStream.toByteArray()

            val conn = java.net.URL("${API_BASE}/api/images/upload").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            // The boundary comes from the current time in milliseconds, so it differs between
            // requests.
            val boundary = "----WebKitFormBoundary" + System.currentTimeMillis()
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (refreshToken != null) conn.setRequestProperty("X-Refresh-Token", refreshToken)
            conn.doOutput = true
            conn.connectTimeout = 30000
            conn.readTimeout = 30000

            val os = conn.outputStream
            // Text parts go through this buffered writer and the JPEG bytes go straight to os. The
            // writer must be flushed before each raw write, or its buffered header would reach the
            // stream after the image bytes.
            val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))

            // Multipart file part
            writer.append("--$boundary\r\n")
            writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"shared_image.jpg\"\r\n")
            writer.append("Content-Type: image/jpeg\r\n\r\n")
            writer.flush()
            os.write(bytes)
            os.flush()

            // Optional source_url field (page URL extracted from shared text)
            if (sourceUrl != null) {
                writer.append("\r\n--$boundary\r\n")
                writer.append("Content-Disposition: form-data; name=\"source_url\"\r\n\r\n")
                writer.append(sourceUrl)
            }

            // intent_json is always sent, even when it is only "{}".
            writer.append("\r\n--$boundary\r\n")
            writer.append("Content-Disposition: form-data; name=\"intent_json\"\r\n\r\n")
            writer.append(intentJson)

            // The count field is added only for batches of two or more.
            if (batchImageCount > 1) {
                writer.append("\r\n--$boundary\r\n")
                writer.append("Content-Disposition: form-data; name=\"batch_image_count\"\r\n\r\n")
                writer.append(batchImageCount.toString())
            }

            // The trailing "--" after the boundary ends the multipart body.
            writer.append("\r\n--$boundary--\r\n")
            writer.flush()
            writer.close()

            if (conn.responseCode !in 200..299) {
                Log.e("AvanShare", "Upload failed: ${conn.responseCode}")
                return null
            }
            val body = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            return org.json.JSONObject(body).optJSONObject("bookmark")?.optString("id")
        } catch (e: Exception) { e.printStackTrace(); return null }
    }

    /**
     * Reads the whole PDF into memory and posts it with its display name and intent_json. Returns
     * the id, the marker "401" for HTTP 401, or null for any other failure.
     */
    private fun uploadPdf(uri: android.net.Uri, token: String, refreshToken: String?, intentJson: String = "{}"): String? {
        return try {
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
            // Uses the provider's display name for the file, or "document.pdf" when the query
            // gives nothing.
            val fileName = contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "document.pdf"

            val conn = java.net.URL("${API_BASE}/api/pdf/upload").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            val boundary = "----WebKitFormBoundary" + System.currentTimeMillis()
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (refreshToken != null) conn.setRequestProperty("X-Refresh-Token", refreshToken)
            conn.doOutput = true
            conn.connectTimeout = 30000; conn.readTimeout = 30000

            val os = conn.outputStream
            val writer = java.io.BufferedWriter(java.io.OutputStreamWriter(os, "UTF-8"))
            writer.append("--$boundary\r\n")
            // Quotes, CR and LF in the name are percent-encoded so the header stays on one line
            // and the quoted filename is not cut short.
            writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"${fileName.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")}\"\r\n")
            writer.append("Content-Type: application/pdf\r\n\r\n")
            writer.flush(); os.write(bytes); os.flush()
            writer.append("\r\n--$boundary\r\n")
            writer.append("Content-Disposition: form-data; name=\"intent_json\"\r\n\r\n")
            writer.append(intentJson)
            writer.append("\r\n--$boundary--\r\n"); writer.flush(); writer.close()

            val code = conn.responseCode
            android.util.Log.d("AvanShare", "[PDF-UPLOAD] response=$code")
            if (code !in 200..299) {
                // The error body is read only for the log; it does not change the result.
                val errBody = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                android.util.Log.e("AvanShare", "[PDF-UPLOAD] error body=$errBody")
                return if (code == 401) "401" else null
            }
            val body = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream)).use { it.readText() }
            org.json.JSONObject(body).optJSONObject("bookmark")?.optString("id")
        } catch (e: Exception) {
            android.util.Log.e("AvanShare", "[PDF-UPLOAD] exception: ${e.message}"); null
        }
    }

    /**
     * Builds a short text sample from the PDF bytes for enrichment: metadata lines first, then
     * readable byte runs. It returns "" on any error or when the stream cannot be opened.
     */
    private fun extractPdfText(uri: android.net.Uri): String {
        return try {
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return ""
            // Pass 1 — PDF metadata entries:
            //   /Title (...)    /Subject (...)    /Author (...)
            val raw = String(bytes, Charsets.ISO_8859_1)
            // ISO-8859-1 maps each byte to one char, so regexes can run over binary PDF data. Each
            // key takes the first match only, up to 300 chars, with no closing parenthesis inside.
            val meta = buildString {
                for (key in listOf("Title", "Subject", "Author")) {
                    val m = Regex("""/$key\s*\(([^)]{1,300})\)""").find(raw) ?: continue
                    // The double-backslash patterns replace the two-character escape text \r and
                    // \n found in PDF strings, not real line breaks.
                    val v = m.groupValues[1]
                        .replace("\\r", " ").replace("\\n", " ").trim()
                        .let { s -> if (s.length >= 2 && s[0] == '\u00fe' && s[1] == '\u00ff') s.drop(2).filter { it.code > 32 }.trim() else s }
                    if (v.isNotBlank()) append("$key: $v\n")
                }
            }

            // Pass 2 — printable-ASCII runs of at least 5 characters from the raw
            // bytes, skipping runs made only of letters, digits and slashes.
            // Capped at about 3500 characters.
            val pdfCommandRe = Regex("""[/A-Za-z0-9]+""")
            // Example: the run "Hello world" is kept because it contains a space, while
            // "FlateDecode" matches pdfCommandRe and is skipped.
            val words = StringBuilder()
            val run   = StringBuilder()
            for (x in bytes) {
                val c = x.toInt() and 0xff
                if (c in 32..126) {
                    run.append(c.toChar())
                } else {
                    if (run.length >= 5) {
                        val s = run.toString()
                        // Skip strings that look like PDF syntax or hex artefacts
                        if (!pdfCommandRe.matches(s)) words.append(s).append(' ')
                    }
                    run.clear()
                }
                // The cap is checked after every byte, so the result can pass 3500 by up to one
                // run.
                if (words.length >= 3500) break
            }
            // The last run is added without the pdfCommandRe check because no non-printable byte
            // ended it.
            if (run.length >= 5) words.append(run)

            buildString {
                if (meta.isNotBlank()) append(meta)
                if (words.isNotBlank()) append(words)
            }.trim()
        } catch (_: Exception) { "" }
    }

    /**
     * Queues EnrichWorker for a PDF bookmark, with the text sample cut to its first 4000 chars. It
     * runs only once a network is connected, and it backs off exponentially from 10 seconds when
     * the worker asks to retry.
     */
    private fun queuePdfEnrichment(bookmarkId: String, token: String, refreshToken: String?, textSample: String) {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val dataBuilder = Data.Builder()
            .putString("bookmark_id", bookmarkId)
            .putString("token", token)
            .putBoolean("is_pdf", true)
            .putString("text_sample", textSample.take(4000))
        if (refreshToken != null) dataBuilder.putString("refresh_token", refreshToken)
        val workRequest = OneTimeWorkRequest.Builder(EnrichWorker::class.java)
            .setConstraints(constraints).setInputData(dataBuilder.build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS).build()
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork("enrich_$bookmarkId", ExistingWorkPolicy.REPLACE, workRequest)
    }

    /**
     * Same job as queuePdfEnrichment without a text sample; the flag tells the worker whether the
     * bookmark is an image (batch) or a URL (false).
     */
    private fun queueEnrichment(bookmarkId: String, token: String, refreshToken: String?, isImage: Boolean) {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val dataBuilder = Data.Builder()
            .putString("bookmark_id", bookmarkId).putString("token", token).putBoolean("is_image", isImage)
        // The refresh token key is left out entirely when there is none.
        if (refreshToken != null) dataBuilder.putString("refresh_token", refreshToken)
        val workRequest = OneTimeWorkRequest.Builder(EnrichWorker::class.java)
            .setConstraints(constraints).setInputData(dataBuilder.build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS).build()
        WorkManager.getInstance(applicationContext).enqueueUniqueWork("enrich_$bookmarkId", ExistingWorkPolicy.REPLACE, workRequest)
    }

    /**
     * Posts the note text and returns the whole reply object, so the caller can read both
     * "appended" and the bookmark id. Returns null on a non-2xx status or any exception.
     */
    private fun uploadNote(text: String, token: String, refreshToken: String?, intentJson: String = "{}"): org.json.JSONObject? {
        return try {
            val conn = java.net.URL("${API_BASE}/api/notes/upload").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (refreshToken != null) conn.setRequestProperty("X-Refresh-Token", refreshToken)
            conn.doOutput = true; conn.connectTimeout = 15000; conn.readTimeout = 15000
            val payload = org.json.JSONObject().put("content", text)
            try { payload.put("intent_json", org.json.JSONObject(intentJson)) } catch (_: Exception) {}
            OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
            if (conn.responseCode !in 200..299) return null
            val body = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            org.json.JSONObject(body)
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    /**
     * Makes a blocking POST asking the server to enrich a note. The result is only logged, and
     * errors are caught, so a failure never changes what the user is told.
     */
    private fun enrichNote(bookmarkId: String, token: String, refreshToken: String?) {
        try {
            val conn = java.net.URL("${API_BASE}/api/notes/enrich").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (refreshToken != null) conn.setRequestProperty("X-Refresh-Token", refreshToken)
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout    = 15000
            OutputStreamWriter(conn.outputStream).use {
                it.write(org.json.JSONObject().put("bookmark_id", bookmarkId).toString())
            }
            val code = conn.responseCode
            // Reading responseCode already sent the request; the connection is closed without
            // reading the body.
            conn.disconnect()
            android.util.Log.d("AvanShare", "enrichNote $bookmarkId → $code")
        } catch (e: Exception) {
            android.util.Log.e("AvanShare", "enrichNote failed: ${e.message}")
        }
    }

    @Suppress("DEPRECATION")
    private fun extractVideoFrames(uri: android.net.Uri, count: Int = 5): List<ByteArray> {
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(this, uri)
            val durationMs = retriever.extractMetadata(
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
            )?.toLongOrNull() ?: 0L

            val frames = mutableListOf<ByteArray>()
            for (i in 0 until count) {
                // Evenly spaced in milliseconds, then changed to microseconds. For 10000 ms and
                // count 5 the times are 0, 2500, 5000, 7500 and 10000 ms. With an unknown duration
                // every sample is taken at 0.
                val timeUs = if (durationMs > 0 && count > 1) {
                    (durationMs * i / (count - 1)) * 1000L
                } else 0L

                val bmp = retriever.getFrameAtTime(
                    timeUs,
                    android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                ) ?: continue

                // Scale down to max 720px on the longest side
                val maxPx = 720f
                // 1920x1080 gives min(1, 0.375, 0.67) = 0.375, so the frame becomes 720x405;
                // smaller frames keep their size.
                val scale = minOf(1f, maxPx / bmp.width, maxPx / bmp.height)
                val scaled = if (scale < 1f)
                    android.graphics.Bitmap.createScaledBitmap(
                        bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true
                    ) else bmp

                val baos = java.io.ByteArrayOutputStream()
                scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, baos)
                frames.add(baos.toByteArray())
            }
            frames
        } catch (e: Exception) {
            android.util.Log.e("AvanShare", "[VID] extractVideoFrames failed: ${e.message}")
            emptyList()
        } finally {
            // Runs on every path, including the early failure, to free the retriever's native
            // resources.
            retriever.release()
        }
    }

    /**
     * Copies the shared video into app-private storage under filesDir/videos, named by the current
     * time in milliseconds. Any exception gives null, and the caller then falls back to the
     * content URI.
     */
    private fun copyVideoToInternalStorage(uri: android.net.Uri): java.io.File? {
        return try {
            val videosDir = java.io.File(filesDir, "videos")
            videosDir.mkdirs()
            val timestamp = System.currentTimeMillis()
            val dest = java.io.File(videosDir, "${timestamp}.mp4")
            
            contentResolver.openInputStream(uri)?.use { input ->
                java.io.FileOutputStream(dest).use { output ->
                    input.copyTo(output)
                }
            }
            dest
        } catch (e: Exception) {
            android.util.Log.e("AvanShare", "[VID-COPY] failed: ${e.message}")
            null
        }
    }

    /**
     * Sends only the extracted JPEG frames, the device path and intent_json; the video bytes are
     * never uploaded. Returns the id, "401" for HTTP 401, or null.
     */
    private fun uploadVideo(uri: android.net.Uri, frames: List<ByteArray>,
                            token: String, refreshToken: String?,
                            intentJson: String = "{}", localPath: String = uri.toString()): String? {
        return try {
            val conn = java.net.URL("${API_BASE}/api/videos/upload").openConnection()
                as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            val boundary = "----WebKitFormBoundary" + System.currentTimeMillis()
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (refreshToken != null) conn.setRequestProperty("X-Refresh-Token", refreshToken)
            conn.doOutput = true
            // The timeouts are longer than in the other helpers because several frames go in one
            // request.
            conn.connectTimeout = 60000; conn.readTimeout = 60000

            val os = conn.outputStream
            val writer = java.io.BufferedWriter(java.io.OutputStreamWriter(os, "UTF-8"))

            // Send pre-extracted frames as separate multipart image fields
            frames.forEachIndexed { i, bytes ->
                writer.append("--$boundary\r\n")
                // Parts are named frame_0, frame_1 and so on, in the order the frames were taken.
                writer.append("Content-Disposition: form-data; name=\"frame_$i\"; filename=\"frame_$i.jpg\"\r\n")
                writer.append("Content-Type: image/jpeg\r\n\r\n")
                writer.flush(); os.write(bytes); os.flush()
                // Ends each frame part's bytes so the next boundary starts on its own line.
                writer.append("\r\n")
            }

            // Device path of the video
            writer.append("--$boundary\r\n")
            writer.append("Content-Disposition: form-data; name=\"local_video_path\"\r\n\r\n")
            // The server receives only this path string, which points at a file on the device.
            writer.append(localPath)

            // Include intent_json
            writer.append("\r\n--$boundary\r\n")
            writer.append("Content-Disposition: form-data; name=\"intent_json\"\r\n\r\n")
            writer.append(intentJson)

            writer.append("\r\n--$boundary--\r\n")
            writer.flush(); writer.close()

            val code = conn.responseCode
            android.util.Log.d("AvanShare", "[VID-UPLOAD] response=$code")
            if (code !in 200..299) {
                val errBody = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                android.util.Log.e("AvanShare", "[VID-UPLOAD] error code=$code body=$errBody")
                // The same 401 marker as uploadPdf, which onCreate turns into one refresh and
                // retry.
                return if (code == 401) "401" else null
            }
            val body = java.io.BufferedReader(
                java.io.InputStreamReader(conn.inputStream)
            ).use { it.readText() }
            org.json.JSONObject(body).optJSONObject("bookmark")?.optString("id")
        } catch (e: Exception) {
            android.util.Log.e("AvanShare", "[VID-UPLOAD] exception: ${e.message}")
            null
        }
    }

    /**
     * Queues enrichment for a video bookmark, using the same constraints, backoff and unique-name
     * REPLACE rule as the other queue functions, marked with is_video.
     */
    private fun queueVideoEnrichment(bookmarkId: String, token: String, refreshToken: String?) {
        val dataBuilder = Data.Builder()
            .putString("bookmark_id", bookmarkId)
            .putString("token", token)
            .putBoolean("is_video", true)
        if (refreshToken != null) dataBuilder.putString("refresh_token", refreshToken)
        val req = androidx.work.OneTimeWorkRequest.Builder(com.meltano.link.EnrichWorker::class.java)
            .setConstraints(
                androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED).build()
            )
            .setInputData(dataBuilder.build())
            .setBackoffCriteria(
                androidx.work.BackoffPolicy.EXPONENTIAL, 10,
                java.util.concurrent.TimeUnit.SECONDS
            ).build()
        androidx.work.WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork("enrich_$bookmarkId",
                androidx.work.ExistingWorkPolicy.REPLACE, req)
    }


}
