package com.meltano.link

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Keeps the signed-in user's unfiltered first page of bookmarks ({bookmarks, total}) on disk, so Home
 * shows it at start before the network answers.
 */
class CacheManager(context: Context, userId: String?) {
    private val file = File(context.filesDir, "regular_bookmarks_${userId ?: "none"}.json")

    fun saveRegularBookmarks(json: JSONObject) {
        try { file.writeText(json.toString()) } catch (_: Exception) {}
    }

    /** The page last saved, or null when there is none or it does not parse. */
    fun loadRegularBookmarks(): JSONObject? =
        try { if (file.exists()) JSONObject(file.readText()) else null } catch (_: Exception) { null }
}
