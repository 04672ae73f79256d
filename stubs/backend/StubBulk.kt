/*
 * Stub backend, part of StubBackend: deleting a bookmark and moving it to folders (PATCH folder_ids, which
 * replaces its folders), as Home's bulk delete and bulk move call them, changing the state that
 * GET /api/bookmarks reports. Stands in for the app's backend at these paths.
 */
package stubs

import org.json.JSONObject

fun installBulk(b: StubBackend) {
    fun own(call: StubBackend.Call, id: String) =
        b.list("bookmarks").objects().firstOrNull { it.optString("id") == id && it.optString("user_id") == call.userId }

    b.route("DELETE", "/api/bookmarks/([^/]+)") { call, m ->
        val bm = own(call, m.groupValues[1]) ?: return@route b.error(404, "no such bookmark")
        val all = b.list("bookmarks")
        all.remove((0 until all.length()).first { all.getJSONObject(it) === bm })
        b.ok(JSONObject().put("ok", true))
    }

    b.route("PATCH", "/api/bookmarks/([^/]+)") { call, m ->
        val bm = own(call, m.groupValues[1]) ?: return@route b.error(404, "no such bookmark")
        val ids = call.json().optJSONArray("folder_ids") ?: return@route b.error(400, "folder_ids missing")
        val mine = b.list("folders").objects().filter { it.optString("user_id") == call.userId }.map { it.optString("id") }
        if ((0 until ids.length()).any { ids.getString(it) !in mine }) return@route b.error(400, "unknown folder")
        bm.put("folder_ids", ids)
        b.ok(JSONObject().put("bookmark", bm))
    }
}
