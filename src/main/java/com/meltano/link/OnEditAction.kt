/*
 * Replaces the bookmark's intent tag in the in-memory activity.bm with the slug now held in
 * selectedIntent, then redraws the tags. No request is made here. selectedIntent is a shared
 * mutable holder, so the value used is whatever it holds when invoke runs, not when the action was
 * built.
 */
package com.meltano.link

import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies the pending tag change (old intent tag → new selectedIntent slug)
 * to activity.bm and calls activity.renderTags().
 */
internal class OnEditAction(
    private val selectedIntent: Ref.ObjectRef<String?>,
    private val currentIntentSlug: String?,
    private val activity: ShopDetailActivity,
) : () -> Unit {
    override fun invoke() {
        // Nothing happens when no intent is chosen or when the choice equals the bookmark's
        // current slug.
        if (selectedIntent.element == currentIntentSlug || selectedIntent.element == null) return
        try {
            val oldTags = activity.bm.optJSONArray("tags") ?: JSONArray()
            val newTags = JSONArray()
            // Every tag whose type is not "intent" is kept, so the result holds exactly one intent
            // tag, the new one.
            for (i in 0 until oldTags.length()) {
                val t = oldTags.getJSONObject(i)
                if (t.optString("type") != "intent") newTags.put(t)
            }

            // With no INTENT_MAP entry, a name is derived from the slug, for example "intent-buy"
            // becomes "Buy".
            val displayName = ShopDetailActivity.INTENT_MAP[selectedIntent.element!!]
                ?: selectedIntent.element!!.removePrefix("intent-")
                    .replaceFirstChar { it.uppercase() }

            newTags.put(JSONObject().apply {
                put("name", displayName)
                put("slug", selectedIntent.element!!)
                put("type", "intent")
            })

            activity.bm.put("tags", newTags)
            activity.renderTags()
        } catch (_: Exception) {}
    }
}
