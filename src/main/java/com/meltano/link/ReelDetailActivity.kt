package com.meltano.link

import android.view.View
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/** A short video or Instagram post: its image, recommended videos to save, intent, move and delete. */
class ReelDetailActivity : DetailBaseActivity() {

    companion object {
        const val API_BASE = Constants.API_BASE
        val INTENT_MAP = DetailBaseActivity.INTENT_MAP
    }

    override fun onLaunch() {
        buildPage()
        val image = bm.optString("og_image")
        mainImageView?.let { iv ->
            if (image.isBlank()) heroFrame.visibility = View.GONE
            else { iv.tag = image; thread(block = LoadImageWithOrientationAction(image, this, iv, heroFrame)) }
        }
        actions(
            "Intent" to { _ ->
                val sel = Ref.ObjectRef<String?>()
                val current = currentIntentSlug()
                askIntent { sel.element = it; EditIntentAction(sel, current, this)() }
            },
            "Move" to { _ -> askNewFolder { CreateFolderAndMoveAction(token, this, it)() } },
            "Delete" to { _ -> askDelete(DeleteBookmarkAction(this, token)) },
        )
        showRecommendations(
            { iv, url -> iv.tag = url; thread(block = LoadImageAsyncAction(url, this, iv)) },
            { ytUrl, btn -> thread(block = QuickAddAction(token, this, ytUrl, btn)) },
        )
    }

    override fun onClose() {}
}
