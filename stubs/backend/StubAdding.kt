/*
 * Stub backend, part of StubBackend: adding links. Stands in for the backend's quick-add, the uploads of
 * shared PDFs, images, videos and notes, the enrichment of what was saved, and the title patch; and, on
 * www.instagram.com, for the public embed page of a post, whose caption comes from instagram.json.
 * Saved items go into the "bookmarks" collection that GET /api/bookmarks lists. Enrichment reads pages
 * the stub serves itself: GET /pages/{slug} on any host answers the HTML kept under "pages" in the state.
 */
package stubs

import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

fun installAdding(b: StubBackend) {
    fun save(call: StubBackend.Call, type: String, fields: JSONObject): JSONObject {
        val bm = fields.put("id", b.newId()).put("user_id", call.userId).put("type", type)
            .put("created_at", Instant.now().toString())
        for (key in listOf("url", "title", "description", "og_image")) if (!bm.has(key)) bm.put(key, "")
        if (!bm.has("tags")) bm.put("tags", JSONArray())
        if (!bm.has("folder_ids")) bm.put("folder_ids", JSONArray())
        b.list("bookmarks").put(bm)
        return bm
    }

    fun intentJson(value: String?): Any = try { JSONObject(value ?: "") } catch (_: Exception) { JSONObject() }

    /** The parts of a multipart body: name to (filename or null, content). The boundary is its first line. */
    fun parts(body: String): Map<String, Pair<String?, String>> {
        val boundary = body.substringBefore("\r\n")
        return body.split(boundary).drop(1).filter { it.startsWith("\r\n") }.associate { part ->
            val head = part.substring(2).substringBefore("\r\n\r\n")
            val name = Regex("""name="([^"]*)"""").find(head)?.groupValues?.get(1) ?: ""
            val file = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1)
            name to (file to part.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
        }
    }

    fun upload(path: String, type: String, fill: (Map<String, Pair<String?, String>>, JSONObject) -> Unit) =
        b.route("POST", path) { call, _ ->
            val p = parts(call.body)
            val fields = JSONObject().put("intent_json", intentJson(p["intent_json"]?.second))
            fill(p, fields)
            b.ok(JSONObject().put("bookmark", save(call, type, fields)))
        }

    b.route("POST", "/api/bookmarks/quick-add") { call, _ ->
        val body = call.json()
        val url = body.optString("url").trim()
        if (url.isEmpty()) return@route b.error(400, "url is required")
        val fields = JSONObject().put("url", url)
        body.optString("intent").takeIf { it.startsWith("intent-") }?.let { slug ->
            val name = slug.removePrefix("intent-").replaceFirstChar { it.uppercase() }
            fields.put("tags", JSONArray().put(JSONObject().put("name", name).put("slug", slug).put("type", "intent")))
        }
        body.optString("folder_id").takeIf { it.isNotEmpty() }?.let { fields.put("folder_ids", JSONArray().put(it)) }
        body.optJSONObject("intent_json")?.let { fields.put("intent_json", it) }
        b.ok(JSONObject().put("bookmark", save(call, "link", fields)))
    }

    upload("/api/pdf/upload", "pdf") { p, bm ->
        val file = p["file"] ?: return@upload
        bm.put("file_name", file.first).put("file_size", file.second.length)
    }
    upload("/api/images/upload", "image") { p, bm ->
        bm.put("image_size", p["file"]?.second?.length ?: 0)
        p["source_url"]?.let { bm.put("source_url", it.second) }
        bm.put("batch_image_count", p["batch_image_count"]?.second?.toIntOrNull() ?: 1)
    }
    upload("/api/videos/upload", "video") { p, bm ->
        bm.put("frame_count", p.keys.count { it.startsWith("frame_") })
        bm.put("local_video_path", p["local_video_path"]?.second ?: "")
    }

    // A note shared within a minute of the last one, from the same app, is added to that note.
    fun enrich(path: String, how: (JSONObject, JSONObject) -> Boolean) = b.route("POST", path) { call, _ ->
        val body = call.json()
        val bm = call.bookmark(body.optString("bookmark_id")) ?: return@route b.error(404, "no such bookmark")
        if (!how(bm, body)) return@route b.error(422, "nothing to enrich from")
        b.ok(JSONObject().put("bookmark", bm.put("enriched", true)))
    }

    // Images and videos keep what was uploaded.
    enrich("/api/images/enrich") { _, _ -> true }
    enrich("/api/videos/enrich") { _, _ -> true }
    // A note (kept by the notes area) is titled by its first line.
    b.route("POST", "/api/notes/enrich") { call, _ ->
        val note = b.list("notes").objects().firstOrNull {
            it.optString("id") == call.json().optString("bookmark_id") && it.optString("user_id") == call.userId
        } ?: return@route b.error(404, "no such note")
        b.ok(JSONObject().put("bookmark", note.put("enriched", true)))
    }

    b.route("GET", "/pages/([^/]+)", auth = false) { _, m ->
        val html = b.db.optJSONObject("pages")?.optString(m.groupValues[1]).orEmpty()
        if (html.isEmpty()) b.error(404, "no such page") else StubBackend.Reply(200, html, "text/html")
    }

    val captions = JSONObject(File(b.dir, "instagram.json").readText())
    b.route("GET", "/p/([A-Za-z0-9_-]+)/embed/", host = "www.instagram.com", auth = false) { _, m ->
        val caption = captions.optString(m.groupValues[1])
        if (caption.isEmpty()) StubBackend.Reply(404, "<html><body>Post not found</body></html>", "text/html")
        else StubBackend.Reply(200, "<html><body><script>window.__post = {\"shortcode\":\"${m.groupValues[1]}\"," +
            "\"caption\":${JSONObject.quote(caption)},\"is_video\":false};</script></body></html>", "text/html")
    }
}
