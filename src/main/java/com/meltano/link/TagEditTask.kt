/*
 * Replaces the bookmark's intent tag with the one selectedIntent returns by editing activity.bm's
 * tags array in place, then asks the activity to re-render the tags. Nothing happens when the
 * choice is null or unchanged.
 */
package com.meltano.link

import org.json.JSONObject

internal class TagEditTask(
    private val selectedIntent: () -> String?,
    private val currentIntentSlug: String?,
    private val activity: WatchDetailActivity
) : () -> Unit {

    override fun invoke() {
        val sel = selectedIntent()
        if (sel == currentIntentSlug || sel == null) return

        try {
            val arr = activity.bm.optJSONArray("tags") ?: org.json.JSONArray()
            val filtered = org.json.JSONArray()
            for (i in 0 until arr.length()) {
                if (arr.getJSONObject(i).optString("type") != "intent") {
                    filtered.put(arr.getJSONObject(i))
                }
            }
            // A slug not found in INTENT_MAP gets a derived label, for example intent-read becomes
            // Read.
            val label = WatchDetailActivity.INTENT_MAP[sel]
                ?: sel.removePrefix("intent-").replaceFirstChar { it.uppercase() }
            filtered.put(JSONObject().apply {
                put("name", label); put("slug", sel); put("type", "intent")
            })
            activity.bm.put("tags", filtered)
            activity.renderTags()
        } catch (e: Exception) {}
    }
}
