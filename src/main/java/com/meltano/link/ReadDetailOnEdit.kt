/*
 * Replaces the bookmark's intent tag with the slug returned by selectedIntent. It edits the
 * activity's bm JSON in place and then asks the activity to redraw its tags. No request is made
 * here, so only the local copy changes.
 */
package com.meltano.link

import org.json.JSONArray
import org.json.JSONObject

internal class ReadDetailOnEdit(
    private val selectedIntent: () -> String?,
    private val currentIntentSlug: String?,
    private val activity: ReadDetailActivity
) : Function0<Unit> {
    override fun invoke() {
        // Does nothing when no intent is chosen or when the choice equals the current slug.
        val selected = selectedIntent()?.takeIf { it != currentIntentSlug } ?: return
        try {
            val tags = activity.bm.optJSONArray("tags") ?: JSONArray()
            val updated = JSONArray()
            // Keep every tag except the existing intent tag, which gets replaced
            for (i in 0 until tags.length()) {
                // Every tag typed "intent" is dropped, so the single new intent tag added below
                // replaces all of them.
                if (tags.getJSONObject(i).optString("type") != "intent") updated.put(tags.getJSONObject(i))
            }
            val displayName = ReadDetailActivity.INTENT_MAP[selected]
                ?: selected.removePrefix("intent-").let { it.replaceFirstChar { c -> c.uppercase() } }
            updated.put(JSONObject().put("name", displayName).put("slug", selected).put("type", "intent"))
            activity.bm.put("tags", updated)
            activity.renderTags()
        } catch (_: Exception) {}
    }
}
