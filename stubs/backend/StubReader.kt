/*
 * Stub backend, part of StubBackend: what the reader calls. Highlights (annotations) of a bookmark,
 * reading progress, saved words, PDF enrichment (the title taken from the text sample's first line),
 * PDF thumbnails, and "ask": a plain stand-in for an AI service that answers with the sentences of the
 * content sent that share the most words with the question. The dictionary service
 * (api.dictionaryapi.dev) answers from the small word list in stubs/dictionary.json, 404 for others.
 * It also serves the pages the reader opens: /articles/<name> and a one-page PDF at /pdfs/<name>.pdf.
 */
package stubs

import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers the reader's routes on b, storing each record in b's in-memory lists under the
 * caller's user id. The enrichment route is the exception: it finds its bookmark by id alone. The
 * article and PDF pages are generated from the name in the path.
 */
fun installReader(b: StubBackend) {
    fun StubBackend.Call.mine(list: String, bookmarkId: String) = b.list(list).objects()
        .filter { it.optString("bookmark_id") == bookmarkId && it.optString("user_id") == userId }

    b.route("GET", "/api/bookmarks/([^/]+)/annotations") { call, m ->
        b.ok(JSONObject().put("annotations", JSONArray(call.mine("annotations", m.groupValues[1]))))
    }

    b.route("POST", "/api/bookmarks/([^/]+)/annotations") { call, m ->
        val ann = call.json()
        if (ann.optString("selected_text").isBlank()) return@route b.error(400, "selected_text missing")
        ann.put("id", b.newId()).put("bookmark_id", m.groupValues[1]).put("user_id", call.userId)
            .put("created_at", Instant.now().toString())
        b.list("annotations").put(ann)
        b.ok(JSONObject().put("annotation", ann))
    }

    b.route("DELETE", "/api/bookmarks/([^/]+)/annotations/([^/]+)") { call, m ->
        val list = b.list("annotations")
        val i = (0 until list.length()).firstOrNull {
            list.getJSONObject(it).optString("id") == m.groupValues[2] && list.getJSONObject(it).optString("user_id") == call.userId
        } ?: return@route b.error(404, "no such annotation")
        list.remove(i)
        b.ok(JSONObject().put("ok", true))
    }

    b.route("GET", "/api/reading-progress/([^/]+)") { call, m ->
        val p = call.mine("reading_progress", m.groupValues[1]).firstOrNull() ?: return@route b.error(404, "no progress")
        b.ok(JSONObject().put("progress", p))
    }

    b.route("POST", "/api/reading-progress/([^/]+)") { call, m ->
        val p = call.mine("reading_progress", m.groupValues[1]).firstOrNull()
            ?: JSONObject().put("bookmark_id", m.groupValues[1]).put("user_id", call.userId).also { b.list("reading_progress").put(it) }
        val body = call.json()
        for (k in listOf("current_url", "scroll_percent", "visited_urls")) if (body.has(k)) p.put(k, body.get(k))
        b.ok(JSONObject().put("progress", p.put("updated_at", Instant.now().toString())))
    }

    b.route("POST", "/api/words") { call, _ ->
        val word = call.json()
        if (word.optString("word").isBlank()) return@route b.error(400, "word missing")
        b.list("words").put(word.put("id", b.newId()).put("user_id", call.userId))
        b.ok(JSONObject().put("word", word))
    }

    b.route("POST", "/api/bookmarks/([^/]+)/ask") { call, _ ->
        val body = call.json()
        fun words(s: String) = s.lowercase().split(Regex("\\W+")).filter { it.length > 3 }.toSet()
        val asked = words(body.optString("question"))
        val best = body.optString("content").split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
            .map { it.trim() to (words(it) intersect asked).size }.filter { it.second > 0 }
            .sortedByDescending { it.second }.take(2).map { it.first }
        b.ok(JSONObject().put("answer", best.joinToString(" ").ifEmpty { "The page does not say." }))
    }

    b.route("POST", "/api/pdf/enrich") { call, _ ->
        val body = call.json()
        // The Title a PDF's text sample names, else its first line.
        val sample = body.optString("text_sample")
        val title = Regex("""(?m)^Title: (.+)$""").find(sample)?.groupValues?.get(1)?.trim()
            ?: sample.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() }
            ?: return@route b.error(400, "text_sample missing")
        val bm = b.list("bookmarks").objects().firstOrNull { it.optString("id") == body.optString("bookmark_id") }
        bm?.put("title", title.take(120))?.put("enriched_at", Instant.now().toString())
        b.list("pdf_enrichments").put(JSONObject().put("bookmark_id", body.optString("bookmark_id")).put("title", title.take(120)))
        b.ok(JSONObject().put("ok", true).put("title", title.take(120)))
    }

    b.route("POST", "/api/bookmarks/([^/]+)/thumbnail") { call, m ->
        val data = call.json().optString("base64")
        if (data.isBlank()) return@route b.error(400, "base64 missing")
        b.list("thumbnails").put(JSONObject().put("bookmark_id", m.groupValues[1]).put("user_id", call.userId).put("base64", data))
        b.ok(JSONObject().put("ok", true))
    }

    // The readable things the reader opens: an article page and a one-page PDF, both titled from their name.
    fun titled(name: String) = name.split('-').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
    b.route("GET", "/articles/([\\w-]+)", auth = false) { _, m ->
        val title = titled(m.groupValues[1])
        StubBackend.Reply(200, "<html><head><title>$title</title></head><body><h1>$title</h1>" +
            "<p>Slow reading is a habit. It helps memory because the reader pauses. Fast skimming misses details.</p></body></html>", "text/html")
    }
    b.route("GET", "/pdfs/([\\w-]+)\\.pdf", auth = false) { _, m ->
        val text = "BT /F1 18 Tf 72 720 Td (${titled(m.groupValues[1])}) Tj ET"
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        StubBackend.Reply(200, pdf.toString(), "application/pdf")
    }

    val dictionary = JSONArray(File(b.dir, "dictionary.json").readText()).objects()
    // Only words listed in dictionary.json are found, unlike the public dictionaryapi.dev service,
    // which covers general English words. Its 404 body also carries message and resolution fields,
    // which this stub leaves out.
    b.route("GET", "/api/v2/entries/en/([^/]+)", host = "api.dictionaryapi.dev", auth = false) { _, m ->
        val entry = dictionary.firstOrNull { it.getString("word") == m.groupValues[1].lowercase().trim() }
        if (entry == null) StubBackend.Reply(404, JSONObject().put("title", "No Definitions Found").toString())
        else b.ok(JSONArray().put(entry))
    }
}
