/*
 * Stub backend, part of StubBackend: notes and note folders ("wrappers"). Stands in for the backend's
 * note API: the folders with their counts, a folder's notes with search, creating (upload), editing,
 * moving and removing a note, each note's markdown at its url, and asking about a note (host app.example)
 * answered from the note's own text by picking the lines that share the most words with the question.
 */
package stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

fun installNotes(b: StubBackend) {
    fun notes() = b.list("notes")
    fun mine(call: StubBackend.Call) = notes().objects().filter { it.optString("user_id") == call.userId }
    fun wrappers(call: StubBackend.Call) = b.list("note_wrappers").objects().filter { it.optString("user_id") == call.userId }
    fun find(call: StubBackend.Call, id: String) = mine(call).firstOrNull { it.optString("id") == id }

    /** What the app reads of a note: the title is its first line, the description the rest. */
    fun view(n: JSONObject): JSONObject {
        val lines = n.optString("content").lines().map { it.trim() }.filter { it.isNotEmpty() }
        return JSONObject(n.toString()).put("source_platform", "note")
            .put("title", lines.firstOrNull()?.trimStart('#', ' ')?.take(80) ?: "")
            .put("description", lines.drop(1).joinToString(" ").take(200))
            .put("url", "https://www.service.example/notes/${n.optString("id")}.md")
    }

    b.route("GET", "/api/note-wrappers") { call, _ ->
        val dayAgo = Instant.now().minus(1, ChronoUnit.DAYS).toString()
        val all = mine(call)
        b.ok(JSONObject().put("wrappers", JSONArray(wrappers(call).map { w ->
            val inside = all.filter { it.optString("wrapper_id") == w.optString("id") }
            JSONObject(w.toString()).put("note_count", inside.size)
                .put("new_count", inside.count { it.optString("created_at") > dayAgo })
        })))
    }

    b.route("GET", "/api/note-wrappers/([^/]+)/notes") { call, m ->
        val search = call.query["search"].orEmpty().lowercase()
        b.ok(JSONObject().put("notes", JSONArray(mine(call)
            .filter { it.optString("wrapper_id") == m.groupValues[1] && it.optString("content").lowercase().contains(search) }
            .sortedByDescending { it.optString("created_at") }.map(::view))))
    }

    b.route("POST", "/api/notes/upload") { call, _ ->
        val body = call.json()
        val content = body.optString("content").trim()
        val wrapperId = body.optString("wrapper_id").ifEmpty { wrappers(call).firstOrNull()?.optString("id") ?: "" }
        if (content.isEmpty()) return@route b.error(400, "content is required")
        if (wrappers(call).none { it.optString("id") == wrapperId }) return@route b.error(400, "no such folder")
        val now = Instant.now().toString()
        val note = JSONObject().put("id", b.newId()).put("user_id", call.userId).put("wrapper_id", wrapperId)
            .put("content", content).put("created_at", now).put("updated_at", now)
        notes().put(note)
        b.ok(JSONObject().put("bookmark", view(note)).put("appended", false))
    }

    b.route("PATCH", "/api/notes/([^/]+)") { call, m ->
        val note = find(call, m.groupValues[1]) ?: return@route b.error(404, "no such note")
        val body = call.json()
        if (body.has("wrapper_id")) {
            val target = body.optString("wrapper_id")
            if (wrappers(call).none { it.optString("id") == target }) return@route b.error(400, "no such folder")
            note.put("wrapper_id", target)
        }
        if (body.has("content")) note.put("content", body.optString("content"))
        note.put("updated_at", Instant.now().toString())
        b.ok(JSONObject().put("note", view(note)))
    }

    b.route("DELETE", "/api/notes/([^/]+)") { call, m ->
        val note = find(call, m.groupValues[1]) ?: return@route b.error(404, "no such note")
        notes().remove(notes().objects().indexOf(note))
        b.ok(JSONObject().put("ok", true))
    }

    // A note's url: its markdown, as the folder preview and the note screens fetch it.
    b.route("GET", "/notes/([^/]+)\\.md", auth = false) { _, m ->
        val note = notes().objects().firstOrNull { it.optString("id") == m.groupValues[1] }
        if (note == null) b.error(404, "no such note") else StubBackend.Reply(200, note.optString("content"), "text/markdown")
    }

    // Asking about a note: the lines of its text that share the most words with the question.
    b.route("POST", "/api/bookmarks/([^/]+)/ask", host = "app.example") { call, m ->
        val body = call.json()
        val text = body.optString("content").ifBlank { find(call, m.groupValues[1])?.optString("content").orEmpty() }
        fun words(s: String) = Regex("[\\p{L}\\p{N}]{3,}").findAll(s.lowercase()).map { it.value }.toSet()
        val asked = words(body.optString("question"))
        val scored = text.split(Regex("(?<=[.!?])\\s+|\\n+")).map { it.trim().trimStart('#', ' ') }
            .filter { it.isNotEmpty() }.map { it to (words(it) intersect asked).size }
        val best = scored.maxOfOrNull { it.second } ?: 0
        val answer = if (best == 0) "The note does not say." else scored.filter { it.second == best }.joinToString(" ") { it.first }
        b.ok(JSONObject().put("answer", answer))
    }
}
