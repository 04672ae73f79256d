/*
 * Redraws the modal's page dots in the given TextView each time the pager selects a page, leaving
 * all the work to the modal.
 */
package com.meltano.link

import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2

internal class DotsPageCallback(
    private val adapter:  HeroSlideAdapter,
    private val pager:    ViewPager2,
    private val modal:    HeroLaunchModal,
    private val dotsView: TextView
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        modal.refreshDots(adapter, pager, dotsView)
    }
}
