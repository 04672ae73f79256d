package com.meltano.link

import org.json.JSONObject

/**
 * Typed predicate that tests whether a JSONObject annotation has a given id.
 */
class AnnotationIdMatcher(private val annId: String) : (JSONObject) -> Boolean {
    /**
     * optString returns "" instead of throwing when an annotation has no id.
     */
    override fun invoke(ann: JSONObject): Boolean = ann.optString("id") == annId
}
