package com.meltano.link

import android.annotation.SuppressLint
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.FrameLayout
import kotlin.concurrent.thread

/** A YouTube video played in the page (full screen on request), recommended videos, intent, move and delete. */
class WatchDetailActivity : DetailBaseActivity() {

    companion object {
        const val API_BASE = Constants.API_BASE
        val INTENT_MAP = DetailBaseActivity.INTENT_MAP
    }

    internal lateinit var root: FrameLayout
    internal lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onLaunch() {
        buildPage()
        // The page's scroll view moves into a frame the full-screen video can cover.
        val scroll = page.parent as android.view.View
        setContentView(FrameLayout(this).also { root = it })
        root.addView(scroll)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = FullscreenChromeClient(root, this@WatchDetailActivity)
        }
        heroFrame.removeAllViews()
        heroFrame.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, dp(210)))
        youTubeId(bookmarkUrl)?.let { webView.loadUrl("https://www.youtube.com/embed/$it?playsinline=1") }
            ?: webView.loadUrl(bookmarkUrl)
        actions(
            "Intent" to { _ -> val current = currentIntentSlug(); askIntent { sel -> TagEditTask({ sel }, current, this)() } },
            "Move" to { _ -> askNewFolder { ExecuteCreateAndMoveTask(token, this, it)() } },
            "Delete" to { _ -> askDelete(DeleteBookmarkTask(this, token)) },
        )
        showRecommendations(
            { iv, url -> iv.tag = url; thread(block = LoadImageTask(url, this, iv)) },
            { ytUrl, btn -> thread(block = QuickAddTask(token, this, ytUrl, btn)) },
        )
    }

    override fun onClose() { webView.destroy() }
}
