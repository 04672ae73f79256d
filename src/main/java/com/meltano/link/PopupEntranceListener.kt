package com.meltano.link

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.PopupWindow

/**
 * Once the animation ends, clears the popup's dismiss listener, so an earlier listener no longer
 * fires on dismissal.
 */
class PopupEntranceListener(private val popup: PopupWindow) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        popup.setOnDismissListener(null)
    }
}
