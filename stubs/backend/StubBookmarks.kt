/*
 * Stub backend, part of StubBackend: the bookmarks list Home reads (filtered, sorted and paged over the
 * state), its chip counts, single bookmarks, the images and favicons the bookmarks name (small plain
 * placeholders), and a plain stand-in for the AI search chat: it answers from the user's own bookmarks,
 * ranking them by the words they share with the question. It is no AI service.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

fun installBookmarks(b: StubBackend) {
    fun own(call: StubBackend.Call) = b.list("bookmarks").objects().filter { it.optString("user_id") == call.userId }

    /** A bookmark as the app reads it: its folders spelled out from folder_ids, without the owner. */
    fun view(bm: JSONObject): JSONObject {
        val out = JSONObject(bm.toString())
        out.remove("user_id")
        val ids = bm.optJSONArray("folder_ids") ?: JSONArray()
        val folders = JSONArray()
        b.list("folders").objects().filter { f -> (0 until ids.length()).any { ids.getString(it) == f.optString("id") } }
            .forEach { folders.put(JSONObject().put("id", it.getString("id")).put("name", it.getString("name"))) }
        return out.put("folders", folders)
    }

    fun tags(bm: JSONObject) = bm.optJSONArray("tags")?.objects() ?: emptyList()
    fun shared(bm: JSONObject) = bm.optBoolean("is_public")
    fun tracked(bm: JSONObject) = bm.optJSONObject("price_track") != null
    fun reminded(bm: JSONObject) = bm.optJSONArray("reminders")?.objects()?.any { !it.optBoolean("is_fired") } == true
    fun text(bm: JSONObject) = (listOf("title", "url", "notes").map { bm.optString(it) } + tags(bm).map { it.optString("name") })
        .joinToString(" ").lowercase()

    b.route("GET", "/api/bookmarks") { call, _ ->
        val q = call.query
        var list = own(call)
        q["search"]?.lowercase()?.takeIf { it.isNotBlank() }?.let { s -> list = list.filter { text(it).contains(s) } }
        if (q["only_shared"] == "true") list = list.filter(::shared)
        if (q["tracked"] == "true") list = list.filter(::tracked)
        if (q["only_reminders"] == "true") list = list.filter(::reminded)
        q["intent"]?.takeIf { it.isNotBlank() }?.let { i -> list = list.filter { bm -> tags(bm).any { it.optString("slug") == i } } }
        // A hub is a platform or a tag: "youtube", "cooking", "intent-watch".
        q["hub"]?.lowercase()?.takeIf { it.isNotBlank() }?.let { h ->
            list = list.filter { bm -> bm.optString("source_platform") == h || tags(bm).any { it.optString("slug") == h || it.optString("name").lowercase() == h } }
        }
        q["folder_id"]?.takeIf { it.isNotBlank() }?.let { f ->
            list = list.filter { bm -> bm.optJSONArray("folder_ids")?.let { a -> (0 until a.length()).any { a.getString(it) == f } } == true }
        }
        list = when (q["sort"]) {
            "oldest" -> list.sortedBy { it.optString("created_at") }
            "title" -> list.sortedBy { it.optString("title").lowercase() }
            else -> list.sortedByDescending { it.optString("created_at") }
        }
        val offset = q["offset"]?.toIntOrNull() ?: 0
        val limit = q["limit"]?.toIntOrNull() ?: 20
        val page = JSONArray()
        list.drop(offset).take(limit).forEach { page.put(view(it)) }
        StubBackend.Reply(200, JSONObject().put("bookmarks", page).put("total", list.size).toString())
    }

    b.route("GET", "/api/bookmarks/counts") { call, _ ->
        val list = own(call)
        val intents = JSONObject()
        list.flatMap { tags(it) }.filter { it.optString("type") == "intent" }.groupingBy { it.optString("slug") }.eachCount()
            .forEach { (slug, n) -> intents.put(slug, n) }
        b.ok(JSONObject().put("total", list.size).put("intents", intents).put("shared", list.count(::shared))
            .put("tracked", list.count(::tracked)).put("reminders", list.count(::reminded)))
    }

    b.route("GET", "/api/bookmarks/(bm-[\\w-]+|[0-9a-f]{8}-[0-9a-f-]{27})") { call, m ->
        val bm = own(call).firstOrNull { it.optString("id") == m.groupValues[1] }
        if (bm == null) b.error(404, "no such bookmark") else b.ok(JSONObject().put("bookmark", view(bm)))
    }

    b.route("POST", "/api/search/chat") { call, _ ->
        val query = call.json().optString("query").trim()
        if (query.isEmpty()) return@route b.error(400, "empty query")
        val words = Regex("[a-z0-9]+").findAll(query.lowercase()).map { it.value }.filter { it.length > 2 && it !in STOP_WORDS }.toSet()
        val ranked = own(call).map { bm ->
            val found = Regex("[a-z0-9]+").findAll(text(bm)).map { it.value }.toSet()
            bm to if (words.isEmpty()) 0.0 else words.count { it in found }.toDouble() / words.size
        }.filter { it.second > 0 }.sortedByDescending { it.second }.take(5)
        val sources = JSONArray()
        ranked.forEach { (bm, score) ->
            sources.put(JSONObject().put("id", bm.getString("id")).put("title", bm.optString("title")).put("url", bm.optString("url"))
                .put("score", score).put("source_platform", bm.optString("source_platform")))
        }
        val answer = if (ranked.isEmpty()) "None of your bookmarks mention that."
        else "From your bookmarks: " + ranked.joinToString(" ") { (bm, _) ->
            val said = bm.optString("notes").ifBlank { bm.optString("url") }
            "\"${bm.optString("title").ifBlank { bm.optString("url") }}\": $said"
        }
        b.ok(JSONObject().put("answer", answer).put("sources", sources))
    }

    // Images and favicons: a plain 4×4 block of one light colour, picked from the name so images tell apart.
    b.route("GET", "/img/.+", host = "bookmarks.example", auth = false) { call, _ -> placeholder(call.path) }
    b.route("GET", "/s2/favicons", host = "www.google.com", auth = false) { call, _ -> placeholder(call.query["domain"] ?: "") }
}

private val STOP_WORDS = setOf("the", "and", "for", "what", "how", "did", "does", "about", "with", "that", "this", "which", "who", "are", "was", "can", "save", "saved", "bookmarks", "my")

/** A 24-bit BMP of one light colour (each channel 0xC0 to 0xFF), so dark titles drawn over it stay readable. */
private fun placeholder(name: String): StubBackend.Reply {
    val h = name.hashCode()
    val px = ByteArray(3) { (0xc0 or ((h shr (8 * it)) and 0x3f)).toByte() }
    fun le(v: Int, n: Int) = ByteArray(n) { ((v shr (8 * it)) and 0xff).toByte() }
    val pixels = ByteArray(48) { px[it % 3] }
    val bytes = "BM".toByteArray() + le(54 + 48, 4) + le(0, 4) + le(54, 4) + le(40, 4) + le(4, 4) + le(4, 4) +
        le(1, 2) + le(24, 2) + le(0, 4) + le(48, 4) + le(0, 16) + pixels
    return StubBackend.Reply(200, String(bytes, Charsets.ISO_8859_1), type = "image/bmp")
}
