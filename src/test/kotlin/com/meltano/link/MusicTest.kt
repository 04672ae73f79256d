/*
 * Drives the music entry screen and AudioPlayerActivity the way a person would, by tapping the
 * labels shown on screen and typing into the visible field. Every lookup lays out the window at
 * 1080 by 1920 first, so views report isShown and RecyclerViews have bound holders. player()
 * chains search, suggestion tap and the intent the entry started into a built player. ready() then
 * plays the YouTube page's ready callback, and later steps read the JavaScript the bridge last
 * evaluated. The karaoke test feeds a song through the media shadows and a microphone source so
 * the hummed part can be located.
 */
package com.meltano.link

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaFormat
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltano.link.music.AudioPlayerActivity
import com.meltano.link.music.MusicEntryActivity
import com.meltano.link.music.model.AudioTrack
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.StubBackend
import stubs.objects

@RunWith(RobolectricTestRunner::class)
class MusicTest {

    private val lanterns = "pLnt3rn5a01"

    // ── Helpers: the screens as a person uses them ───────────────────────────

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun Activity.laidOut(): View = window.decorView.apply {
        // A fixed exact size lets the whole tree measure and lay out, which RecyclerViews need
        // before they create and bind any row.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Matches the exact label. first throws if no TextView shows that text.
     */
    private fun Activity.tap(text: String) = views(laidOut()).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()

    /**
     * Types into the first EditText that is shown, so a hidden field earlier in the tree is
     * skipped.
     */
    private fun Activity.type(text: String) = views(laidOut()).filterIsInstance<EditText>().first { it.isShown }.setText(text)

    /** The row [i] of the list whose section is titled [section]. */
    private fun Activity.row(section: String, i: Int): View {
        // A list is found by its section title: the TextView at child 0 of the list's parent.
        val list = views(laidOut()).filterIsInstance<RecyclerView>().first { rv ->
            ((rv.parent as ViewGroup).getChildAt(0) as TextView).text == section
        }
        // Laid out again so the list has bound rows for its current data.
        // findViewHolderForAdapterPosition gives null for a position with no bound holder.
        laidOut()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun entry(): MusicEntryActivity {
        signIn()
        // Built without an intent; only the sign-in state matters here.
        return Robolectric.buildActivity(MusicEntryActivity::class.java).setup().get()
    }

    /** The next screen [a] opened; the speech recognizer it asked for a result is passed over. */
    private fun started(a: Activity): Intent {
        var next: Intent? = null
        waitFor {
            // Each nextStartedActivity call takes one intent off the queue, so a speech recognizer
            // request is used up and skipped.
            next = shadowOf(a).nextStartedActivity?.takeIf { it.action != android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
            next != null
        }
        return next!!
    }

    @Suppress("DEPRECATION")
    private fun Intent.queue(): List<AudioTrack> = getParcelableArrayListExtra(AudioPlayerActivity.EXTRA_QUEUE)!!

    /** The player as the music entry opens it for the first result of [query], signed in. */
    private fun player(query: String, by: String = "➤"): AudioPlayerActivity {
        val music = entry()
        music.type(query)
        music.tap(by)
        // Only the typed search shows suggestions and waits for a tap. The other buttons open the
        // player directly.
        if (by == "➤") { waitFor { music.suggestions.isNotEmpty() }; music.row("Suggestions", 0).performClick() }
        val intent = started(music)
        // Laid out once at start so the pager shows its first page.
        return Robolectric.buildActivity(AudioPlayerActivity::class.java, intent).setup().get().also { it.laidOut() }
    }

    /** What the page's script calls once the YouTube player is ready: the bridge's own JS interface. */
    private fun AudioPlayerActivity.ready(durationSec: Double) {
        // The interface that the activity registered on its WebView under this name.
        val js = shadowOf(bridge.webView).getJavascriptInterface("AvanAudio")
        // onPlayerReady is private, so it is made accessible and invoked by reflection with the
        // duration in seconds.
        js.javaClass.getDeclaredMethod("onPlayerReady", Double::class.java).apply { isAccessible = true }.invoke(js, durationSec)
        waitFor { bridge.isReady }
    }

    private val AudioPlayerActivity.lastJs get() = shadowOf(bridge.webView).lastEvaluatedJavascript
    private fun AudioPlayerActivity.page(): View =
        (viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(viewPager.currentItem)!!.itemView
    private fun AudioPlayerActivity.tapOnPage(text: String) =
        views(page()).filterIsInstance<TextView>().first { it.text.toString() == text }.let { (it.parent as? View)?.takeIf { p -> p.hasOnClickListeners() } ?: it }.performClick()

    private fun stored(name: String) = StubBackend.list(name).objects()

    // ── Music entry (job 42) ─────────────────────────────────────────────────

    @Test
    fun entrySearchesListsRecentlyPlayedAndOpensThePlayer() {
        val music = entry()
        // Recently played comes from the server's history, which already holds Rain on Tin.
        waitFor { views(music.laidOut()).any { it is TextView && it.text == "Rain on Tin" && it.isShown } }
        music.type("paper lanterns")
        music.tap("➤")
        waitFor { music.suggestions.isNotEmpty() }
        assertEquals("Paper Lanterns", music.suggestions[0].title)
        assertEquals(View.VISIBLE, music.suggestionsSection.visibility)
        assertEquals(View.GONE, music.loadingSpinner.visibility)
        // A typed search only lists its results; nothing is started until a row is tapped.
        assertNull("a typed search does not autoplay", shadowOf(music).peekNextStartedActivity())

        music.row("Suggestions", 0).performClick()
        val open = started(music)
        assertEquals(AudioPlayerActivity::class.java.name, open.component!!.className)
        // The track at EXTRA_INDEX must be the one tapped, even if the queue holds more.
        assertEquals(lanterns, open.queue()[open.getIntExtra(AudioPlayerActivity.EXTRA_INDEX, -1)].sourceId)

        music.row("Recently played", 0).performClick()
        assertEquals(listOf("Rain on Tin"), started(music).queue().map { it.title })
    }

    @Test
    fun moodChipAndVoiceReplaceSuggestionsAndPlayTheFirst() {
        val music = entry()
        music.type("night drive")
        music.tap("➤")
        waitFor { music.suggestions.isNotEmpty() }
        // A mood chip replaces the suggestions and starts the player on them at once. The queue
        // and the new suggestions both hold the same two tracks.
        music.tap("focus")
        val open = started(music)
        assertEquals(listOf("Paper Lanterns", "Open Water"), open.queue().map { it.title })
        assertEquals(listOf("Paper Lanterns", "Open Water"), music.suggestions.map { it.title })

        music.tap("🎙 Voice")
        val ask = shadowOf(music).nextStartedActivityForResult
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.intent.action)
        shadowOf(music).receiveResult(ask.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, arrayListOf("night drive")))
        // The first spoken result is searched, and its first track plays.
        assertEquals(listOf("Night Drive"), started(music).queue().map { it.title })
    }

    @Test
    fun failedSearchSaysSoAndARefusedTokenSignsOut() {
        val music = entry()
        StubBackend.failures["/api/music/search"] = 500
        music.type("anything")
        music.tap("➤")
        waitFor { music.loadingSpinner.visibility == View.GONE }
        // A server error is reported as no results.
        assertEquals("No tracks found. Try a different search.", ShadowToast.getTextOfLatestToast())

        StubBackend.failures["/api/music/search"] = 401
        music.tap("➤")
        // A 401 finishes the screen and opens login.
        waitFor { music.isFinishing }
        assertEquals(LoginActivity::class.java.name, started(music).component!!.className)
    }

    // ── Open in Spotify (job 46) ─────────────────────────────────────────────

    @Test
    fun spotifyTrackOpensASpotifyLinkOrTheWebPlayer() {
        val music = entry()
        music.type("open water")
        music.tap("➤")
        waitFor { music.suggestions.isNotEmpty() }
        music.row("Suggestions", 0).performClick()
        // With nothing installed to take a spotify: link, the web player's https URL is opened.
        assertEquals("https://open.spotify.com/track/0penW4ter04", started(music).data.toString())

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("spotify:track:0penW4ter04"))
        // Once the package manager can resolve the spotify: URI, the app link is opened instead of
        // the web page.
        shadowOf(music.packageManager).addResolveInfoForIntent(link, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.spotify.music"; name = "Main" }
        })
        music.row("Suggestions", 0).performClick()
        assertEquals("spotify:track:0penW4ter04", started(music).data.toString())
    }

