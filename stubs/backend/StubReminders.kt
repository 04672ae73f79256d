/*
 * Stub backend, part of StubBackend: reminders (the five sections of the Reminders tab and the due
 * ones behind Alerts), sharing (shared folders and tags, stop sharing a folder, tag or link) and the
 * registration of push tokens. Stands in for the app's backend at these paths.
 *
 * A seeded reminder gives its time relative to the reset as remind_in_minutes (and reminded_in_minutes
 * once acted on); it gets its remind_at / reminded_at the first time it is read. Days are UTC days.
 * Sections of the reminders not yet done or dismissed: upcoming (later today), later (from tomorrow),
 * missed (due in the last 48 hours) and pending (all that are due); attended holds the acted-on ones.
 */
package stubs

import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

fun installReminders(b: StubBackend) {
    fun iso(t: Instant) = t.truncatedTo(ChronoUnit.SECONDS).toString()

    fun mine(name: String, call: StubBackend.Call) =
        b.list(name).objects().filter { it.optString("user_id", call.userId) == call.userId }

    fun reminders(call: StubBackend.Call) = mine("reminders", call).onEach { r ->
        if (!r.has("remind_at")) r.put("remind_at", iso(Instant.now().plusSeconds(r.optLong("remind_in_minutes") * 60)))
        if (r.has("reminded_in_minutes") && !r.has("reminded_at"))
            r.put("reminded_at", iso(Instant.now().plusSeconds(r.getLong("reminded_in_minutes") * 60)))
    }

    fun acted(r: JSONObject) = r.optString("user_action").let { it.isNotBlank() && it != "null" }

    b.route("GET", "/api/reminders") { call, _ ->
        val now = Instant.now()
        val tomorrow = now.atZone(ZoneOffset.UTC).toLocalDate().plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant()
        val at = { r: JSONObject -> Instant.parse(r.getString("remind_at")) }
        val rows = reminders(call)
        val section = when (call.query["section"]) {
            "upcoming" -> rows.filter { !acted(it) && !at(it).isBefore(now) && at(it).isBefore(tomorrow) }.sortedBy(at)
            "later" -> rows.filter { !acted(it) && !at(it).isBefore(tomorrow) }.sortedBy(at)
            "missed" -> rows.filter { !acted(it) && at(it).isBefore(now) && at(it).isAfter(now.minus(48, ChronoUnit.HOURS)) }.sortedByDescending(at)
            "pending" -> rows.filter { !acted(it) && at(it).isBefore(now) }.sortedByDescending(at)
            "attended" -> rows.filter { acted(it) }.sortedByDescending { it.optString("reminded_at") }
            else -> return@route b.error(400, "unknown section")
        }
        val bookmarks = mine("bookmarks", call).associateBy { it.optString("id") }
        // A reminder whose bookmark is gone is not listed.
        val joined = section.mapNotNull { r ->
            bookmarks[r.optString("bookmark_id")]?.let { JSONObject(r.toString()).put("bookmark", JSONObject(it.toString())) }
        }
        val offset = call.query["offset"]?.toIntOrNull() ?: 0
        val limit = call.query["limit"]?.toIntOrNull() ?: 10
        b.ok(JSONObject().put("reminders", JSONArray(joined.drop(offset).take(limit))).put("total", joined.size))
    }

    // Done or dismissed: the bookmark's open reminders are marked and count as attended from now.
    b.route("PATCH", "/api/reminders") { call, _ ->
        val body = call.json()
        val open = reminders(call).filter { it.optString("bookmark_id") == body.optString("bookmark_id") && !acted(it) }
        if (open.isEmpty()) return@route b.error(404, "no open reminder for this bookmark")
        val action = body.optString("user_action")
        if (action !in setOf("done", "dismissed")) return@route b.error(400, "unknown user_action")
        open.forEach { it.put("user_action", action).put("reminded_at", iso(Instant.now())) }
        b.ok(JSONObject().put("updated", open.size))
    }

    // A new time for the bookmark's open reminder, or a new reminder.
    b.route("POST", "/api/reminders") { call, _ ->
        val body = call.json()
        val bookmarkId = body.optString("bookmark_id")
        val remindAt = try { iso(Instant.parse(body.optString("remind_at"))) } catch (e: Exception) {
            return@route b.error(400, "remind_at is not an ISO time")
        }
        if (mine("bookmarks", call).none { it.optString("id") == bookmarkId }) return@route b.error(404, "no such bookmark")
        val reminder = reminders(call).firstOrNull { it.optString("bookmark_id") == bookmarkId && !acted(it) }
            ?: JSONObject().put("id", b.newId()).put("user_id", call.userId).put("bookmark_id", bookmarkId)
                .also { b.list("reminders").put(it) }
        reminder.put("remind_at", remindAt)
        b.ok(JSONObject().put("reminder", reminder))
    }

    b.route("GET", "/api/folders") { call, _ -> b.ok(JSONObject().put("folders", JSONArray(mine("folders", call)))) }
    b.route("GET", "/api/tags") { call, _ -> b.ok(JSONObject().put("tags", JSONArray(mine("tags", call)))) }

    for (kind in listOf("folders", "tags")) {
        b.route("PATCH", "/api/$kind/([^/]+)") { call, match ->
            val item = mine(kind, call).firstOrNull { it.optString("id") == match.groupValues[1] }
                ?: return@route b.error(404, "not found")
            val body = call.json()
            if (body.has("is_public")) item.put("is_public", body.getBoolean("is_public"))
            b.ok(item)
        }
    }

    b.route("DELETE", "/api/bookmarks/([^/]+)/share") { call, match ->
        val bm = mine("bookmarks", call).firstOrNull { it.optString("id") == match.groupValues[1] }
            ?: return@route b.error(404, "no such bookmark")
        bm.put("is_public", false)
        b.ok(JSONObject().put("ok", true))
    }

    // One record a device token; registering it again moves it to the caller.
    b.route("POST", "/api/notifications/register") { call, _ ->
        val token = call.json().optString("token")
        if (token.isBlank()) return@route b.error(400, "token is required")
        val known = b.list("push_tokens").objects().firstOrNull { it.optString("token") == token }
        (known ?: JSONObject().put("token", token).also { b.list("push_tokens").put(it) })
            .put("user_id", call.userId).put("registered_at", iso(Instant.now()))
        b.ok(JSONObject().put("ok", true))
    }
}
