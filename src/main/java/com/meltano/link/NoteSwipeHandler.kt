package com.meltano.link

import android.app.Activity
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread

/**
 * Swiping a note row sideways removes the note on the server, then reports its adapter position
 * through [onNoteRemoved]. Rows that are not notes (headers) do not swipe.
 */
class NoteSwipeHandler(
    private val activity: Activity,
    private val noteProvider: (Int) -> org.json.JSONObject?,
    authToken: () -> String?,
    private val onNoteRemoved: (Int) -> Unit
) {
    private val apiClient = ApiClient(activity, getToken = authToken, onAuthError = {})

    private val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        override fun getSwipeDirs(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int =
            if (noteProvider(vh.bindingAdapterPosition) == null) 0 else super.getSwipeDirs(rv, vh)

        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
            val pos = vh.bindingAdapterPosition
            val id = noteProvider(pos)?.optString("id") ?: return
            thread {
                val res = apiClient.delete("/api/notes/$id")
                activity.runOnUiThread {
                    if (res.ok) onNoteRemoved(pos)
                    else {
                        vh.bindingAdapter?.notifyItemChanged(pos)
                        Toast.makeText(activity, "Could not delete note", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    fun attachTo(recyclerView: RecyclerView) = ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
}
