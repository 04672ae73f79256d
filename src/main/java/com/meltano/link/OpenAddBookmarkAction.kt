/*
 * Opens AddBookmarkActivity for a result under HomeActivity.REQ_ADD_BOOKMARK, so the outcome comes
 * back to that activity.
 */
package com.meltano.link

import android.content.Intent

internal class OpenAddBookmarkAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivityForResult(Intent(activity, AddBookmarkActivity::class.java), HomeActivity.REQ_ADD_BOOKMARK)
    }
}
