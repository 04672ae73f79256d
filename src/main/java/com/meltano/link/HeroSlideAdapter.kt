/*
 * Supplies a pager with one fixed digest view at position 0, followed by one content slide per
 * entry in slides. The modal creates and binds the content views, and it dismisses the card, scrim
 * and overlay when a slide's action fires.
 */
package com.meltano.link

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

internal class HeroSlideAdapter(
    private val slides:      List<HeroLaunchModal.HeroSlideData>,
    private val digestSlide: View,
    private val modal:       HeroLaunchModal,
    private val card:        LinearLayout,
    private val scrim:       View,
    private val overlay:     FrameLayout
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v)

    override fun getItemCount() = slides.size + 1
    /**
     * Separate view types keep the single digest view from being reused for a content slot.
     */
    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            VH(digestSlide)
        } else {
            val v = modal.createContentSlideView()
            v.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            VH(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position <= 0) return
        // Positions are offset by one because the digest holds index 0; for example, position 3
        // binds slides[2].
        modal.bindContentSlide(holder.itemView, slides[position - 1]) {
            modal.dismiss(card, scrim, overlay)
        }
    }
}
