/*
 * Groups one full player view with the peek overlay frame, its content row, thumbnail image and
 * title text.
 */
package com.meltano.link.music

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

data class CardViews(
    val fullPlayer: View,
    val peekOverlay: FrameLayout,
    val peekContent: LinearLayout,
    val peekThumb: ImageView,
    val peekTitle: TextView
)
