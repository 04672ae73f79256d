/*
 * Serves the NewPipe extractor's HTTP calls through HttpURLConnection. execute copies the method,
 * headers and any body from the Request, reads the whole reply as text and wraps it in a Response
 * with the status, headers and the request's url.
 */
package com.meltano.link.music

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

object NewPipeDownloader : Downloader() {
    @Throws(IOException::class)
    override fun execute(request: Request): Response {
        val conn = URL(request.url()).openConnection() as HttpURLConnection
        conn.requestMethod = request.httpMethod()
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        // addRequestProperty is used rather than set, so every value of a repeated header is sent.
        request.headers().forEach { (key, values) -> values.forEach { conn.addRequestProperty(key, it) } }
        request.dataToSend()?.let { conn.doOutput = true; conn.outputStream.use { out -> out.write(it) } }
        val responseCode = conn.responseCode
        val body = try {
            // Replies outside 2xx are read from the error stream, which can be null. Any read
            // failure yields an empty body, so the caller still gets the status code.
            val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (_: Exception) { "" }
        // Drop the status-line entry (null key) and null header values
        val headers = conn.headerFields.filterKeys { it != null }.mapValues { (_, v) -> v.filterNotNull() }
        return Response(responseCode, conn.responseMessage, headers, body, request.url())
    }
}
