/*
 * Rewrites the single bookmark whose "id" equals updatedId, using edits carried as extras on the
 * given Intent, and returns every other bookmark as it was. If the "updated_bookmark_json" extra
 * is present, it replaces that bookmark outright. Otherwise the intent tag, folder, title and
 * notes are written into the existing object one by one.
 */
package com.meltano.link

import android.content.Intent
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class BookmarkUpdateHandler(
    private val updatedId: String,
    private val intent: Intent,
    private val newIntent: String?,
) : (List<JSONObject>) -> List<JSONObject> {
    override fun invoke(all: List<JSONObject>): List<JSONObject> = all.map { bm ->
        if (bm.optString("id") != updatedId) return@map bm
        try {
            val returnedJson = intent.getStringExtra("updated_bookmark_json")
            // When a replacement JSON string is present, newIntent and the other extras are
            // ignored for this bookmark.
            if (returnedJson != null) {
                return@map JSONObject(returnedJson)
            }

            // updatedBm is the same object as bm, so the puts below change the object held in the
            // input list as well.
            var updatedBm = bm
            if (newIntent != null) {
                val tagsArr = updatedBm.optJSONArray("tags") ?: JSONArray()
                val newTags = JSONArray()
                for (i in 0 until tagsArr.length()) {
                    // Existing tags whose type is "intent" are dropped, so after the new tag is
                    // added exactly one intent tag remains.
                    if (tagsArr.getJSONObject(i).optString("type") != "intent") {
                        newTags.put(tagsArr.getJSONObject(i))
                    }
                }
                val intentTag = JSONObject()
                // For example, "intent-read" yields the name "Read" and keeps "intent-read" as the
                // slug.
                intentTag.put("name", newIntent.removePrefix("intent-").replaceFirstChar { it.uppercase(Locale.ROOT) })
                intentTag.put("slug", newIntent)
                intentTag.put("type", "intent")
                newTags.put(intentTag)
                updatedBm.put("tags", newTags)
            }

            val folderName = intent.getStringExtra("new_folder_name")
            if (folderName != null) {
                // The folders array is replaced by a one-element array, not appended to.
                val fArr = JSONArray()
                fArr.put(JSONObject().put("name", folderName))
                updatedBm.put("folders", fArr)
            }

            intent.getStringExtra("new_title")?.let { updatedBm.put("title", it) }
            intent.getStringExtra("new_notes")?.let { updatedBm.put("notes", it) }
            updatedBm
        } catch (_: Exception) { bm }
    }
}
