package com.meltano.link.music

/**
 * Lyrics result callback: on the UI thread, parses the fetched LRC text, finds
 * the line matching [queryLyrics] and seeks five seconds past it, then fades
 * the volume back in.
 */
class LyricsMatchCallback(private val activity: AudioPlayerActivity, private val queryLyrics: String) : (String?) -> Unit {
    override fun invoke(lrc: String?) {
        // All work, including the fade-in, runs on the UI thread.
        activity.runOnUiThread {
            if (lrc != null) {
                activity.debugMsg("Karaoke: matching lyrics...")
                val lines = activity.parseLrc(lrc)
                val spot = activity.findMatchSec(queryLyrics, lines)
                if (spot != null) {
                    // The fractional part is truncated; e.g. a match at 42.7 seeks to 47.
                    val skipTo = (spot + 5).toInt()
                    activity.debugMsg("Karaoke: found spot at ${skipTo}s")
                    activity.bridge.seekTo(skipTo)
                } else {
                    activity.debugMsg("Karaoke: no lyrics match, playing from start")
                }
            } else {
                activity.debugMsg("Karaoke: song not found in LRCLIB")
            }
            // Runs on every path, so the volume returns even when lookup or matching fails.
            activity.fadeVolumeIn()
        }
    }
}
