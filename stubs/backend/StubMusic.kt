/*
 * Stub backend, part of StubBackend: the music backend (search, moods, likes, listening history, where
 * typed lyrics start), and stand-ins for lrclib.net's lyrics search and for YouTube's watch page, its
 * json3 captions and its audio stream. All are computed from the track list in seed.json
 * ("music_tracks": each with its LRC lyrics and its melody as MIDI notes of half a second).
 */
package stubs

import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

private const val AUDIO_RATE = 16_000

private fun words(s: String): List<String> = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

/** The LRC lyrics as (seconds, text) pairs. */
private fun lrcLines(track: JSONObject): List<Pair<Double, String>> =
    track.optString("lyrics").lines().mapNotNull { line ->
        Regex("^\\[(\\d+):(\\d+(?:\\.\\d+)?)]\\s*(.*)$").find(line.trim())?.destructured?.let { (m, s, text) ->
            m.toInt() * 60 + s.toDouble() to text
        }
    }

/** A track as the app reads it (no lyrics, notes or moods). */
private fun trackJson(t: JSONObject, why: String): JSONObject = JSONObject()
    .put("id", t.getString("id")).put("title", t.getString("title")).put("artistName", t.getString("artistName"))
    .put("albumName", t.opt("albumName") ?: JSONObject.NULL).put("thumbnailUrl", t.optString("thumbnailUrl"))
    .put("durationSec", t.optInt("durationSec")).put("provider", t.getString("provider"))
    .put("sourceId", t.getString("sourceId")).put("whyReason", why)

/** 16-bit big-endian mono PCM (audio/L16) of the track's notes: a sine a note. */
private fun melody(track: JSONObject): ByteArray {
    val notes = track.getJSONArray("notes")
    val out = ByteArrayOutputStream()
    for (n in 0 until notes.length()) {
        val freq = 440.0 * 2.0.pow((notes.getInt(n) - 69) / 12.0)
        for (i in 0 until AUDIO_RATE / 2) {
            val v = (sin(2 * PI * freq * i / AUDIO_RATE) * 12_000).toInt()
            out.write(v shr 8 and 0xff); out.write(v and 0xff)
        }
    }
    return out.toByteArray()
}

