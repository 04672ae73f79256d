/*
 * Recolors the send button on every edit. A new oval background gets the accent color while the
 * text is non-empty and the border color when it is empty.
 */
package com.meltano.link.music

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class SendButtonWatcher(private val btnSend: TextView, private val accent: Int, private val border: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, st: Int, c: Int, a: Int) {}
    override fun onTextChanged(s: CharSequence, st: Int, b: Int, c: Int) {}
    override fun afterTextChanged(s: Editable) {
        btnSend.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(if (s.isNotEmpty()) accent else border) }
    }
}
