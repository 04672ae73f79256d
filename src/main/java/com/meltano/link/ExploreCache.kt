package com.meltano.link

import org.json.JSONObject

/**
 * Simple in-memory cache for a single JSON response with a 30-second TTL.
 */
object ExploreCache {
    private var data: JSONObject? = null
    private var timestamp: Long = 0
    private const val TTL_MS = 30_000L

    fun get(): JSONObject? {
        val d = data
        // An entry is served while its age is at most 30000 ms; an expired entry is cleared on
        // read.
        if (d != null && System.currentTimeMillis() - timestamp <= TTL_MS) {
            return d
        }
        data = null
        return null
    }

    fun set(json: JSONObject) {
        data = json
        timestamp = System.currentTimeMillis()
    }

    fun invalidate() {
        data = null
        timestamp = 0
    }
}
