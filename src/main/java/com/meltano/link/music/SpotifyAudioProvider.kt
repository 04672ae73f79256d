package com.meltano.link.music

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.meltano.link.music.model.AudioTrack

/**
 * Opens the Spotify app on the user's phone for playback.
 */
object SpotifyAudioProvider {

    fun open(context: Context, track: AudioTrack) {
        // Deep-link into Spotify app
        val uri = Uri.parse("spotify:track:${track.sourceId}")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://${context.packageName}"))
        }
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            // Fallback: open in browser if Spotify app not installed
            val webUri = Uri.parse("https://open.spotify.com/track/${track.sourceId}")
            context.startActivity(Intent(Intent.ACTION_VIEW, webUri))
        }
    }
}
