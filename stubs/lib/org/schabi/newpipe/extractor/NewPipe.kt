/*
 * Stand-in for the NewPipe extractor library (org.schabi.newpipe.extractor), which Maven Central does
 * not serve: NewPipe, ServiceList and StreamingService, with only the members the app calls.
 */
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

/** Holds the Downloader through which every page is fetched. */
object NewPipe {
    private var downloader: Downloader? = null

    fun init(d: Downloader) {
        downloader = d
    }

    fun getDownloader(): Downloader = downloader ?: throw IllegalStateException("NewPipe.init was not called")
}

/** A streaming site; only its base URL is kept. */
open class StreamingService(val baseUrl: String)

object ServiceList {
    val YouTube = StreamingService("https://www.youtube.com")
}
