/*
 * Gives every item in the grid a span of 2, whatever its position.
 */
package com.meltano.link

import androidx.recyclerview.widget.GridLayoutManager

internal class NoteSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int = 2
}
