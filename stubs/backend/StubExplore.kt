/*
 * Stub backend, part of StubBackend: Home's launch highlights and the YouTube recommendations shown for
 * them ("More like this"), standing in for the app's API.
 * Highlights: the user's bookmarks not yet marked visited (is_visited), oldest first; the oldest is the
 * highlight and the first three are the slides. Its labels follow its platform and link.
 * Recommendations: the videos of stubs/videos.json (a small data file) that share words of title or
 * channel with the asked video (one in the file, or the user's bookmark whose link names it), most
 * shared first; the thumbnails are the plain placeholder images of the bookmarks area.
 */
package stubs

import java.io.File
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

fun installExplore(b: StubBackend) {
    fun youTubeId(url: String): String? {
        val uri = try { URI(url) } catch (_: Exception) { return null }
        if (uri.host?.contains("youtu") != true) return null
        return uri.rawQuery?.split('&')?.firstOrNull { it.startsWith("v=") }?.substringAfter("v=")
            ?: uri.path.trimEnd('/').substringAfterLast('/').takeIf { it.isNotEmpty() }
    }

    b.route("GET", "/api/bookmarks/highlight") { call, _ ->
        val open = b.list("bookmarks").objects()
            .filter { it.optString("user_id") == call.userId && !it.optBoolean("is_visited") }
            .sortedBy { it.optString("created_at") }
        val hero = open.firstOrNull() ?: return@route b.error(404, "nothing to highlight")
        val platform = hero.optString("source_platform")
        val url = hero.optString("url")
        val host = (try { URI(url).host } catch (_: Exception) { null } ?: "").removePrefix("www.")
        val ytId = youTubeId(url)
        val label = when (platform) {
            "youtube" -> "WATCH · YOUTUBE"
            "instagram" -> "REEL · INSTAGRAM"
            "amazon", "flipkart" -> "SHOP · ${platform.uppercase()}"
            "twitter" -> "READ · X"
            else -> "READ · ${host.substringBefore('.').uppercase()}"
        }
        // A slide carries only the fields the bookmark has (no JSON nulls).
        val slides = JSONArray(open.take(3).map { bm ->
            JSONObject().also { s ->
                for (key in listOf("id", "title", "url", "share_slug", "og_image", "created_at")) if (!bm.isNull(key)) s.put(key, bm.get(key))
                if (bm.optString("notes").isNotBlank()) s.put("description", bm.getString("notes"))
            }
        })
        b.ok(JSONObject().put("bookmark", slides.getJSONObject(0))
            .put("hero_type", if (hero.optBoolean("is_public") && !hero.isNull("share_slug")) "public" else "unread")
            .put("cta_label", when (platform) { "youtube" -> "Continue Watching"; "amazon", "flipkart" -> "Continue Shopping"; else -> "Open" })
            .put("platform_label", label)
            .put("show_more", ytId != null)
            .put("youtube_id", ytId ?: JSONObject.NULL)
            .put("slides", slides))
    }

    b.route("GET", "/api/recommendations") { call, _ ->
        val videoId = call.query["video_id"]?.takeIf { it.isNotBlank() } ?: return@route b.error(400, "video_id missing")
        val videos = JSONArray(File(b.dir, "videos.json").readText()).objects()
        fun words(text: String) = Regex("[a-z0-9]+").findAll(text.lowercase()).map { it.value }.filter { it.length > 2 }.toSet()
        val source = videos.firstOrNull { it.optString("video_id") == videoId }?.let { words(it.optString("title") + " " + it.optString("channel_title")) }
            ?: b.list("bookmarks").objects().firstOrNull { it.optString("user_id") == call.userId && youTubeId(it.optString("url")) == videoId }
                ?.let { words(it.optString("title")) }
            ?: emptySet()
        val related = videos.filter { it.optString("video_id") != videoId }
            .map { it to (words(it.optString("title") + " " + it.optString("channel_title")) intersect source).size }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(6)
        b.ok(JSONObject().put("recommendations", JSONArray(related.map { (v, _) ->
            JSONObject(v.toString()).put("thumbnail", "https://bookmarks.example/img/yt-${v.getString("video_id")}.png")
        })))
    }
}
