package com.meltano.link

import androidx.viewpager2.widget.ViewPager2

internal class SlideRunnable(
    private val pager: ViewPager2,
    private val total: Int,
    private val modal: HeroLaunchModal
) : Runnable {
    override fun run() {
        // A pager off the window (its screen closed) turns no more.
        if (!pager.isAttachedToWindow) return
        // Wraps from the last page to 0, e.g. total 4, item 3 goes to 0. total must be non-zero.
        pager.setCurrentItem((pager.currentItem + 1) % total, true)
        // Reschedules itself every 10 s until removed from slideHandler or the pager leaves the window.
        modal.slideHandler.postDelayed(this, 10_000L)
    }
}