fun installMusic(b: StubBackend) {
    fun tracks() = b.list("music_tracks").objects()
    fun byId(sourceId: String) = tracks().firstOrNull { it.getString("sourceId") == sourceId }
    fun reply(list: List<JSONObject>) = b.ok(JSONObject().put("tracks", JSONArray(list)))

    // Search: tracks ranked by how many of the query's words their title, artist, album or lyrics hold.
    b.route("POST", "/api/music/search") { call, _ ->
        val body = call.json()
        val query = body.optString("query")
        val wanted = words(query).toSet()
        val ranked = tracks().map { t ->
            val text = words(listOf("title", "artistName", "albumName").joinToString(" ") { t.optString(it) } + " " +
                lrcLines(t).joinToString(" ") { it.second }).toSet()
            t to wanted.count { it in text }
        }.filter { it.second > 0 }.sortedByDescending { it.second }
        reply(ranked.take(body.optInt("limit", 12)).map { trackJson(it.first, "Matches \"$query\"") })
    }

    b.route("GET", "/api/music/mood") { call, _ ->
        val tag = call.query["tag"].orEmpty().lowercase()
        val found = tracks().filter { t -> (0 until t.getJSONArray("moods").length()).any { t.getJSONArray("moods").getString(it) == tag } }
        reply(found.take(call.query["limit"]?.toIntOrNull() ?: 12).map { trackJson(it, "For a $tag mood") })
    }

    b.route("POST", "/api/music/like") { call, _ ->
        b.list("music_likes").put(call.json().put("user_id", call.userId))
        b.ok(JSONObject().put("ok", true))
    }

    b.route("POST", "/api/music/history") { call, _ ->
        b.list("music_history").put(JSONObject().put("user_id", call.userId)
            .put("track", call.json().getJSONObject("track")).put("played_at", System.currentTimeMillis() / 1000))
        b.ok(JSONObject().put("ok", true))
    }

    // Recently played: the user's tracks, newest first, each once.
    b.route("GET", "/api/music/history") { call, _ ->
        val mine = b.list("music_history").objects().filter { it.optString("user_id") == call.userId }
            .sortedByDescending { it.optLong("played_at") }.map { it.getJSONObject("track") }.distinctBy { it.optString("id") }
        reply(mine.take(call.query["limit"]?.toIntOrNull() ?: 10))
    }

    // A track saved from the player, under the music host: kept in the user's bookmarks.
    b.route("POST", "/api/bookmarks/quick-add", host = "www.music-api.example") { call, _ ->
        val body = call.json()
        val bookmark = JSONObject().put("id", b.newId()).put("user_id", call.userId)
            .put("url", body.getString("url")).put("intent", body.optString("intent"))
        b.list("bookmarks").put(bookmark)
        b.ok(bookmark)
    }

    // Where typed lyrics start: the line sharing the most words with them.
    b.route("POST", "/api/music/lyrics-timestamp") { call, _ ->
        val body = call.json()
        val wanted = words(body.optString("lyrics")).toSet()
        val best = byId(body.optString("sourceId"))?.let { t -> lrcLines(t).maxByOrNull { l -> words(l.second).count { it in wanted } } }
        val hit = best?.takeIf { l -> words(l.second).any { it in wanted } }
        b.ok(JSONObject().put("start_sec", hit?.first?.toInt() ?: JSONObject.NULL))
    }

    // lrclib.net: synced lyrics by title and artist.
    b.route("GET", "/api/search", host = "lrclib.net", auth = false) { call, _ ->
        val title = call.query["track_name"].orEmpty()
        val artist = call.query["artist_name"].orEmpty()
        b.ok(JSONArray(tracks().filter {
            it.getString("title").equals(title, true) && (artist.isEmpty() || it.getString("artistName").equals(artist, true))
        }.map {
            JSONObject().put("trackName", it.getString("title")).put("artistName", it.getString("artistName"))
                .put("syncedLyrics", if (it.has("lyrics")) it.getString("lyrics") else JSONObject.NULL)
        }))
    }

    // YouTube's watch page: its player response, on one line, names the caption track and the audio stream.
    b.route("GET", "/watch", host = "www.youtube.com", auth = false) { call, _ ->
        val t = byId(call.query["v"].orEmpty())?.takeIf { it.has("notes") } ?: return@route b.error(404, "no such video")
        val id = t.getString("sourceId")
        val player = JSONObject().put("videoDetails", JSONObject().put("videoId", id).put("title", t.getString("title")))
            .put("streamingData", JSONObject().put("adaptiveFormats", JSONArray().put(JSONObject().put("itag", 140)
                .put("mimeType", "audio/L16; rate=$AUDIO_RATE").put("averageBitrate", AUDIO_RATE * 16)
                .put("url", "https://www.youtube.com/videoplayback?id=$id"))))
        if (t.has("lyrics")) player.put("captions", JSONObject().put("playerCaptionsTracklistRenderer", JSONObject()
            .put("captionTracks", JSONArray().put(JSONObject().put("languageCode", "en")
                .put("baseUrl", "https://www.youtube.com/api/timedtext?v=$id&lang=en")))))
        val page = "<html><body><script>var ytplayer = {\"playerResponse\": $player, \"assets\": {\"js\": \"/s/player.js\"}};</script></body></html>"
        StubBackend.Reply(200, page, "text/html; charset=utf-8")
    }

    b.route("GET", "/api/timedtext", host = "www.youtube.com", auth = false) { call, _ ->
        val t = byId(call.query["v"].orEmpty()) ?: return@route b.error(404, "no captions")
        b.ok(JSONObject().put("events", JSONArray(lrcLines(t).map { (sec, text) ->
            JSONObject().put("tStartMs", (sec * 1000).toLong()).put("segs", JSONArray().put(JSONObject().put("utf8", text)))
        })))
    }

    b.route("GET", "/videoplayback", host = "www.youtube.com", auth = false) { call, _ ->
        val t = byId(call.query["id"].orEmpty())?.takeIf { it.has("notes") } ?: return@route b.error(404, "no such stream")
        StubBackend.Reply(200, String(melody(t), Charsets.ISO_8859_1), "audio/L16; rate=$AUDIO_RATE")
    }
}
