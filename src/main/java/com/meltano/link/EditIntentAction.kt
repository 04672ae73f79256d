/*
 * Replaces the bookmark's intent tag in memory with the slug held in selectedIntent, then redraws
 * the tags through owner.renderTags. No request is sent. Only owner.bm changes, and only when a
 * new, non-null slug was chosen.
 */
package com.meltano.link

import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal class EditIntentAction(private val selectedIntent: Ref.ObjectRef<String?>, private val currentIntentSlug: String?, private val owner: ReelDetailActivity) : () -> Unit {
    override fun invoke() {
                val selected = selectedIntent.element
                // Picking the slug that is already current does nothing, so the tags are not
                // rebuilt for no reason.
                if (selected == currentIntentSlug || selected == null) return
                try {
                    val tagsArray = owner.bm.optJSONArray("tags") ?: JSONArray()
                    val newTags = JSONArray()
                    for (i in 0 until tagsArray.length()) {
                        // Every tag whose type is "intent" is dropped, so the bookmark ends up
                        // with exactly one intent tag after the append below.
                        if (tagsArray.getJSONObject(i).optString("type") != "intent")
                            newTags.put(tagsArray.getJSONObject(i))
                    }
                    // The label comes from INTENT_MAP when the slug is listed there. Otherwise it
                    // is derived from the slug: "intent-read" becomes "Read".
                    val name = ReelDetailActivity.INTENT_MAP[selected] ?: selected.removePrefix("intent-").replaceFirstChar { it.uppercase() }
                    newTags.put(JSONObject().apply {
                        put("name", name); put("slug", selectedIntent.element); put("type", "intent")
                    })
                    owner.bm.put("tags", newTags)
                    owner.renderTags()
                } catch (_: Exception) {}
    }
}
