/*
 * Opens NoteEditorActivity with "extra_new_note" set to true and asks for no result.
 */
package com.meltano.link

import android.content.Intent

internal class OpenNewNoteAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(activity, NoteEditorActivity::class.java)
                .putExtra("extra_new_note", true)
        )
    }
}
