/*
 * Stub backend, part of StubBackend: the settings area. PATCH of the profile's own settings, the app's
 * config values, the user's plan with its usage counted from the stored data, and upgrade requests, which
 * are only recorded: no billing stands here, so the plan stays as it is.
 */
package stubs

import org.json.JSONObject

/**
 * Registers the settings routes on b; each reads or changes the caller's user record and b's
 * in-memory lists, and the plan route recounts usage from those lists and the user's pins on every
 * call.
 */
fun installSettings(b: StubBackend) {
    b.route("PATCH", "/api/profile") { call, _ ->
        val user = call.user()
        val body = call.json()
        if (body.has("display_name")) user.put("display_name", body.getString("display_name"))
        if (body.has("push_enabled")) user.put("push_enabled", body.getBoolean("push_enabled"))
        body.optJSONObject("preferences")?.let { changes ->
            val prefs = user.optJSONObject("preferences") ?: JSONObject().also { user.put("preferences", it) }
            changes.keys().forEach { prefs.put(it, changes.get(it)) }
        }
        val profile = JSONObject(user.toString())
        profile.remove("password")
        b.ok(profile)
    }

    b.route("GET", "/api/config") { call, _ ->
        val key = call.query["key"].orEmpty()
        val config = b.db.optJSONObject("config") ?: JSONObject()
        if (!config.has(key)) b.error(404, "no such config key: $key")
        else b.ok(JSONObject().put(key, config.get(key)))
    }

    b.route("GET", "/api/plan") { call, _ ->
        val user = call.user()
        val plan = b.list("plans").objects().first { it.getString("id") == user.optString("plan", "free") }
        fun owned(name: String) = b.list(name).objects().filter { it.optString("user_id", call.userId) == call.userId }
        val pins = user.optJSONObject("pins") ?: JSONObject()
        val usage = JSONObject()
            .put("shares_used", listOf("bookmarks", "folders", "tags").sumOf { n -> owned(n).count { it.optBoolean("is_public") } })
            .put("price_tracks_used", owned("bookmarks").count { it.optJSONObject("price_track") != null })
            .put("folder_pins_used", pins.optJSONArray("folders")?.length() ?: 0)
            .put("link_pins_used", pins.optJSONArray("links")?.length() ?: 0)
        b.ok(JSONObject()
            .put("plan", JSONObject().put("id", plan.getString("id")).put("display_name", plan.getString("display_name")))
            .put("usage", usage)
            .put("limits", plan.getJSONObject("limits")))
    }

    b.route("POST", "/api/profile/upgrade-request") { call, _ ->
        b.list("upgrade_requests").put(JSONObject()
            .put("id", b.newId())
            .put("user_id", call.userId)
            .put("from_plan", call.user().optString("plan", "free"))
            .put("requested_at", System.currentTimeMillis()))
        b.ok(JSONObject().put("status", "pending"))
    }
}