    // ── Player (job 43) ──────────────────────────────────────────────────────

    @Test
    fun playerPlaysSeeksPagesAndRecordsHistory() {
        val player = player("mira vale")
        assertEquals(listOf("Paper Lanterns", "Rain on Tin"), player.queue.map { it.title })
        // The page loaded into the WebView names the tapped track's video id.
        assertTrue(shadowOf(player.bridge.webView).lastLoadDataWithBaseURL.data.contains("videoId:'$lanterns'"))
        player.ready(30.0)
        // The 30 s duration from the ready callback appears as 0:30.
        assertTrue(views(player.page()).any { it is TextView && it.text == "0:30" })

        val seekBar = views(player.page()).filterIsInstance<android.widget.SeekBar>().first()
        seekBar.progress = 500
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        // The assertion ties progress 500 on a 30 s track to seekTo(15), half way.
        assertEquals("seekTo(15)", player.lastJs)

        player.tapOnPage("⏭")
        assertEquals(1, player.viewPager.currentItem)
        // The next page loads its video into the same player with loadVideo rather than loading a
        // new page.
        assertEquals("loadVideo('r41nT1nR0f3')", player.lastJs)
        waitFor { stored("music_history").count { it.getString("user_id") == "user-1" } == 3 }
        // The stored history lists the track ids with a yt: prefix in this order, and the last one
        // is the track paged to.
        assertEquals(listOf("yt:r41nT1nR0f3", "yt:pLnt3rn5a01", "yt:r41nT1nR0f3"),
            stored("music_history").map { it.getJSONObject("track").getString("id") })
    }

