/*
 * Click callback that opens the player on just the tapped recently played track.
 */
package com.meltano.link.music

import com.meltano.link.music.model.AudioTrack

class RecentlyPlayedClickHandler(private val activity: MusicEntryActivity) : Function1<AudioTrack, Unit> {
    override fun invoke(track: AudioTrack) {
        activity.openPlayerSingle(track)
    }
}
