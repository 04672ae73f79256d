/*
 * Patches a note's wrapper_id on a new thread, then reloads the note wrappers on the UI thread if
 * a token exists, whatever the patch result.
 */
package com.meltano.link

internal class NoteWrapperMoveHandler(private val activity: HomeActivity) : (org.json.JSONObject, String) -> Unit {
    override fun invoke(note: org.json.JSONObject, wrapperId: String) {
        val id = note.optString("id")
        kotlin.concurrent.thread {
            activity.apiClient.patch("/api/notes/$id",
                org.json.JSONObject().put("wrapper_id", wrapperId).toString())
            activity.runOnUiThread { activity.token?.let { activity.loadNoteWrappers(it) } }
        }
    }
}
