/*
 * Opens NoteDetailActivity for a note, passing the whole note JSON as a string under
 * bookmark_json.
 */
package com.meltano.link

internal class OpenNoteAction(private val activity: HomeActivity) : (org.json.JSONObject) -> Unit {
    override fun invoke(note: org.json.JSONObject) {
        activity.startActivity(
            android.content.Intent(activity, com.meltano.link.NoteDetailActivity::class.java)
                .putExtra("bookmark_json", note.toString())
        )
    }
}
