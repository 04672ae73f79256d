/*
 * Hosts a YouTube IFrame player in a WebView and controls it by calling small JavaScript functions
 * defined in generated HTML. Player events come back through a JavaScript interface object. The
 * first play call loads the page with the video id built in. After the page reports ready, later
 * play calls switch videos in place with loadVideo instead of reloading the page. Events from the
 * page go through postToMain before they reach the Listener.
 */
package com.meltano.link.music

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.meltano.link.music.model.AudioTrack

/**
 * Bridges the YouTube IFrame API into a WebView.
 * track.sourceId = YouTube videoId.
 */
class YoutubePlayerBridge(
    context: Context,
    private val postToMain: (Runnable) -> Unit,
    private val listener: Listener
) {

    /**
     * Receives player events after postToMain has handed them on. durationSec is the player's
     * duration cut down to whole seconds.
     */
    interface Listener {
        fun onPlayerReady(durationSec: Int)
        fun onPlayerStateChanged(isPlaying: Boolean, ended: Boolean)
        fun onPlayerError(code: Int)
    }

    /**
     * JavaScript must be enabled because both the IFrame API and the bridge depend on it. The name
     * "AvanAudio" must match the object that the page script calls.
     */
    val webView: WebView = WebView(context).apply {
        settings.apply {
            javaScriptEnabled           = true
            domStorageEnabled           = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode            = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
        setBackgroundColor(0xFF000000.toInt())
        addJavascriptInterface(Bridge(), "AvanAudio")
        webViewClient = WebViewClient()
    }

    /**
     * The bridge sets this when the page reports ready, and play clears it when switching videos.
     * togglePlayPause therefore does nothing until the new video reaches the playing state.
     */
    var isReady = false
        private set

    /**
     * Tracks from other providers are ignored. When the page is ready, loadVideo sets the page's
     * loading flag, so the next playing state fires onPlayerReady again with the new video's
     * duration. Otherwise the whole page is loaded.
     */
    fun play(track: AudioTrack, muteOnStart: Boolean = false) {
        if (track.provider != "youtube") return
        if (isReady) {
            webView.evaluateJavascript("loadVideo('${track.sourceId}')", null)
            if (muteOnStart) webView.evaluateJavascript("setVolume(0)", null)
            isReady = false
        } else {
            webView.loadDataWithBaseURL(
                "https://player.example",
                buildHtml(track.sourceId, muteOnStart),
                "text/html", "utf-8", null
            )
        }
    }

    fun pause()        { webView.evaluateJavascript("pauseVideo()", null) }
    fun resumePlay()   { webView.evaluateJavascript("playVideo()",  null) }
    fun setVolume(level: Int) { webView.evaluateJavascript("setVolume($level)", null) }

    fun togglePlayPause(isCurrentlyPlaying: Boolean) {
        if (!isReady) return
        if (isCurrentlyPlaying) pause() else resumePlay()
    }

    fun seekTo(sec: Int) { webView.evaluateJavascript("seekTo($sec)", null) }

    fun repeatCurrent() {
        webView.evaluateJavascript("playVideo()", null)
    }

    /**
     * evaluateJavascript returns a JSON-encoded string, so quotes are stripped before parsing. For
     * example, "12.5" becomes 12.5. A null or unparseable result means the callback is never
     * called.
     */
    fun getCurrentTime(callback: (Double) -> Unit) {
        webView.evaluateJavascript("getCurrentTime()") { result ->
            result?.replace("\"", "")?.toDoubleOrNull()?.let { callback(it) }
        }
    }

    /**
     * Stops any page load before destroying the WebView. The WebView must not be used after this
     * call.
     */
    fun destroy() {
        webView.stopLoading()
        webView.destroy()
    }

    /**
     * The base URL and the origin playerVar use the same host. With muteOnStart set, onReady does
     * not start playback and leaves it to a later resumePlay.
     */
    private fun buildHtml(videoId: String, muteOnStart: Boolean = false): String = """
        <!DOCTYPE html><html>
        <head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
        <style>*{margin:0;padding:0}body{background:#000;width:100%;height:100vh;overflow:hidden}#player{width:100%;height:100%}</style>
        </head><body>
        <div id="player"></div>
        <script src="https://www.youtube.com/iframe_api"></script>
        <script>
          var ytPlayer,loading=false;
          function onYouTubeIframeAPIReady(){
            ytPlayer=new YT.Player('player',{
              videoId:'$videoId',
              playerVars:{autoplay:0,playsinline:1,controls:0,rel:0,modestbranding:1,origin:'https://player.example'},
              events:{
                onReady:function(e){${if (muteOnStart) "/*karaoke mode — playVideo started after pitch match*/" else "e.target.playVideo();"}AvanAudio.onPlayerReady(e.target.getDuration());},
                onStateChange:function(e){if(loading&&e.data==1){loading=false;AvanAudio.onPlayerReady(e.target.getDuration());}AvanAudio.onStateChange(e.data);},
                onError:function(e){AvanAudio.onError(e.data);}
              }
            });
          }
          function getCurrentTime(){return ytPlayer?ytPlayer.getCurrentTime():0;}
          function seekTo(s){if(ytPlayer)ytPlayer.seekTo(s,true);}
          function playVideo(){if(ytPlayer)ytPlayer.playVideo();}
          function pauseVideo(){if(ytPlayer)ytPlayer.pauseVideo();}
          function loadVideo(id){if(ytPlayer&&ytPlayer.loadVideoById){loading=true;ytPlayer.loadVideoById(id);}}
          function setVolume(level){if(ytPlayer)ytPlayer.setVolume(level);}
        </script></body></html>
    """.trimIndent()

    /**
     * The page calls these methods on a WebView thread, not the main thread, which is why each
     * callback goes through postToMain.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun onPlayerReady(duration: Double) {
            isReady = true
            postToMain(Runnable { listener.onPlayerReady(duration.toInt()) })
        }

        @JavascriptInterface
        fun onStateChange(state: Int) {
            // Maps YouTube player states. 1 (playing) and 3 (buffering) count as playing, and 0
            // means ended. Any other state, such as 2 (paused), reports (false, false).
            val playing = state == 1 || state == 3
            val ended   = state == 0
            postToMain(Runnable { listener.onPlayerStateChanged(playing, ended) })
        }

        @JavascriptInterface
        fun onError(code: Int) {
            postToMain(Runnable { listener.onPlayerError(code) })
        }
    }
}