    @Test
    fun likeSaveShareReachTheirPlacesAndAPromptRequeues() {
        val player = player("paper lanterns")
        player.laidOut()
        player.tapOnPage("♥︎")
        player.tapOnPage("Add")
        // The like and the save run apart from each other, so the test waits for both records.
        waitFor { stored("music_likes").isNotEmpty() && stored("bookmarks").last().optString("intent") == "intent-listen" }
        assertEquals("yt:$lanterns", stored("music_likes")[0].getString("track_key"))
        // Add saves the track's YouTube watch URL as a bookmark with the listen intent.
        assertEquals("https://www.youtube.com/watch?v=$lanterns", stored("bookmarks").last().getString("url"))
        assertEquals("intent-listen", stored("bookmarks").last().getString("intent"))

        player.tapOnPage("Share")
        val chooser = started(player)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Share opens a chooser around a text intent of title, dash and watch URL.
        assertEquals("Paper Lanterns — https://www.youtube.com/watch?v=$lanterns", share.getStringExtra(Intent.EXTRA_TEXT))

        player.tap("✶")
        player.type("night drive on the overpass")
        player.tap("➤")
        // A prompt adds tracks to the queue and the pager grows to match, while the playing track
        // stays at index 0.
        waitFor { player.queue.size > 1 && player.pagerAdapter.itemCount == player.queue.size }
        assertEquals("Paper Lanterns", player.queue[0].title)
        assertEquals("Night Drive", player.queue[1].title)
    }

    // ── Lyrics (job 44) ──────────────────────────────────────────────────────

    /** Searches by a line of lyrics, the player opens on the first result, and [failing] paths fail. */
    private fun lyricsSeek(vararg failing: String): AudioPlayerActivity {
        val player = player("hold the river still a little longer", by = "♪ By lyrics")
        assertEquals("Paper Lanterns", player.queue[0].title)
        // The failures are set after the player opens, so only the timing lookups after the ready
        // callback are affected.
        failing.forEach { StubBackend.failures[it] = 500 }
        player.ready(20.0)
        // Waits for the first seek the lyrics timing causes.
        waitFor { player.lastJs?.startsWith("seekTo") == true }
        return player
    }

    @Test
    fun typedLyricsSeekPastTheirLine() {
        assertEquals("seekTo(16)", lyricsSeek().lastJs)
    }

    @Test
    fun lyricsFallBackToCaptionsThenToTheBackend() {
        // With /api/search failing the line is still placed at 16 s, so the captions give the same
        // timing.
        assertEquals("seekTo(16)", lyricsSeek("/api/search").lastJs)
        // With captions failing as well, the backend's timing is used, which places the line at 11
        // s.
        assertEquals("seekTo(11)", lyricsSeek("/api/search", "/api/timedtext").lastJs)
    }

    // ── Karaoke seek (job 45) ────────────────────────────────────────────────

    @Test
    fun karaokeFindsTheHummedPartOfTheSong() {
        val player = player("paper lanterns")
        val url = "https://www.youtube.com/videoplayback?id=$lanterns"
        // The song's raw bytes are read from the playback URL.
        val song = (URL(url).openConnection() as HttpURLConnection).inputStream.readBytes()
        // The stream is encoded at 48 kHz: each 16 kHz sample three times, two bytes at a time.
        val encoded = ByteArray(song.size * 3) { song[it / 6 * 2 + it % 2] }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), MediaFormat.createAudioFormat("audio/raw", 48_000, 1), encoded)
        // The decoder of the stream's audio/L16: big-endian samples into the output buffer's order.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            val samples = input.order(ByteOrder.BIG_ENDIAN).asShortBuffer()
            while (samples.hasRemaining()) output.putShort(samples.get())
        })
        // The singer hums five seconds from 10.5 s in.
        val all = ByteBuffer.wrap(song).order(ByteOrder.BIG_ENDIAN).asShortBuffer()
        // 168,000 samples at 16 kHz start at 10.5 s, and 80,000 samples last 5 s.
        val hum = ShortArray(80_000) { all.get(168_000 + it) }
        val heard = java.util.concurrent.atomic.AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // Copies at most what is left of the hum and then returns 0. heard counts the
                // samples given out so far.
                val n = minOf(size, hum.size - heard.get())
                System.arraycopy(hum, heard.get(), a, off, n)
                heard.addAndGet(n)
                return n
            }
        })
        // Recording is only possible with this permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        player.ready(20.0)

        player.tap("🎤 Sing")
        // The first tap starts recording. The test waits until the whole hum has been read before
        // tapping again to stop.
        waitFor { heard.get() == hum.size }
        player.tap("🎤 Sing")
        // The match takes longer than other waits, so it gets a 60 s limit. The expected seek is
        // to 10 s, just before the hum starts at 10.5 s.
        waitFor(60_000) { player.lastJs?.startsWith("seekTo") == true }
        assertEquals("seekTo(10)", player.lastJs)
    }
}
