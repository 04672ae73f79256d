/*
 * Stand-in for the NewPipe extractor library's downloader package (Downloader, Request, Response),
 * which Maven Central does not serve: only the members the app and the StreamInfo stand-in call.
 */
package org.schabi.newpipe.extractor.downloader

import java.io.IOException

/** The HTTP transport the extractor fetches pages with; the app supplies it. */
abstract class Downloader {
    @Throws(IOException::class)
    abstract fun execute(request: Request): Response
}

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?,
) {
    fun httpMethod(): String = httpMethod
    fun url(): String = url
    fun headers(): Map<String, List<String>> = headers
    fun dataToSend(): ByteArray? = dataToSend
}

class Response(
    private val responseCode: Int,
    private val responseMessage: String?,
    private val responseHeaders: Map<String, List<String>>,
    private val responseBody: String?,
    private val latestUrl: String?,
) {
    fun responseCode(): Int = responseCode
    fun responseBody(): String = responseBody ?: ""
}
