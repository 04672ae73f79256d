package com.meltano.link

/**
 * Forwards the extracted page text to the callback, ignoring the other arguments.
 */
class PageTextCallback(private val callback: (String) -> Unit) : (String, Int, String) -> Unit {
    /**
     * page and mode are dropped, and only text reaches callback.
     */
    override fun invoke(text: String, page: Int, mode: String) {
        callback(text)
    }
}
