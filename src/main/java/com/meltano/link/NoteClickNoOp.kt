package com.meltano.link

/**
 * Ignores the note it receives; invoking it has no effect.
 */
internal object NoteClickNoOp : (org.json.JSONObject) -> Unit { override fun invoke(note: org.json.JSONObject) {} }
