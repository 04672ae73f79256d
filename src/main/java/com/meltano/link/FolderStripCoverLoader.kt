/*
 * Picks a folder strip card's cover from the og_image of the folder's first bookmark, asking for
 * one item only. Errors, empty folders, blank images and URLs containing localhost leave coverUrl
 * unchanged.
 */
package com.meltano.link

import org.json.JSONObject

internal class FolderStripCoverLoader(private val activity: HomeActivity, private val card: HomeActivity.FolderStripCard) : () -> Unit {
    override fun invoke() {
        try {
            val res = activity.apiClient.get("/api/bookmarks?folder_id=${card.id}&limit=1")
            if (res.ok) {
                val arr = JSONObject(res.body).optJSONArray("bookmarks")
                if (arr != null && arr.length() > 0) {
                    val img = arr.getJSONObject(0).optString("og_image", "")
                    if (img.isNotBlank() && !img.contains("localhost")) card.coverUrl = img
                }
            }
        } catch (_: Exception) {}
    }
}
