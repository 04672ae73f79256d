package com.meltano.link.music

/**
 * Playback position callback: updates the active seek bar and time label.
 * Skipped while the user is scrubbing.
 */
class PlaybackPositionCallback(private val activity: AudioPlayerActivity): (Double) -> Unit {
    override fun invoke(seconds: Double) {
        // The positive-duration check prevents dividing by zero.
        if (activity.seekDuration > 0 && !activity.pagerAdapter.isScrubbing) {
            // Progress spans 0..1000: 30 s of 120 s gives 250.
            activity.activeSeekBar?.progress = (seconds / activity.seekDuration * 1000).toInt().coerceIn(0,1000)
            activity.activeTimeView?.text = fmtTime(seconds.toInt())
        }
    }
}
