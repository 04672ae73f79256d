/*
 * Shared helpers for the music screens. parseTrack turns one JSON object into an AudioTrack, and
 * fmtTime and iconBtn build pieces of the display. loadThumb fetches and decodes an image on a
 * background thread, then hands it back through the view's UI queue. openPost and openGet return
 * bearer-authorized connections that the caller reads itself; openPost has already sent its body.
 */
package com.meltano.link.music

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.meltano.link.music.model.AudioTrack
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

private fun decodeHtml(s: String): String =
    Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString()

fun parseTrack(obj: JSONObject): AudioTrack {
    val provider = obj.optString("provider", "youtube")
    val sourceId = obj.optString("sourceId", "")
    // A missing or blank id falls back to the source id with a yt: prefix, so sourceId abc gives
    // yt:abc, whatever the provider is.
    val id = obj.optString("id").ifBlank { "yt:$sourceId" }
    // Title and artist get their HTML entities decoded. albumName and whyReason become null when
    // blank or the literal text null, which is what optString returns for a JSON null.
    return AudioTrack(
        id           = id,
        title        = decodeHtml(obj.optString("title", "Unknown")),
        artistName   = decodeHtml(obj.optString("artistName", "")),
        albumName    = obj.optString("albumName").takeIf { it.isNotBlank() && it != "null" },
        thumbnailUrl = obj.optString("thumbnailUrl", ""),
        durationSec  = obj.optInt("durationSec", 0),
        provider     = provider,
        sourceId     = sourceId,
        whyReason    = obj.optString("whyReason").takeIf { it.isNotBlank() && it != "null" }
    )
}

/**
 * Formats seconds as minutes:seconds with the seconds zero-padded, so 125 gives 2:05 and 3600
 * gives 60:00; no hours are split out.
 */
fun fmtTime(sec: Int): String {
    val m = sec / 60
    val s = sec % 60
    return "$m:${s.toString().padStart(2, '0')}"
}

/**
 * The icon is drawn as text, so sizeSp is a text size rather than a drawable size.
 */
fun Context.iconBtn(icon: String, sizeSp: Int, color: Int): TextView =
    TextView(this).apply { text = icon; textSize = sizeSp.toFloat(); gravity = Gravity.CENTER; setTextColor(color) }

// Cheap blur: shrink to a tiny bitmap, then scale it back up
fun blurBitmap(src: Bitmap): Bitmap {
    val small = Bitmap.createScaledBitmap(src, 24, 24, true)
    // The upscale goes to a fixed 800x1600 whatever the source shape, so the aspect ratio is not
    // kept.
    return Bitmap.createScaledBitmap(small, 800, 1600, true)
}

/**
 * Any failure, such as a timeout, an HTTP error or an undecodable stream, is swallowed, and the
 * view keeps what it showed.
 */
fun loadThumb(url: String, view: ImageView, initials: TextView? = null, onLoaded: ((Bitmap) -> Unit)? = null) {
    if (url.isBlank()) return
    thread {
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 5000; c.readTimeout = 5000
            c.setRequestProperty("User-Agent", "Mozilla/5.0")
            val bmp = c.inputStream.use { BitmapFactory.decodeStream(it) }
            // Views are touched only inside view.post because the decode runs off the UI thread.
            // The initials are made invisible, so they still keep their layout space.
            if (bmp != null) view.post {
                view.setImageBitmap(bmp)
                initials?.visibility = View.INVISIBLE
                onLoaded?.invoke(bmp)
            }
        } catch (_: Exception) {}
    }
}

@Throws(IOException::class)
fun openPost(urlStr: String, token: String, body: String): HttpURLConnection {
    val c = URL(urlStr).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.setRequestProperty("Authorization", "Bearer $token")
    c.setRequestProperty("Content-Type", "application/json")
    c.doOutput = true; c.connectTimeout = 10000; c.readTimeout = 10000
    // Writing the body opens the connection, so the caller gets a request that has already been
    // sent and only reads the response.
    OutputStreamWriter(c.outputStream).use { it.write(body) }
    return c
}

/** The GET counterpart of [openPost]: bearer token and the same timeouts; not yet connected. */
@Throws(IOException::class)
fun openGet(urlStr: String, token: String): HttpURLConnection {
    val c = URL(urlStr).openConnection() as HttpURLConnection
    c.setRequestProperty("Authorization", "Bearer $token")
    c.connectTimeout = 10000; c.readTimeout = 10000
    return c
}
