package com.meltano.link

import android.app.Activity
import android.content.Context
import android.widget.Toast

/**
 * The app's short messages. While AvanDialog shows a dialog on an activity, its toasts wait and are
 * shown once the dialog closes (markReady).
 */
object AvanToast {
    enum class Type { INFO }

    private val held = mutableMapOf<Activity, MutableList<String>>()

    fun show(context: Context, message: String, type: Type) {
        val waiting = held[context]
        if (waiting != null) waiting.add(message)
        else Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /** Holds the activity's toasts until markReady. */
    fun hold(activity: Activity) {
        held.getOrPut(activity) { mutableListOf() }
    }

    fun markReady(activity: Activity) {
        held.remove(activity)?.forEach { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
    }
}
