package com.meltano.link.music

/** Function reference to [AudioPlayerActivity.dp]: converts a dp value to pixels. */
class ActivityDpFunction(private val activity: AudioPlayerActivity): (Int) -> Int {
    /**
     * Each call delegates to the activity; nothing is cached here.
     */
    override fun invoke(value: Int): Int {
        return activity.dp(value)
    }
}
