package com.meltano.link

import android.view.View

/** The generic screen for other links: title, image, link, notes and tags; Open shows the link in the reader. */
class BookmarkDetailActivity : DetailBaseActivity() {

    override fun onLaunch() {
        buildPage()
        val image = bm.optString("og_image")
        mainImageView?.let { if (image.isBlank()) heroFrame.visibility = View.GONE else loadImageAsync(it, image) }
        bm.optString("notes").takeIf { it.isNotBlank() }?.let { page.addView(label(it)) }
        actions("Open" to { _ -> openReader() }, "Save offline" to { _ -> openReader(saveOffline = true) })
    }

    override fun onClose() {}
}
