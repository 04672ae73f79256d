/*
 * Stand-in for the NewPipe extractor library's stream package (StreamInfo, Stream, AudioStream), which
 * Maven Central does not serve: only the members the app calls. getInfo fetches the watch page through
 * the Downloader given to NewPipe.init and reads the audio streams from the player response it embeds.
 */
package org.schabi.newpipe.extractor.stream

import java.io.IOException
import org.json.JSONObject
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.downloader.Request

open class Stream(val content: String)

class AudioStream(content: String, val averageBitrate: Int) : Stream(content)

class StreamInfo(val audioStreams: List<AudioStream>) {
    companion object {
        private val PLAYER_RESPONSE = Regex("\"playerResponse\":\\s*(\\{.+?\\})\\s*,\\s*\"assets\"")

        @Throws(IOException::class)
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            if (!url.startsWith(service.baseUrl)) throw IOException("not a ${service.baseUrl} url: $url")
            val page = NewPipe.getDownloader().execute(Request("GET", url, mapOf("User-Agent" to listOf("Mozilla/5.0")), null))
            if (page.responseCode() !in 200..299) throw IOException("watch page answered ${page.responseCode()}")
            val json = PLAYER_RESPONSE.find(page.responseBody())?.groupValues?.get(1)
                ?: throw IOException("no player response in the watch page")
            val formats = JSONObject(json).optJSONObject("streamingData")?.optJSONArray("adaptiveFormats")
                ?: throw IOException("no streams in the player response")
            val audio = (0 until formats.length()).map { formats.getJSONObject(it) }
                .filter { it.optString("mimeType").startsWith("audio/") && it.has("url") }
                .map { AudioStream(it.getString("url"), it.optInt("averageBitrate", it.optInt("bitrate"))) }
            return StreamInfo(audio)
        }
    }
}
