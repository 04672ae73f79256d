/*
 * Turns off sharing for a folder, tag or bookmark: folders and tags are patched to is_public
 * false, and a bookmark's share is deleted. A non-ok response does nothing visible, while success
 * shows a toast and updates the local copies.
 */
package com.meltano.link

import org.json.JSONObject

internal class HandleDeleteShareAction(private val type: String, private val activity: HomeActivity, private val id: String, private val label: String) : () -> Unit {
    override fun invoke() {
        // An unknown type returns before any request, so nothing is sent or shown.
        val res = when (type) {
            "folder" -> activity.apiClient.patch("/api/folders/$id", JSONObject().put("is_public", false).toString())
            "tag" -> activity.apiClient.patch("/api/tags/$id", JSONObject().put("is_public", false).toString())
            "bookmark" -> activity.apiClient.delete("/api/bookmarks/$id/share")
            else -> return
        }
        // The id is matched in both the full and the regular list before applyFilters(false) runs
        // on the updated data.
        if (res.ok) {
            activity.runOnUiThread {
                android.widget.Toast.makeText(activity, "$label unshared ✓", android.widget.Toast.LENGTH_SHORT).show()
                activity.allBookmarks.firstOrNull { it.optString("id") == id }?.put("is_public", false)
                activity.regularBookmarks.firstOrNull { it.optString("id") == id }?.put("is_public", false)
                activity.applyFilters(false)
            }
        }
    }
}
