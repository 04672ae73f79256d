package com.meltano.link.music

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.LinearLayout

/**
 * End-of-animation callback for collapsing the prompt bar: hides the content
 * LinearLayout once the animation finishes.
 */
class CollapsePromptBarListener(private val content: LinearLayout) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Hidden only after the animation ends so the collapse stays visible; GONE also frees its
        // layout space.
        content.visibility = View.GONE
    }
}
