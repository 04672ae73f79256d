/*
 * Handles the WebView's chrome callbacks. Permission requests are cut down to the protected-media
 * resource. HTML fullscreen works by laying the page's custom view over root and switching the
 * activity to landscape. fsView keeps that view from onShowCustomView to onHideCustomView, so
 * hiding can remove it and restore portrait.
 */
package com.meltano.link

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.FrameLayout

internal class FullscreenChromeClient(
    private val root: FrameLayout,
    private val activity: WatchDetailActivity
) : WebChromeClient() {

    private var fsView: View? = null

    override fun onPermissionRequest(request: PermissionRequest) {
        // Every other requested resource is dropped, and if none of the requested resources is
        // protected media, the whole request is denied.
        val allowed = request.resources.filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
        if (allowed.isNotEmpty()) {
            request.grant(allowed.toTypedArray())
        } else {
            request.deny()
        }
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        fsView = view
        // MATCH_PARENT in both directions, so the video covers root.
        root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        @Suppress("DEPRECATION")
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun onHideCustomView() {
        fsView?.let { root.removeView(it) }
        fsView = null
        @Suppress("DEPRECATION")
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
