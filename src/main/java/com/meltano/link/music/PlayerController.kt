/*
 * Playback controls and state a player screen exposes: readiness, shuffle and repeat flags, play
 * and pause, track swiping, seeking, and like, share and save.
 */
package com.meltano.link.music

interface PlayerController {
    fun isPlayerReady(): Boolean
    fun isShuffle(): Boolean
    fun isRepeat(): Boolean
    fun setIsShuffle(v: Boolean)
    fun setIsRepeat(v: Boolean)
    fun getSeekDuration(): Int
    fun togglePlayPause()
    fun swipeToNext()
    fun swipeToPrev()
    fun seekTo(sec: Int)
    fun onLike()
    fun onShare()
    fun onSave()
}
