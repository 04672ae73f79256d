/*
 * Holds AvanToast for the activity while the dialog shows, and marks it ready on dismissal.
 */
package com.meltano.link

import android.app.Activity
import androidx.appcompat.app.AlertDialog

object AvanDialog {
    fun show(activity: Activity, dialog: AlertDialog) {
        dialog.setOnDismissListener { AvanToast.markReady(activity) }
        AvanToast.hold(activity)
        dialog.show()
    }
}
