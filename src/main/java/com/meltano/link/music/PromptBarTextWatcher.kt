package com.meltano.link.music

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/**
 * Updates the send button's background as the user types: the accent color
 * when there is text, the border color otherwise.
 */
class PromptBarTextWatcher(
    private val sendButton: TextView,
    private val accent: Int,
    private val border: Int
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // A fresh oval drawable replaces the background on every edit, even when the text stays
        // empty or non-empty.
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.OVAL
        // Whitespace-only text counts as non-empty and gets the accent color.
        drawable.setColor(if (s.isNotEmpty()) accent else border)
        sendButton.background = drawable
    }
}
