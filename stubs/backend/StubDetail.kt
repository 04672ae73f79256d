/*
 * Stub backend, part of StubBackend: what the bookmark detail screens call. Saving a change to a
 * bookmark (PATCH) and deleting it, the user's pins, creating a folder, the recorded price history,
 * re-enriching a bookmark (its title and image from the page when the stub serves it, else worked out
 * from its link), and images served as plain placeholders: /stub-img/<width>x<height>/<name> on any host, one solid light colour per name.
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

fun installDetail(b: StubBackend) {

    fun intentTag(slug: String) = JSONObject().put("slug", slug).put("type", "intent")
        .put("name", slug.removePrefix("intent-").replaceFirstChar { it.uppercase() })
    fun placeholder(name: String, w: Int, h: Int) = "https://www.app.example/stub-img/${w}x$h/$name.png"

    b.route("GET", "/api/pins") { call, _ ->
        val pins = call.user().optJSONObject("pins")
            ?: JSONObject().put("links", JSONArray()).put("folders", JSONArray()).put("categories", JSONArray())
        b.ok(JSONObject().put("pins", pins))
    }

    b.route("POST", "/api/pins") { call, _ ->
        val pins = call.json().optJSONObject("pins") ?: return@route b.error(400, "pins missing")
        call.user().put("pins", pins)
        b.ok(JSONObject().put("pins", pins))
    }

    b.route("POST", "/api/folders") { call, _ ->
        val name = call.json().optString("name").trim()
        if (name.isEmpty()) return@route b.error(400, "name missing")
        val folder = JSONObject().put("id", b.newId()).put("name", name).put("user_id", call.userId)
            .put("created_at", Instant.now().toString())
        b.list("folders").put(folder)
        b.ok(JSONObject().put("folder", folder))
    }

    b.route("PATCH", "/api/bookmarks/([^/]+)") { call, m ->
        val bm = call.bookmark(m.groupValues[1]) ?: return@route b.error(404, "no such bookmark")
        val body = call.json()
        for (key in body.keys()) {
            when (key) {
                "id", "user_id" -> {}
                "folder_ids" -> {
                    val ids = body.getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }
                    val folders = b.list("folders").objects().filter { it.optString("id") in ids }
                    if (folders.size != ids.size) return@route b.error(400, "unknown folder")
                    bm.put("folder_ids", JSONArray(ids))
                    bm.put("folders", JSONArray(folders.map { JSONObject().put("id", it["id"]).put("name", it["name"]) }))
                }
                "tags" -> bm.put("tags", JSONArray(body.getJSONArray(key).let { a ->
                    (0 until a.length()).map { i -> a.optJSONObject(i) ?: intentTag(a.getString(i)) }
                }))
                else -> bm.put(key, body.get(key))
            }
        }
        bm.put("updated_at", Instant.now().toString())
        b.ok(JSONObject().put("bookmark", bm))
    }

    b.route("DELETE", "/api/bookmarks/([^/]+)") { call, m ->
        val bm = call.bookmark(m.groupValues[1]) ?: return@route b.error(404, "no such bookmark")
        val list = b.list("bookmarks")
        list.remove((0 until list.length()).first { list.getJSONObject(it) === bm })
        b.ok(JSONObject().put("ok", true))
    }

    // The prices recorded for each of the user's bookmarks (price_points: bookmark_id, price,
    // currency, recorded_at) in the last `days` days, oldest first, with the latest, lowest and highest.
    b.route("POST", "/api/bookmarks/price-history") { call, _ ->
        val body = call.json()
        val since = Instant.now().minus(body.optLong("days", 30), ChronoUnit.DAYS)
        val ids = body.optJSONArray("bookmark_ids") ?: JSONArray()
        val out = JSONObject()
        for (id in (0 until ids.length()).map { ids.getString(it) }) {
            if (call.bookmark(id) == null) continue
            val points = b.list("price_points").objects()
                .filter { it.optString("bookmark_id") == id && Instant.parse(it.getString("recorded_at")) >= since }
                .sortedBy { it.getString("recorded_at") }
            val prices = points.map { it.getDouble("price") }
            out.put(id, JSONObject().put("days", body.optInt("days", 30))
                .put("currency", points.firstOrNull()?.optString("currency") ?: "")
                .put("points", JSONArray(points.map { JSONObject().put("price", it["price"]).put("recorded_at", it["recorded_at"]) }))
                .apply { if (prices.isNotEmpty()) put("current", prices.last()).put("lowest", prices.min()).put("highest", prices.max()) })
        }
        b.ok(out)
    }

    // Re-enrichment, worked out from the link alone: the title from its wordiest path segment (an Instagram
    // link's stays blank for the app's caption enricher), the platform from its host, a placeholder image,
    // and an intent tag when it has none.
    b.route("POST", "/api/bookmarks/enrich") { call, _ ->
        val bm = call.bookmark(call.json().optString("bookmark_id")) ?: return@route b.error(404, "no such bookmark")
        val uri = URI(bm.getString("url"))
        val host = (uri.host ?: "").removePrefix("www.")
        val words = (uri.path ?: "").split('/').filter { it.any(Char::isLetter) }
            .maxByOrNull { seg -> seg.count { it in "-_+" } }?.split('-', '_', '+')?.filter { it.isNotBlank() }
        // A page the stub serves (state "pages") gives its <title> and og:image; else the link alone.
        val html = Regex("""^https?://[^/]+/pages/([^/?#]+)""").find(bm.getString("url"))?.groupValues?.get(1)
            ?.let { b.db.optJSONObject("pages")?.optString(it) }.orEmpty()
        val pageTitle = Regex("""<title>([^<]*)</title>""").find(html)?.groupValues?.get(1)?.trim().orEmpty()
        val pageImage = Regex("""<meta property="og:image" content="([^"]*)"""").find(html)?.groupValues?.get(1).orEmpty()
        if (pageTitle.isNotEmpty()) bm.put("title", pageTitle)
        else if (!words.isNullOrEmpty() && host != "instagram.com") bm.put("title", words.joinToString(" ") { it.replaceFirstChar(Char::uppercase) })
        bm.put("source_platform", host.substringBefore('.'))
        bm.put("og_image", pageImage.ifEmpty { placeholder(bm.getString("id"), 600, 400) })
        val tags = bm.optJSONArray("tags") ?: JSONArray().also { bm.put("tags", it) }
        if (tags.objects().none { it.optString("type") == "intent" }) {
            val shop = listOf("amazon.", "flipkart.").any { host.contains(it) }
            tags.put(intentTag(if (shop) "intent-buy" else "intent-revisit"))
        }
        bm.put("enriched_at", Instant.now().toString()).put("enriched", true)
        b.ok(JSONObject().put("bookmark", bm))
    }

    b.route("GET", "/stub-img/(\\d+)x(\\d+)/(.+)", auth = false) { _, m ->
        val (w, h) = m.groupValues[1].toInt().coerceIn(1, 2000) to m.groupValues[2].toInt().coerceIn(1, 2000)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.getHSBColor((m.groupValues[3].hashCode() and 0xFFFF) / 65535f, 0.25f, 0.97f)
            fillRect(0, 0, w, h); dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        StubBackend.Reply(200, "", "image/png", bytes = png)
    }
}
