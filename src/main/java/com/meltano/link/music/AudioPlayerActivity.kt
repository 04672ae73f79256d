package com.meltano.link.music

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.meltano.link.BaseActivity
import com.meltano.link.ThemeManager
import com.meltano.link.TokenBridgeActivity
import com.meltano.link.music.model.AudioTrack
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * The full-screen player, built in code: the queue as TrackPagerAdapter pages in a ViewPager2, the
 * current YouTube track playing in YoutubePlayerBridge's WebView, a prompt bar that re-queues through
 * MusicApiClient, karaoke seek (KaraokePitchMatcher) and, when opened from a search by lyrics, a jump to
 * the typed line (LRCLIB, then the YouTube captions, then the backend).
 */
class AudioPlayerActivity : BaseActivity() {

    companion object {
        const val EXTRA_QUEUE = "music_queue"
        const val EXTRA_INDEX = "music_index"
        const val EXTRA_LYRICS = "music_lyrics"
        private const val REQ_MIC = 4102
    }

    /** One timed line of lyrics or captions, [time] in seconds. */
    data class SyncedLine(val time: Float, val text: String)

    val queue = ArrayList<AudioTrack>()
    lateinit var viewPager: ViewPager2
    lateinit var pagerAdapter: TrackPagerAdapter
    lateinit var bridge: YoutubePlayerBridge
    lateinit var musicApi: MusicApiClient
    var seekDuration = 0
    var activeSeekBar: SeekBar? = null
    var activeTimeView: TextView? = null
    private var activeHolder: TrackPagerAdapter.VH? = null
    private var isPlaying = false
    private var shuffle = false
    private var repeat = false
    private var listening = false
    /** Lyrics typed in a search by lyrics: the first track starts muted and jumps to them. */
    private var lyricsQuery: String? = null
    private lateinit var status: TextView
    private lateinit var backdrop: ImageView
    private var selected = -1
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            if (bridge.isReady && isPlaying) bridge.getCurrentTime(PlaybackPositionCallback(this@AudioPlayerActivity))
            handler.postDelayed(this, 500)
        }
    }

    private val controller = object : PlayerController {
        override fun isPlayerReady() = bridge.isReady
        override fun isShuffle() = shuffle
        override fun isRepeat() = repeat
        override fun setIsShuffle(v: Boolean) { shuffle = v }
        override fun setIsRepeat(v: Boolean) { repeat = v }
        override fun getSeekDuration() = seekDuration
        override fun togglePlayPause() {
            val track = queue.getOrNull(viewPager.currentItem) ?: return
            if (track.provider == "spotify") SpotifyAudioProvider.open(this@AudioPlayerActivity, track)
            else bridge.togglePlayPause(isPlaying)
        }
        override fun swipeToNext() {
            val next = if (shuffle && queue.size > 1) (queue.indices - viewPager.currentItem).random() else viewPager.currentItem + 1
            if (next < queue.size) viewPager.currentItem = next
        }
        override fun swipeToPrev() {
            if (viewPager.currentItem > 0) viewPager.currentItem = viewPager.currentItem - 1
        }
        override fun seekTo(sec: Int) = bridge.seekTo(sec)
        override fun onLike() = musicApi.like()
        override fun onShare() = musicApi.share()
        override fun onSave() = musicApi.save()
    }

    private val playerListener = object : YoutubePlayerBridge.Listener {
        override fun onPlayerReady(durationSec: Int) {
            if (durationSec > 0) seekDuration = durationSec
            activeHolder?.tvTotal?.text = fmtTime(seekDuration)
            val track = queue.getOrNull(viewPager.currentItem) ?: return
            lyricsQuery?.let { lyricsQuery = null; seekToLyrics(it, track) }
        }
        override fun onPlayerStateChanged(isPlaying: Boolean, ended: Boolean) {
            this@AudioPlayerActivity.isPlaying = isPlaying
            activeHolder?.btnPlay?.text = if (isPlaying) "⏸︎" else "▶︎"
            if (ended) { if (repeat) bridge.repeatCurrent() else controller.swipeToNext() }
        }
        override fun onPlayerError(code: Int) {
            debugMsg("Can't play this track (error $code)")
            controller.swipeToNext()
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        queue.addAll(intent.getParcelableArrayListExtra<AudioTrack>(EXTRA_QUEUE) ?: arrayListOf())
        if (queue.isEmpty()) { finish(); return }
        lyricsQuery = intent.getStringExtra(EXTRA_LYRICS)?.takeIf { it.isNotBlank() }
        val token = getSharedPreferences(TokenBridgeActivity.PREFS_NAME, MODE_PRIVATE).getString(TokenBridgeActivity.KEY_TOKEN, null) ?: ""
        val ink = ThemeManager.colorText(this)
        val muted = ThemeManager.colorSub(this)
        val accent = ThemeManager.getAccentColor(this)
        val border = ThemeManager.colorBorder(this)

        bridge = YoutubePlayerBridge(this, { runOnUiThread(it) }, playerListener)
        musicApi = MusicApiClient(this, token, { queue.getOrNull(viewPager.currentItem) }, { viewPager.currentItem }, queue,
            { runOnUiThread(it) }) { steered ->
            queue.clear(); queue.addAll(steered)
            pagerAdapter.notifyDataSetChanged()
        }
        pagerAdapter = TrackPagerAdapter(queue, this, ink, muted, border, accent, ThemeManager.accentSoft(this), ActivityDpFunction(this), controller)

        backdrop = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.35f }
        status = TextView(this).apply { textSize = 11f; setTextColor(muted); layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) }
        val btnSing = TextView(this).apply {
            text = "🎤 Sing"; textSize = 13f; setTextColor(ink); setPadding(dp(12), dp(8), dp(12), dp(8))
            setOnClickListener { toggleKaraoke() }
        }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(8), dp(8), 0)
            addView(status); addView(btnSing)
        }
        viewPager = ViewPager2(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
            adapter = pagerAdapter
            // While a page slides in, its peek box (thumbnail and title) shows over its faded card.
            setPageTransformer { page, position ->
                val card = page.tag as? CardViews ?: return@setPageTransformer
                val sliding = abs(position) in 0.02f..0.98f
                card.peekOverlay.visibility = if (sliding) View.VISIBLE else View.GONE
                card.fullPlayer.alpha = 1f - abs(position).coerceAtMost(1f) * 0.6f
            }
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) = onTrackSelected(position)
            })
        }

        // The prompt bar: ✶ opens it, send re-queues from the prompt and folds it away.
        val promptInput = EditText(this).apply { hint = "Steer the queue: more like this, but slower…"; maxLines = 1; layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) }
        val promptSend = TextView(this).apply {
            text = "➤"; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt()); layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
        }
        promptInput.addTextChangedListener(PromptBarTextWatcher(promptSend, accent, border))
        promptInput.setText("")
        val promptContent = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            addView(promptInput); addView(promptSend)
        }
        promptSend.setOnClickListener {
            val text = promptInput.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            musicApi.submitPrompt(text, SubmitPromptCallback)
            promptInput.setText("")
            promptContent.animate().alpha(0f).setDuration(200).setListener(CollapsePromptBarListener(promptContent))
        }
        val promptToggle = TextView(this).apply {
            text = "✶"; textSize = 20f; setTextColor(accent); setPadding(dp(12), dp(8), dp(12), dp(8))
            setOnClickListener { promptContent.animate().setListener(null).cancel(); promptContent.alpha = 1f; promptContent.visibility = View.VISIBLE }
        }
        val promptBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, dp(16), dp(12))
            addView(promptToggle); addView(promptContent)
        }

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header); addView(viewPager); addView(promptBar)
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(ThemeManager.bgPage(this@AudioPlayerActivity))
            addView(backdrop, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(bridge.webView, FrameLayout.LayoutParams(1, 1))
            addView(column, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        })
        val start = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, queue.size - 1)
        viewPager.setCurrentItem(start, false)
        onTrackSelected(start)
    }

    private fun onTrackSelected(position: Int) {
        val track = queue.getOrNull(position) ?: return
        if (position == selected) return
        selected = position
        seekDuration = track.durationSec
        bridge.play(track, muteOnStart = lyricsQuery != null)
        musicApi.recordHistory(track)
        loadThumb(track.thumbnailUrl, backdrop) { backdrop.setImageBitmap(blurBitmap(it)) }
        viewPager.post { bindActivePage(position) }
    }

    /** Points the seek bar, clock and play button updates at the page now showing. */
    private fun bindActivePage(position: Int) {
        val vh = (viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position) as? TrackPagerAdapter.VH ?: return
        activeHolder = vh
        activeSeekBar = vh.seekBar.apply { progress = 0 }
        activeTimeView = vh.tvTime.apply { text = fmtTime(0) }
        vh.tvTotal.text = fmtTime(seekDuration)
        vh.btnPlay.text = if (isPlaying) "⏸︎" else "▶︎"
    }

    override fun onResume() {
        super.onResume()
        handler.post(ticker)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(ticker)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        if (listening) KaraokePitchMatcher.stopCapture()
        if (::bridge.isInitialized) bridge.destroy()
        super.onDestroy()
    }

    fun debugMsg(msg: String) {
        Log.d("AudioPlayer", msg)
        status.text = msg
    }

    /** Parses LRC text ("[mm:ss.xx] words", one or more time tags a line) into lines in time order. */
    fun parseLrc(lrc: String): List<SyncedLine> {
        val tag = Regex("\\[(\\d+):(\\d+(?:\\.\\d+)?)]")
        return lrc.lines().flatMap { line ->
            val text = line.replace(tag, "").trim()
            if (text.isEmpty()) emptyList()
            else tag.findAll(line).map { SyncedLine(it.groupValues[1].toInt() * 60 + it.groupValues[2].toFloat(), text) }.toList()
        }.sortedBy { it.time }
    }

    /** The time of the line sharing the most words with [query], if it shares at least half of them. */
    fun findMatchSec(query: String, lines: List<SyncedLine>): Float? {
        fun words(s: String) = MatchTextCleaner(s).split(Regex("\\s+")).filter { it.isNotEmpty() }
        val wanted = words(query).toSet()
        if (wanted.isEmpty()) return null
        val best = lines.maxByOrNull { line -> words(line.text).toSet().count { it in wanted } } ?: return null
        return best.time.takeIf { words(best.text).toSet().count { it in wanted } * 2 >= wanted.size }
    }

    /** Starts the track muted so far and raises its volume to full over about a second and a half. */
    fun fadeVolumeIn() {
        for (step in 0..10) handler.postDelayed({
            if (step == 0) bridge.resumePlay()
            bridge.setVolume(step * 10)
        }, 50L + step * 150L)
    }

    /** Jumps to typed lyrics: LRCLIB's synced lyrics, else the video's captions, else the backend's guess. */
    private fun seekToLyrics(query: String, track: AudioTrack) {
        debugMsg("Karaoke: looking up lyrics…")
        thread(block = LrclibLyricsRequest(track.title, track.artistName) { lrc ->
            if (lrc != null) LyricsMatchCallback(this, query)(lrc)
            else YouTubeSubtitlesRequest(track.sourceId) { lines ->
                val sec = lines?.let { findMatchSec(query, it) }
                if (sec != null) runOnUiThread {
                    debugMsg("Karaoke: found spot in captions at ${(sec + 5).toInt()}s")
                    bridge.seekTo((sec + 5).toInt()); fadeVolumeIn()
                }
                else musicApi.getLyricsTimestamp(query, track) { start ->
                    runOnUiThread { start?.let { bridge.seekTo(it) }; fadeVolumeIn() }
                }
            }()
        })
    }

    /** First tap listens to the singer; the second finds that part of the song and jumps there. */
    private fun toggleKaraoke() {
        val track = queue.getOrNull(viewPager.currentItem) ?: return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
            return
        }
        if (!listening) {
            listening = true
            bridge.setVolume(0)
            KaraokePitchMatcher.startCapture()
            debugMsg("Karaoke: sing a few seconds, then tap again")
            return
        }
        listening = false
        val pcm = KaraokePitchMatcher.stopCapture()
        KaraokePitchMatcher.findPosition(pcm, track.sourceId, seekDuration, { runOnUiThread { debugMsg(it) } }) { sec ->
            runOnUiThread { sec?.let { bridge.seekTo(it) }; fadeVolumeIn() }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_MIC && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) toggleKaraoke()
    }
}
