/*
 * Shows one bookmarked item in a WebView, as a restyled web page, a saved offline HTML copy, or a
 * PDF drawn by a bundled asset page, and keeps reading position, highlights and saved words in
 * step with a backend. Scripts injected after each page load report scrolling, text selection,
 * same-document navigation and highlight taps back through the ReaderBridge JavaScript interface,
 * whose calls arrive off the UI thread and mostly hop back with runOnUiThread. Highlights fetched
 * from the server live in annotations and are injected into the DOM, or handed to the PDF viewer,
 * once both the list and the page are ready. Progress is kept in reader_prefs under per-bookmark
 * keys, written on each scroll report, PDF page change and onPause, and posted to the server only
 * when the activity was opened with open_mode "progress". Each network call runs on its own thread
 * and returns to the UI thread for dialogs and toasts; backend calls carry the bearer token from
 * avanlink_prefs.
 */
package com.meltano.link

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements TextToSpeech.OnInitListener so the engine created in onCreate reports readiness to
 * onInit; speech can only start after that callback has set isTtsReady.
 */
class ReaderActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    /**
     * Intent extra keys read in onCreate; a caller must pass bookmark_id and url or the activity
     * finishes at once. PREFS_READER names the preferences file that holds per-bookmark progress.
     */
    companion object {
        const val EXTRA_BOOKMARK_ID       = "bookmark_id"
        const val EXTRA_URL               = "url"
        const val EXTRA_TITLE             = "title"
        const val EXTRA_FORCE_URL         = "force_url"
        const val EXTRA_SAVE_OFFLINE      = "save_offline"
        const val EXTRA_TARGET_ANNOTATION = "target_annotation_id"
        const val EXTRA_PDF_PAGE          = "pdf_page"
        const val EXTRA_OPEN_MODE         = "open_mode"
        const val EXTRA_SCROLL_PCT        = "scroll_pct"
        const val EXTRA_SOURCE_PLATFORM   = "source_platform"
        private const val PREFS_READER    = "reader_prefs"
        const val API_BASE = "https://www.reading-app.example"
    }

    private lateinit var webView: WebView
    private lateinit var readerPrefs: SharedPreferences
    private lateinit var toolbar: FrameLayout

    /**
     * Read from the intent before anything else and used in every progress key, the offline file
     * name and each backend path.
     */
    internal var bookmarkId = ""
    /**
     * The intent URL with any #page=N fragment removed; PDF page URLs are rebuilt from it as
     * startUrl#page=N.
     */
    private var startUrl   = ""
    private var isPdfMode  = false
    private var isChapterPreview = false
    private var isSavingOffline  = false
    /**
     * savedScrollPercent is a one-shot restore target consumed by the next onPageFinished, while
     * currentScrollPercent is the latest position reported by the page or measured in onPause, and
     * is the value that gets saved.
     */
    private var savedScrollPercent = 0
    private var currentScrollPercent = 0
    private var isOffline  = false
    /**
     * Set once an HTML page has finished loading, so a later fetchAnnotations knows it can inject
     * highlights itself.
     */
    private var isPageLoaded = false
    /**
     * pdfProgressRestored lets onPageRendered seek to intentScrollPct on the first render only.
     */
    private var pdfProgressRestored = false
    private var intentScrollPct = 0
    private var targetAnnotationId = ""
    private var openMode = ""
    private var tts: TextToSpeech? = null
    private var isTtsReady = false
    private var isTtsSpeaking = false
    private var ttsBtn: TextView? = null

    /**
     * Touched only on the UI thread; annotationsFetched tells onPageFinished whether the list is
     * ready to inject.
     */
    private val annotations = mutableListOf<JSONObject>()
    private var annotationsFetched = false

    /**
     * Pages and PDF page URLs read so far, restored from prefs and written back as a JSON array by
     * saveLocalProgress.
     */
    private var visitedUrls: MutableList<String> = mutableListOf()
    internal var currentUrl = ""
    private val toolbarHandler = Handler(Looper.getMainLooper())
    private val hideToolbarRunnable = Runnable {  }

    private var pdfCurrentPage = 1
    private var pdfTotalPages  = 0

    private var pendingTtsCallback: ((String) -> Unit)? = null
    /**
     * One slot per request type: in PDF mode extractPageText and extractPageTextWithImage park
     * their callback here, and the matching ReaderBridge method invokes and clears it; a second
     * request before the answer arrives replaces the first.
     */
    private var pendingTtsCallbackWithMeta: ((String, Int, String) -> Unit)? = null
    private var pendingAskCallback: ((String, Int, String, String) -> Unit)? = null
    /**
     * Non-null only while an enrich request waits for the viewer's text sample; onPdfTextSample
     * ignores answers while it is null.
     */
    internal var pendingEnrichBtn: View? = null

    // URL polling — detects SPA navigation that doesn't fire shouldOverrideUrlLoading
    private val urlPollHandler = Handler(Looper.getMainLooper())
    /**
     * Every second copies the WebView's live URL into currentUrl when it differs, and re-posts
     * itself in every case; PDF mode is skipped because the WebView there stays on the bundled
     * asset page. It is removed in onPause and onDestroy.
     */
    private val urlPollRunnable = object : Runnable {
        override fun run() {
            if (!isPdfMode) {
                val liveUrl = webView.url
                if (!liveUrl.isNullOrBlank() && liveUrl != currentUrl) {
                    currentUrl = liveUrl
                }
            }
            urlPollHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bookmark id or URL ends the activity before any view, preference or speech
        // engine is set up.
        bookmarkId = intent.getStringExtra(EXTRA_BOOKMARK_ID) ?: run { finish(); return }
        startUrl   = intent.getStringExtra(EXTRA_URL)         ?: run { finish(); return }
        // Example: …/pdfs/a.pdf#page=3 becomes …/pdfs/a.pdf, so the starting page comes from
        // EXTRA_PDF_PAGE or prefs rather than from the URL.
        startUrl   = startUrl.replace(Regex("#page=\\d+"), "")
        val title  = intent.getStringExtra(EXTRA_TITLE) ?: ""
        // A forced-URL open is treated as a chapter preview: it ignores saved progress, never uses
        // the offline copy and skips backend progress.
        isChapterPreview        = intent.getBooleanExtra(EXTRA_FORCE_URL, false)
        isSavingOffline         = intent.getBooleanExtra(EXTRA_SAVE_OFFLINE, false)
        targetAnnotationId      = intent.getStringExtra(EXTRA_TARGET_ANNOTATION) ?: ""
        openMode                = intent.getStringExtra(EXTRA_OPEN_MODE) ?: ""
        intentScrollPct         = intent.getIntExtra(EXTRA_SCROLL_PCT, 0)
        val sourcePlatform      = intent.getStringExtra(EXTRA_SOURCE_PLATFORM) ?: ""
        // PDF mode is chosen by the source platform or by a /pdfs/ path segment in the URL.
        isPdfMode               = sourcePlatform == "pdf" || startUrl.contains("/pdfs/")

        readerPrefs = getSharedPreferences(PREFS_READER, MODE_PRIVATE)
        tts = TextToSpeech(this, this)

        if (isPdfMode) {
            val intentPage = intent.getIntExtra(EXTRA_PDF_PAGE, -1)
            // A positive page from the intent wins; otherwise the last page saved under
            // pdf_<id>_page, defaulting to 1. Example: pdf_page of -1 with nothing stored opens
            // page 1.
            pdfCurrentPage = if (intentPage > 0) intentPage
                else readerPrefs.getInt("pdf_${bookmarkId}_page", 1)
        }

        // The offline copy is used only when it exists and the activity was started neither to
        // save a new copy nor to preview a chapter.
        isOffline = offlineFile().exists() && !isSavingOffline && !isChapterPreview

        val local        = loadLocalProgress()
        // Local progress picks the first URL: a stored bm_<id>_url for a later chapter resumes
        // there, while a blank stored URL or a preview falls back to startUrl.
        val resumeUrl    = if (isChapterPreview || local.first.isBlank()) startUrl else local.first
        currentUrl       = resumeUrl
        savedScrollPercent = if (isChapterPreview) 0 else local.second
        visitedUrls      = local.third.toMutableList()

        // Same background color as the injected reader stylesheet, so the area around the page
        // matches it.
        val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#FAFAF8")) }
        toolbar  = buildToolbar(title)
        root.addView(toolbar)
        // The WebView fills the screen below the 56 dp toolbar, which sits on top of it in the
        // same FrameLayout.
        webView  = WebView(this).apply {
            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            lp.topMargin = dp(56)
            layoutParams = lp
        }
        // Runs before any load so the bridge, settings and client are in place when the first page
        // finishes.
        setupWebView()
        root.addView(webView)
        setContentView(root)

        // PDF mode takes precedence over the offline copy; the offline HTML is loaded with
        // startUrl as its base URL so relative links inside it resolve against the original
        // address.
        when {
            isPdfMode -> webView.loadUrl("file:///android_asset/reader_pdf.html")
            isOffline -> webView.loadDataWithBaseURL(startUrl, offlineFile().readText(), "text/html", "UTF-8", null)
            else      -> webView.loadUrl(currentUrl)
        }

        urlPollHandler.postDelayed(urlPollRunnable, 1000)
        // Backend progress is consulted only for normal web pages, while annotations are fetched
        // in every mode.
        if (!isChapterPreview && !isPdfMode) fetchProgressFromBackend()
        fetchAnnotations()
    }

    /**
     * Only a SUCCESS status marks the engine ready; otherwise isTtsReady stays false and toggleTts
     * keeps showing its not-ready toast. The utterance callbacks arrive off the UI thread, hence
     * runOnUiThread before touching the button.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.ENGLISH
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    runOnUiThread { isTtsSpeaking = false; ttsBtn?.text = "▶" }
                }
                @Deprecated("Deprecated") override fun onError(utteranceId: String?) {
                    runOnUiThread { isTtsSpeaking = false; ttsBtn?.text = "▶" }
                }
            })
            isTtsReady = true
        }
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            if (isPdfMode) allowUniversalAccessFromFileURLs = true
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // The name AvanReader must match the calls in every injected script and in the PDF asset
        // page.
        webView.addJavascriptInterface(ReaderBridge(), "AvanReader")

        // A single tap anywhere shows the toolbar; the listener returns false, so the WebView
        // still handles scrolling, selection and links.
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean { showToolbar(); return false }
        })
        webView.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            v.onTouchEvent(event)
            false
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // The PDF reader page never navigates away
                if (isPdfMode) return true
                val url = request.url.toString()
                // Recording the target here and zeroing savedScrollPercent makes the next
                // onPageFinished open the new page at the top rather than at the restored
                // position.
                currentUrl = url
                savedScrollPercent = 0
                return false // let WebView continue navigation
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // In PDF mode the asset page is started with init(url, page, token, scroll percent
                // from prefs); single quotes in the URL are backslash-escaped to keep it inside
                // the JS string literal, and the method returns before the HTML-only injections.
                if (isPdfMode) {
                    val token = getToken() ?: ""
                    val pct   = readerPrefs.getInt("bm_${bookmarkId}_pct", 0)
                    val pdfUrl = startUrl.replace("'", "\\'")
                    val js = "init('$pdfUrl', $pdfCurrentPage, '$token', $pct);"
                    webView.evaluateJavascript(js, null)
                    injectAnnotationsForPdfPage(pdfCurrentPage) // hand already fetched annotations to the viewer
                    injectTextSelectionDetector()
                    return
                }

                // Normalise scheme before comparing so http/https variants count as one page
                val normUrl = url.replace(Regex("^http://"), "https://")
                val alreadyTracked = visitedUrls.any { it.replace(Regex("^http://"), "https://") == normUrl }
                if (!alreadyTracked) visitedUrls.add(url)
                currentUrl = url

                // Inject reader DOM
                val pct = savedScrollPercent
                // The restore percent is read once and cleared, so later loads in the same
                // activity do not jump back to it.
                savedScrollPercent = 0

                // When saving offline, the loaded DOM is written to disk and the activity finishes
                // without any reader styling.
                if (isSavingOffline) {
                    savePageOffline()
                    return
                }

                // If annotations already arrived they are injected right here; otherwise
                // fetchAnnotations injects them on arrival because isPageLoaded is now true, so
                // either arrival order ends with the highlights in the page.
                isPageLoaded = true
                injectReaderEnhancements(pct)
                injectUrlChangeDetector()
                injectTextSelectionDetector()
                if (annotationsFetched) injectAllAnnotations()
            }
        }
    }

    // ── URL change detector — catches SPA/JS navigation ──────────────────

    private fun injectUrlChangeDetector() {
        // Wraps history.pushState and listens for popstate so same-document navigations report
        // location.href to onUrlChange; the window flag stops a second injection into the same
        // document from wrapping pushState twice. Changes made through replaceState are left to
        // the one-second URL poll.
        webView.evaluateJavascript("""(function(){
    if(window._avanUrlDetached) return;
    window._avanUrlDetached=true;
    var orig=history.pushState;
    history.pushState=function(){
        orig.apply(this,arguments);
        AvanReader.onUrlChange(location.href);
    };
    window.addEventListener('popstate',function(){ AvanReader.onUrlChange(location.href); });
})();""", null)
    }

    // ── Text selection detector ───────────────────────────────────────────

    private fun injectTextSelectionDetector() {
        // Waits until the selection has been still for 700 ms, then reports trimmed text of 1 to
        // 2000 characters with up to 40 characters of context on each side, newlines turned into
        // spaces. Example: selecting "river" in "walked to the river bank" sends prefix "walked to
        // the " and suffix " bank". The window flag keeps repeated injections from adding a second
        // listener.
        webView.evaluateJavascript("""(function(){
    if(window._avanSelectionAttached) return;
    window._avanSelectionAttached=true;
    var timer;
    document.addEventListener('selectionchange',function(){
        clearTimeout(timer);
        timer=setTimeout(function(){
            var sel=window.getSelection();
            if(!sel||sel.isCollapsed||!sel.rangeCount) return;
            var text=sel.toString().trim();
            if(text.length<1||text.length>2000) return;
            var range=sel.getRangeAt(0);
            var preRange=range.cloneRange();
            preRange.selectNodeContents(document.body);
            preRange.setEnd(range.startContainer,range.startOffset);
            var before=preRange.toString();
            var prefix=before.slice(-40).replace(/\n/g,' ');
            var postRange=range.cloneRange();
            postRange.selectNodeContents(document.body);
            postRange.setStart(range.endContainer,range.endOffset);
            var suffix=postRange.toString().slice(0,40).replace(/\n/g,' ');
            AvanReader.onTextSelected(text,prefix,suffix,text.length);
        },700);
    });
})();""", null)
    }

    // ── Reader DOM ────────────────────────────────────────────────────────

    private fun injectReaderEnhancements(scrollPercent: Int) {
        // Adds the reading stylesheet once per document, found by its id, and one passive scroll
        // listener that reports whole percentages only when they move by 2 or more: after 10 is
        // sent, 11 is dropped and 12 is sent. A positive scrollPercent is applied after 400 ms so
        // layout can settle; with scrollHeight 5000 and innerHeight 800, 50 scrolls to 2100.
        webView.evaluateJavascript("""
            (function(){
                if(!document.getElementById('avan-reader-style')){
                    var s=document.createElement('style');
                    s.id='avan-reader-style';
                    s.textContent='body{max-width:720px!important;margin:0 auto!important;padding:16px 20px!important;font-family:Georgia,serif!important;font-size:18px!important;line-height:1.8!important;color:#1C1917!important;background:#FAFAF8!important;}nav,header,footer,[role=banner],[role=navigation],.nav,.navbar,.header,.footer,.sidebar,.advertisement,.ads,#nav,#header,#footer{display:none!important;}img{max-width:100%!important;height:auto!important;}a{color:#6366f1!important;}h1,h2,h3{line-height:1.3!important;}mark.avan-highlight{border-radius:2px;padding:0 1px;cursor:pointer;}';
                    document.head.appendChild(s);
                }
                if(!window._avanScrollAttached){
                    window._avanScrollAttached=true;
                    var last=-1;
                    window.addEventListener('scroll',function(){
                        var top=window.pageYOffset||document.documentElement.scrollTop;
                        var h=document.documentElement.scrollHeight-document.documentElement.clientHeight;
                        var pct=h>0?Math.round(top/h*100):0;
                        if(Math.abs(pct-last)>=2){last=pct;AvanReader.onScroll(pct);}
                    },{passive:true});
                }
                ${if (scrollPercent > 0) "setTimeout(function(){var h=document.documentElement.scrollHeight-window.innerHeight;window.scrollTo(0,Math.round(h*$scrollPercent/100));},400);" else ""}
            })();
        """.trimIndent(), null)
    }

    // ── Annotations — inject all saved highlights into page ──────────────

    // Normalize URL for comparison: strip trailing slash, protocol differences, query/hash
    private fun normalizeUrl(url: String): String = url
        .replace(Regex("^http://"), "https://")
        .trimEnd('/')
        .substringBefore("?")
        .substringBefore("#")

    private fun showDebugToast(message: String) {
        val tv = TextView(this).apply {
            text = message
            setTextColor(Color.WHITE)
            textSize = 11f
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setBackgroundColor(Color.parseColor("#CC1C1917"))
            setOnClickListener {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                cm.setPrimaryClip(android.content.ClipData.newPlainText("debug", message))
                android.widget.Toast.makeText(this@ReaderActivity, "Copied", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.BOTTOM; setMargins(dp(16), 0, dp(16), dp(80)) }
        val root = window.decorView as FrameLayout
        root.addView(tv, lp)
        Handler(Looper.getMainLooper()).postDelayed({ root.removeView(tv) }, 15000)
    }

    private fun injectAllAnnotations() {
        val normCurrent = normalizeUrl(currentUrl)
        val debugLog = StringBuilder("[INJECT] cur=$normCurrent ann=${annotations.size}")

        val matchingAnnotations = annotations.filter { ann ->
            val annUrl = ann.optString("page_url", "")
            val normAnnUrl = normalizeUrl(annUrl)
            val matches = annUrl.isBlank() || normAnnUrl == normCurrent
            debugLog.append("\npg=$normAnnUrl match=$matches")
            matches
        }

        // With no matches no script runs at all, so the scroll to targetAnnotationId is skipped
        // too.
        if (matchingAnnotations.isEmpty()) return

        val js = buildString {
            append("(function(){")
            // For each annotation, up to 120 characters of selected_text are escaped for a
            // single-quoted JS literal: backslashes first, so the escapes added for quotes are not
            // doubled, then line breaks are flattened. Blank text is skipped.
            matchingAnnotations.forEach { ann ->
                val selectedText = ann.optString("selected_text", "")
                    .take(120)
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", " ")
                    .replace("\r", "")
                if (selectedText.isBlank()) return@forEach
                val color = ann.optString("color", "#fef08a")
                val annId = ann.optString("id", "")
                val hasNote = ann.optString("note", "").isNotBlank()
                // The script walks text nodes in document order and wraps the first occurrence
                // that lies inside a single text node in a mark carrying the annotation id,
                // underlined when the annotation has a note; tapping it calls onAnnotationClick.
                // Errors from surroundContents are swallowed.
                append("""
                (function(){
                    try{
                        var search='$selectedText';
                        var walker=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false);
                        var node;
                        while(node=walker.nextNode()){
                            var idx=node.nodeValue.indexOf(search);
                            if(idx<0) continue;
                            var range=document.createRange();
                            range.setStart(node,idx);
                            range.setEnd(node,Math.min(idx+search.length,node.nodeValue.length));
                            var mark=document.createElement('mark');
                            mark.className='avan-highlight';
                            mark.style.background='$color';
                            mark.style.cssText+=';${if (hasNote) "border-bottom:2px solid #6366f1;" else ""}';
                            mark.dataset.annId='$annId';
                            mark.addEventListener('click',function(e){e.stopPropagation();AvanReader.onAnnotationClick(this.dataset.annId);});
                            try{range.surroundContents(mark);}catch(ex){}
                            break;
                        }
                    }catch(e){}
                })();
            """.trimIndent())
            }
            // When opened for a specific annotation, its mark is scrolled to the centre 600 ms
            // later, after the highlight scripts above have run.
            if (targetAnnotationId.isNotBlank()) {
                append("""
                setTimeout(function(){
                    var el=document.querySelector('[data-ann-id="$targetAnnotationId"]');
                    if(el) el.scrollIntoView({behavior:'smooth',block:'center'});
                },600);
            """.trimIndent())
            }
            append("})();")
        }
        webView.evaluateJavascript(js, null)
    }

    // ── PDF mode: hand all annotations to the viewer's setAnnotations() ──

    private fun injectAnnotationsForPdfPage(page: Int) {
        // Runs on the UI thread because onPageChange calls it from the bridge thread.
        // JSONObject.quote turns the array text into one JS string literal, so setAnnotations
        // receives JSON text; the typeof guard avoids an error before the viewer defines it. The
        // target scroll is chained in the completion callback so it runs after setAnnotations.
        runOnUiThread {
            if (annotations.isEmpty()) return@runOnUiThread
            val arr = org.json.JSONArray()
            annotations.forEach { arr.put(it) }
            val safeJson = JSONObject.quote(arr.toString())
            webView.evaluateJavascript(
                "if(typeof setAnnotations==='function')setAnnotations($safeJson);"
            ) {
                if (targetAnnotationId.isNotBlank()) {
                    webView.evaluateJavascript("""
                        setTimeout(function(){
                            var el=document.querySelector('[data-ann-id="$targetAnnotationId"]');
                            if(el) el.scrollIntoView({behavior:'smooth',block:'center'});
                        },500);
                    """.trimIndent(), null)
                }
            }
        }
    }

    // ── Offline cache ─────────────────────────────────────────────────────

    private fun savePageOffline() {
        // evaluateJavascript returns its result JSON-encoded, so wrapping it in brackets and
        // parsing it as a JSONArray decodes the HTML string. Success and failure both finish the
        // activity, since this path is taken only to save a copy.
        webView.evaluateJavascript("document.documentElement.outerHTML") { result ->
            try {
                val html = org.json.JSONArray("[$result]").getString(0)
                val file = offlineFile()
                // Creates the offline directory on the first save.
                file.parentFile?.mkdirs()
                file.writeText(html)
                runOnUiThread {
                    android.widget.Toast.makeText(this, "Page saved for offline reading", android.widget.Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    android.widget.Toast.makeText(this, "Save failed", android.widget.Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * One file per bookmark under filesDir/offline, shared by the saving path and the loading
     * paths in onCreate.
     */
    private fun offlineFile() = File(filesDir, "offline/${bookmarkId}.html")

    // ── Annotations API ───────────────────────────────────────────────────

    private fun fetchAnnotations() {
        // Without a token nothing is fetched and annotationsFetched stays false. Only a 200 reply
        // replaces the list; other codes and any exception leave it unchanged.
        val token = getToken() ?: return
        thread {
            try {
                val conn = (URL("$API_BASE/api/bookmarks/$bookmarkId/annotations").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("x-user-id", userId ?: "")
                    connectTimeout = 5000
                }
                if (conn.responseCode == 200) {
                    val json = JSONObject(conn.inputStream.bufferedReader().readText())
                    val arr = json.optJSONArray("annotations") ?: JSONArray()
                    runOnUiThread {
                        annotations.clear()
                        // The list is rebuilt on the UI thread and then injected into whichever
                        // viewer is ready; if the HTML page is still loading, onPageFinished
                        // injects it instead.
                        for (i in 0 until arr.length()) annotations.add(arr.getJSONObject(i))
                        annotationsFetched = true
                        if (isPdfMode) injectAnnotationsForPdfPage(pdfCurrentPage)
                        else if (isPageLoaded) injectAllAnnotations()
                    }
                }
                conn.disconnect()
            } catch (_: Exception) {}
        }
    }

    /**
     * Posts the highlight with its anchor context: prefix and suffix from the selection script,
     * the first 60 characters as anchor_exact_start, and charLen. On a 2xx reply that carries an
     * annotation object it is appended to the list and injectAllAnnotations runs again; other
     * replies and exceptions are dropped.
     */
    private fun saveAnnotation(selectedText: String, prefix: String, suffix: String, charLen: Int, color: String, note: String, pageUrl: String) {
        val token = getToken() ?: return
        thread {
            try {
                val conn = (URL("$API_BASE/api/bookmarks/$bookmarkId/annotations").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("x-user-id", userId ?: "")
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { w ->
                    w.write(JSONObject().apply {
                        put("selected_text", selectedText)
                        put("anchor_prefix", prefix)
                        put("anchor_exact_start", selectedText.take(60))
                        put("anchor_char_length", charLen)
                        put("anchor_suffix", suffix)
                        put("color", color)
                        put("note", note)
                        put("page_url", pageUrl)
                    }.toString())
                }
                if (conn.responseCode in 200..299) {
                    val resp = JSONObject(conn.inputStream.bufferedReader().readText())
                    val ann = resp.optJSONObject("annotation")
                    if (ann != null) {
                        runOnUiThread { annotations.add(ann); injectAllAnnotations() }
                    }
                }
                conn.disconnect()
            } catch (_: Exception) {}
        }
    }

    /**
     * Reading responseCode makes HttpURLConnection complete the request; the local copy is then
     * removed whenever the call returns without an exception, whatever the status code.
     */
    private fun deleteAnnotation(annId: String) {
        val token = getToken() ?: return
        thread {
            try {
                val conn = (URL("$API_BASE/api/bookmarks/$bookmarkId/annotations/$annId").openConnection() as HttpURLConnection).apply {
                    requestMethod = "DELETE"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("x-user-id", userId ?: "")
                    connectTimeout = 5000
                }
                conn.responseCode
                conn.disconnect()
                runOnUiThread { annotations.removeAll(AnnotationIdMatcher(annId)) }
            } catch (_: Exception) {}
        }
    }

    // ── Selection popup ───────────────────────────────────────────────────

    private fun showSelectionPopup(text: String, prefix: String, suffix: String, charLen: Int) {
        // A single word means no space and at most 40 characters: "serendipity" gets four options,
        // "river bank" gets two.
        val isSingleWord = !text.contains(" ") && text.length <= 40
        val options = if (isSingleWord) {
            arrayOf("Highlight", "Define", "Save Word", "Add Note & Highlight")
        } else {
            arrayOf("Highlight", "Add Note & Highlight")
        }
        val label = if (text.length > 60) text.take(60) + "…" else text
        AlertDialog.Builder(this)
            .setTitle(label)
            .setItems(options) { _, which ->
                when {
                    // Indexes follow the options array built above, so the same index means
                    // different actions in the two lists; Save Word hands the text to
                    // FetchDefinitionAndSaveTask on a new thread.
                    isSingleWord && which == 0 -> showColorPicker(text, prefix, suffix, charLen, "")
                    isSingleWord && which == 1 -> fetchDefinition(text)
                    isSingleWord && which == 2 -> thread(block = FetchDefinitionAndSaveTask(text, this))
                    isSingleWord && which == 3 -> showNoteDialog(text, prefix, suffix, charLen)
                    !isSingleWord && which == 0 -> showColorPicker(text, prefix, suffix, charLen, "")
                    !isSingleWord && which == 1 -> showNoteDialog(text, prefix, suffix, charLen)
                }
            }.show()
    }

    private fun showColorPicker(text: String, prefix: String, suffix: String, charLen: Int, note: String) {
        val colors = arrayOf("#fef08a" to "Yellow", "#bbf7d0" to "Green", "#bfdbfe" to "Blue", "#fecdd3" to "Pink")
        // PDF highlights are tied to the page through the #page= hash
        val pageUrl = if (isPdfMode) "$startUrl#page=$pdfCurrentPage" else currentUrl
        // pageUrl is fixed when the dialog opens. Picking a color posts the annotation and at once
        // wraps the live selection in a mark of that color, without waiting for the server.
        AlertDialog.Builder(this)
            .setTitle("Choose highlight color")
            .setItems(colors.map { it.second }.toTypedArray()) { _, idx ->
                saveAnnotation(text, prefix, suffix, charLen, colors[idx].first, note, pageUrl)
                val js = """
                    (function(){
                        var sel=window.getSelection();
                        if(!sel||sel.isCollapsed||!sel.rangeCount) return;
                        var mark=document.createElement('mark');
                        mark.className='avan-highlight';mark.style.background='${colors[idx].first}';
                        try{sel.getRangeAt(0).surroundContents(mark);}catch(e){}
                        sel.removeAllRanges();
                    })();
                """.trimIndent()
                webView.evaluateJavascript(js, null)
            }.show()
    }

    /**
     * The note is trimmed and carried into the color picker; Cancel drops the highlight entirely.
     */
    private fun showNoteDialog(text: String, prefix: String, suffix: String, charLen: Int) {
        val editText = EditText(this).apply {
            hint = "Add a note (optional)"
            minLines = 2
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        AlertDialog.Builder(this)
            .setTitle("Highlight with note")
            .setView(editText)
            .setPositiveButton("Highlight") { _, _ ->
                showColorPicker(text, prefix, suffix, charLen, editText.text.toString().trim())
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Looks the id up in the local list and returns quietly if it is gone, for example after a
     * delete. Builds a right-hand drawer on the window's decor view, above both the WebView and
     * the toolbar; an unparseable color falls back to yellow.
     */
    private fun showAnnotationDetail(annId: String) {
        val ann = annotations.find(AnnotationIdMatcher(annId)) ?: return
        val selectedText = ann.optString("selected_text", "")
        val note = ann.optString("note", "")
        val highlightColor = try { Color.parseColor(ann.optString("color", "#fef08a")) } catch (_: Exception) { Color.parseColor("#fef08a") }

        val theme = ThemeManager.getAppTheme(this)
        val isDark = theme == "dark"

        // Colors follow the app's dark/light theme
        val panelBg  = if (isDark) Color.parseColor("#1C1917") else Color.WHITE
        val textPrim = if (isDark) Color.WHITE else Color.parseColor("#1C1917")
        val textMuted = if (isDark) Color.parseColor("#9CA3AF") else Color.parseColor("#6B7280")

        val root = window.decorView as FrameLayout
        // Example: a 1080 px wide screen gives an 885 px panel (1080 × 0.82 = 885.6, truncated).
        val panelW = (resources.displayMetrics.widthPixels * 0.82).toInt()

        // Full-screen scrim (tap to dismiss)
        val scrim = View(this).apply {
            setBackgroundColor(0x60000000)
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }

        // Drawer panel — anchored to right edge, starts off-screen
        val drawer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(panelBg)
            elevation = dp(8).toFloat()
            layoutParams = FrameLayout.LayoutParams(panelW, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.END
            }
            translationX = panelW.toFloat() // start off-screen to the right
        }

        // Color strip at top
        drawer.addView(FrameLayout(this).apply {
            setBackgroundColor(highlightColor)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(4))
        })

        val closeBtn = TextView(this).apply {
            text = "✕"
            setTextColor(textMuted)
            textSize = 18f
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END or Gravity.CENTER_VERTICAL)
        }

        // Header row
        drawer.addView(FrameLayout(this).apply {
            setPadding(dp(20), dp(16), dp(16), dp(8))

            addView(TextView(this@ReaderActivity).apply {
                text = "HIGHLIGHT"
                setTextColor(textMuted)
                textSize = 10f
                letterSpacing = 0.15f
                typeface = ThemeManager.getMonoTypeface(this@ReaderActivity)
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL)
            })

            addView(closeBtn)
        })

        // Scrollable body
        val bodyScroll = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        val bodyCol = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), dp(20))
        }

        bodyCol.addView(TextView(this).apply {
            this.text = "“$selectedText”"
            setTextColor(textPrim)
            textSize = 15f
            setTypeface(null, Typeface.ITALIC)
            setLineSpacing(0f, 1.5f)
        })

        if (note.isNotBlank()) {
            bodyCol.addView(View(this).apply {
                setBackgroundColor(Color.parseColor("#E5E7EB"))
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
                    topMargin = dp(16); bottomMargin = dp(16)
                }
            })
            bodyCol.addView(TextView(this).apply {
                this.text = "NOTE"
                setTextColor(textMuted)
                textSize = 10f
                letterSpacing = 0.15f
                typeface = ThemeManager.getMonoTypeface(this@ReaderActivity)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6) }
            })
            bodyCol.addView(TextView(this).apply {
                this.text = note
                setTextColor(textPrim)
                textSize = 14f
                setLineSpacing(0f, 1.6f)
            })
        }

        bodyScroll.addView(bodyCol)
        drawer.addView(bodyScroll)

        // Delete button
        val deleteBtn = TextView(this).apply {
            text = "Delete Highlight"
            setTextColor(Color.parseColor("#EF4444"))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(dp(20), dp(16), dp(20), dp(24))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        drawer.addView(deleteBtn)

        // FrameLayout wrapper for scrim + drawer
        val container = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            addView(scrim)
            addView(drawer)
        }
        // Scrim and drawer share one container so close() can remove both with a single
        // removeView.
        root.addView(container)

        // Animate open
        scrim.alpha = 0f
        scrim.animate().alpha(1f).setDuration(260).start()
        drawer.animate().translationX(0f).setDuration(280).setInterpolator(DecelerateInterpolator()).start()

        // Slides the drawer back out by its own width and removes the container when the scrim
        // fade ends; both animations last 220 ms, so they finish together.
        fun close() {
            drawer.animate().translationX(panelW.toFloat()).setDuration(220).start()
            scrim.animate().alpha(0f).setDuration(220).withEndAction { root.removeView(container) }.start()
        }

        scrim.setOnClickListener { close() }
        closeBtn.setOnClickListener { close() }
        // Deletion asks for confirmation, then closes the drawer before deleteAnnotation starts
        // its request.
        deleteBtn.setOnClickListener {
            AlertDialog.Builder(this).setMessage("Delete this highlight?")
                .setPositiveButton("Delete") { _, _ -> close(); deleteAnnotation(annId) }
                .setNegativeButton("Cancel", null).show()
        }
    }

    // ── Dictionary ────────────────────────────────────────────────────────

    private fun fetchDefinition(word: String) {
        // Queries the public dictionary API with the lowercased, trimmed word and builds text from
        // up to three meanings, taking only the first definition and its example from each;
        // meanings without a definitions array are skipped. A non-200 reply shows a not-found
        // toast, and any exception, including a malformed body, shows a dictionary-unavailable
        // toast.
        thread {
            try {
                val conn = (URL("https://api.dictionaryapi.dev/api/v2/entries/en/${word.lowercase().trim()}").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"; connectTimeout = 8000
                }
                if (conn.responseCode == 200) {
                    val first = JSONArray(conn.inputStream.bufferedReader().readText()).getJSONObject(0)
                    val phonetic = first.optString("phonetic", "")
                    val meanings = first.optJSONArray("meanings") ?: JSONArray()
                    val defLines = StringBuilder()
                    for (i in 0 until minOf(meanings.length(), 3)) {
                        val m = meanings.getJSONObject(i)
                        val pos = m.optString("partOfSpeech", "")
                        val defs = m.optJSONArray("definitions") ?: continue
                        if (defs.length() > 0) {
                            if (pos.isNotEmpty()) defLines.appendLine("[$pos]")
                            defLines.appendLine(defs.getJSONObject(0).optString("definition", ""))
                            val ex = defs.getJSONObject(0).optString("example", "")
                            if (ex.isNotBlank()) defLines.appendLine("e.g. $ex")
                            defLines.appendLine()
                        }
                    }
                    runOnUiThread {
                        // An empty result still opens the dialog with a placeholder message, and
                        // Save Word then posts whatever text was gathered, possibly blank.
                        AlertDialog.Builder(this).setTitle(if (phonetic.isNotBlank()) "$word  $phonetic" else word)
                            .setMessage(defLines.toString().trim().ifBlank { "No definition found." })
                            .setPositiveButton("Save Word") { _, _ -> saveWord(word, defLines.toString().trim(), phonetic) }
                            .setNegativeButton("Close", null).show()
                    }
                } else {
                    runOnUiThread { android.widget.Toast.makeText(this, "No definition found for '$word'", android.widget.Toast.LENGTH_SHORT).show() }
                }
                conn.disconnect()
            } catch (_: Exception) {
                runOnUiThread { android.widget.Toast.makeText(this, "Dictionary unavailable", android.widget.Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun fetchDefinitionAndSave(word: String) {
        thread {
            try {
                val conn = (URL("https://api.dictionaryapi.dev/api/v2/entries/en/${word.lowercase().trim()}").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"; connectTimeout = 8000
                }
                val definition = if (conn.responseCode == 200) {
                    val first = JSONArray(conn.inputStream.bufferedReader().readText()).getJSONObject(0)
                    val defs = first.optJSONArray("meanings")?.getJSONObject(0)?.optJSONArray("definitions")
                    defs?.getJSONObject(0)?.optString("definition") ?: ""
                } else ""
                conn.disconnect()
                runOnUiThread { saveWord(word, definition, "") }
            } catch (_: Exception) { runOnUiThread { saveWord(word, "", "") } }
        }
    }

    /**
     * Does nothing when no token is stored. Posts the word with this bookmark's id and the value
     * of currentUrl when the body is written; a 2xx reply shows a confirmation, any other code or
     * an exception a failure toast.
     */
    internal fun saveWord(word: String, definition: String, phonetic: String) {
        val token = getToken() ?: return
        thread {
            try {
                val conn = (URL("$API_BASE/api/words").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("x-user-id", userId ?: "")
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { w ->
                    w.write(JSONObject().apply { put("word", word); put("definition", definition); put("phonetic", phonetic); put("source_url", currentUrl); put("bookmark_id", bookmarkId) }.toString())
                }
                val ok = conn.responseCode in 200..299
                runOnUiThread {
                    android.widget.Toast.makeText(this, if (ok) "Saved to vocabulary: $word ✓" else "Save failed", android.widget.Toast.LENGTH_SHORT).show()
                }
                conn.disconnect()
            } catch (_: Exception) {
                runOnUiThread { android.widget.Toast.makeText(this, "Save failed", android.widget.Toast.LENGTH_SHORT).show() }
            }
        }
    }

    // ── Ask AI ────────────────────────────────────────────────────────────

    private fun showAskDialog() {
        // An empty question closes the dialog without a request; otherwise page text, plus an
        // image in PDF mode, is gathered for AskDocumentCallback.
        val editText = EditText(this).apply {
            hint = "Ask a question about this page..."
            minLines = 2
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        AlertDialog.Builder(this).setTitle("Ask AI").setView(editText)
            .setPositiveButton("Ask") { _, _ ->
                val question = editText.text.toString().trim()
                if (question.isBlank()) return@setPositiveButton
                extractPageTextWithImage(AskDocumentCallback(this, question))
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * In PDF mode the answer is asynchronous: the callback is parked and the viewer's
     * getCurrentPageText() replies through onPageText or onPageTextWithMeta. For HTML pages
     * innerText is decoded from the JSON-encoded result, cut to 8000 characters and reported as
     * page 1 in mode "reader"; a decode failure yields empty text.
     */
    private fun extractPageText(callback: (String, Int, String) -> Unit) {
        if (isPdfMode) {
            pendingTtsCallbackWithMeta = callback
            webView.evaluateJavascript("getCurrentPageText();", null)
        } else {
            webView.evaluateJavascript("document.body ? document.body.innerText : ''") { result ->
                try {
                    val text = org.json.JSONArray("[$result]").getString(0)
                    callback(text.take(8000), 1, "reader")
                } catch (_: Exception) { callback("", 1, "reader") }
            }
        }
    }

    // Overload for TTS (text only)
    private fun extractPageText(callback: (String) -> Unit) {
        extractPageText(PageTextCallback(callback))
    }

    // Extract page text + optional image for Ask Document
    private fun extractPageTextWithImage(callback: (String, Int, String, String) -> Unit) {
        // Same flow as extractPageText, but the PDF viewer answers through onPageData with a page
        // image, while HTML pages pass an empty image.
        if (isPdfMode) {
            pendingAskCallback = callback
            webView.evaluateJavascript("getCurrentPageTextWithImage();", null)
        } else {
            webView.evaluateJavascript("document.body ? document.body.innerText : ''") { result ->
                try {
                    val text = org.json.JSONArray("[$result]").getString(0)
                    callback(text.take(8000), 1, "reader", "")
                } catch (_: Exception) { callback("", 1, "reader", "") }
            }
        }
    }

    /**
     * Must be called on the UI thread because of the first toast. Posts the question with the
     * gathered content, page and mode, adding pageImage only when it is non-blank. Only a 200
     * reply shows the answer dialog; other codes end silently, and exceptions show a failure
     * toast.
     */
    internal fun askDocument(question: String, content: String, page: Int, mode: String, imageBase64: String = "") {
        val token = getToken() ?: return
        android.widget.Toast.makeText(this, "Thinking...", android.widget.Toast.LENGTH_SHORT).show()
        thread {
            try {
                val conn = (URL("$API_BASE/api/bookmarks/$bookmarkId/ask").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("x-user-id", userId ?: "")
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { w ->
                    w.write(JSONObject().apply {
                        put("question", question)
                        put("content", content)
                        put("page", page)
                        put("mode", mode)
                        if (imageBase64.isNotBlank()) put("pageImage", imageBase64)
                    }.toString())
                }
                if (conn.responseCode == 200) {
                    val json = JSONObject(conn.inputStream.bufferedReader().readText())
                    val answer = json.optString("answer", "No answer")
                    runOnUiThread {
                        AlertDialog.Builder(this).setTitle("AI Answer").setMessage(answer)
                            .setPositiveButton("OK", null).show()
                    }
                }
                conn.disconnect()
            } catch (_: Exception) {
                runOnUiThread { android.widget.Toast.makeText(this, "AI request failed", android.widget.Toast.LENGTH_SHORT).show() }
            }
        }
    }

    // ── PDF Enrich ────────────────────────────────────────────────────────

    private fun enrichPdf(btn: View) {
        // Without a token the tap does nothing. Otherwise the button is disabled and parked in
        // pendingEnrichBtn until the viewer answers through onPdfTextSample.
        if (getToken() == null) return
        btn.isEnabled = false
        pendingEnrichBtn = btn
        android.widget.Toast.makeText(this, "Reading PDF...", android.widget.Toast.LENGTH_SHORT).show()
        // The page answers through ReaderBridge.onPdfTextSample
        webView.evaluateJavascript("getPdfTextSample();", null)
    }

    /**
     * Each early exit re-enables the parked button and clears it so the next tap works; a
     * non-blank sample with a token is passed, together with the activity, to EnrichRequestTask on
     * a new thread.
     */
    private fun doEnrich(sample: String) {
        val token = getToken() ?: run {
            pendingEnrichBtn?.isEnabled = true
            pendingEnrichBtn = null
            return
        }
        if (sample.isBlank()) {
            runOnUiThread {
                pendingEnrichBtn?.isEnabled = true
                pendingEnrichBtn = null
                android.widget.Toast.makeText(this, "Could not read PDF text", android.widget.Toast.LENGTH_SHORT).show()
            }
            return
        }
        thread(block = EnrichRequestTask(token, this, sample))
    }

    // ── Text-to-speech ────────────────────────────────────────────────────

    private fun toggleTts() {
        // A tap while speaking stops playback. Otherwise, once the engine is ready, page text is
        // spoken with QUEUE_FLUSH and cut to the engine's maximum input length, so only the start
        // of a long page is read. The button shows ■ while speaking and returns to ▶ through
        // onDone or onError.
        if (isTtsSpeaking) {
            tts?.stop(); isTtsSpeaking = false; ttsBtn?.text = "▶"
            return
        }
        if (!isTtsReady) { android.widget.Toast.makeText(this, "Text-to-speech not ready yet", android.widget.Toast.LENGTH_SHORT).show(); return }
        extractPageText { text ->
            runOnUiThread {
                if (text.isBlank()) { android.widget.Toast.makeText(this, "No text to read", android.widget.Toast.LENGTH_SHORT).show(); return@runOnUiThread }
                isTtsSpeaking = true
                ttsBtn?.text = "■"
                tts?.speak(text.take(TextToSpeech.getMaxSpeechInputLength()), TextToSpeech.QUEUE_FLUSH, Bundle.EMPTY, "avan_tts")
            }
        }
    }

    // ── Progress sync ─────────────────────────────────────────────────────

    private fun loadLocalProgress(): Triple<String, Int, MutableList<String>> {
        // Returns the stored URL, scroll percent and visited list for this bookmark; an empty or
        // corrupt visited entry gives an empty list instead of failing onCreate.
        val url     = readerPrefs.getString("bm_${bookmarkId}_url", "") ?: ""
        val pct     = readerPrefs.getInt("bm_${bookmarkId}_pct", 0)
        val visited = readerPrefs.getString("bm_${bookmarkId}_visited", "[]") ?: "[]"
        val list    = mutableListOf<String>()
        try { val arr = JSONArray(visited); for (i in 0 until arr.length()) list.add(arr.getString(i)) } catch (_: Exception) {}
        return Triple(url, pct, list)
    }

    /**
     * Writes with apply(), so the disk write happens in the background; called on each scroll
     * report, each PDF page change and in onPause. PDF mode also stores the current page for the
     * next onCreate.
     */
    private fun saveLocalProgress() {
        readerPrefs.edit()
            .putString("bm_${bookmarkId}_url", currentUrl)
            .putInt("bm_${bookmarkId}_pct", currentScrollPercent)
            .putString("bm_${bookmarkId}_visited", JSONArray(visitedUrls).toString())
            .apply()
        if (isPdfMode) readerPrefs.edit().putInt("pdf_${bookmarkId}_page", pdfCurrentPage).apply()
    }

    private fun fetchProgressFromBackend() {
        // Server progress is applied only while currentUrl still equals startUrl, meaning neither
        // local progress nor navigation has moved the reader. Example: prefs empty, server at
        // chapter 3 and 40%: currentUrl, scroll target and visited list are replaced and saved
        // locally, and chapter 3 loads so onPageFinished restores 40%. If the WebView already
        // shows that URL, only the scroll is re-applied.
        val token = getToken() ?: return
        thread {
            try {
                val conn = (URL("$API_BASE/api/reading-progress/$bookmarkId").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"; setRequestProperty("Authorization", "Bearer $token"); connectTimeout = 5000
                }
                if (conn.responseCode == 200) {
                    val progress = JSONObject(conn.inputStream.bufferedReader().readText()).optJSONObject("progress") ?: return@thread
                    val serverUrl = progress.optString("current_url", "")
                    val serverPct = progress.optInt("scroll_percent", 0)
                    if (isPdfMode) {
                        val serverPage = Regex("#page=(\\d+)").find(serverUrl)?.groupValues?.get(1)?.toIntOrNull() ?: 1
                        runOnUiThread {
                            pdfCurrentPage = serverPage
                            webView.evaluateJavascript("if(currentPage!==$serverPage){currentPage=$serverPage;renderReaderMode();}else{seekToPct($serverPct);}", null)
                        }
                        return@thread
                    }
                    val serverVisited = mutableListOf<String>()
                    progress.optJSONArray("visited_urls")?.let { arr -> for (i in 0 until arr.length()) serverVisited.add(arr.getString(i)) }
                    if (currentUrl == startUrl && serverUrl.isNotBlank()) {
                        runOnUiThread {
                            currentUrl = serverUrl; savedScrollPercent = serverPct; visitedUrls = serverVisited
                            saveLocalProgress()
                            if (webView.url != serverUrl) webView.loadUrl(serverUrl) else injectReaderEnhancements(serverPct)
                        }
                    }
                }
                conn.disconnect()
            } catch (_: Exception) {}
        }
    }

    /**
     * Runs only when the activity was opened with open_mode "progress". Reading responseCode makes
     * HttpURLConnection complete the request; the code itself is not checked.
     */
    private fun saveProgressToBackend() {
        if (openMode != "progress") return
        val token = getToken() ?: return
        thread {
            try {
                val conn = (URL("$API_BASE/api/reading-progress/$bookmarkId").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { w ->
                    // PDF: save startUrl + page hash so the page can be restored
                    val saveUrl = if (isPdfMode) "$startUrl#page=$pdfCurrentPage" else currentUrl
                    w.write(JSONObject().apply {
                        put("current_url", saveUrl)
                        put("scroll_percent", currentScrollPercent)
                        put("visited_urls", JSONArray(visitedUrls))
                    }.toString())
                }
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) {}
        }
    }

    // ── Floating toolbar ──────────────────────────────────────────────────

    private fun showToolbar() {
        // Cancels the pending hide, restores the toolbar and the WebView's 56 dp top margin, then
        // schedules hideToolbarRunnable again four seconds later, so each tap restarts the
        // countdown.
        toolbarHandler.removeCallbacks(hideToolbarRunnable)
        // Webview snaps back under the toolbar
        (webView.layoutParams as FrameLayout.LayoutParams).topMargin = dp(56)
        webView.requestLayout()
        toolbar.visibility = View.VISIBLE
        toolbar.animate().alpha(1f).setDuration(200).start()
        toolbarHandler.postDelayed(hideToolbarRunnable, 4000)
    }

    /**
     * Buttons sit in 44 dp slots counted from the right edge: close at 0, speech at 44, ask at 88
     * and, in PDF mode only, enrich at 132 dp; the title keeps a 132 dp end margin. The back arrow
     * walks WebView history before finishing the activity.
     */
    private fun buildToolbar(title: String): FrameLayout {
        return FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(56))
            elevation = dp(2).toFloat()

            addView(TextView(this@ReaderActivity).apply {
                text = "←"; setTextColor(Color.parseColor("#6B7280")); textSize = 22f; gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(dp(56), dp(56), Gravity.START)
                setOnClickListener { if (webView.canGoBack()) webView.goBack() else finish() }
            })

            addView(TextView(this@ReaderActivity).apply {
                text = title; setTextColor(Color.parseColor("#1C1917")); textSize = 15f
                maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
                isSelected = true; marqueeRepeatLimit = 1
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL).also { it.setMargins(dp(56), 0, dp(132), 0) }
            })

            if (isPdfMode) {
                addView(TextView(this@ReaderActivity).apply {
                    text = "↻"; setTextColor(Color.parseColor("#6B7280")); textSize = 18f; gravity = Gravity.CENTER
                    layoutParams = FrameLayout.LayoutParams(dp(44), dp(56), Gravity.END).also { it.marginEnd = dp(132) }
                    setOnClickListener { enrichPdf(this) }
                })
            }

            addView(TextView(this@ReaderActivity).apply {
                text = "✦"; setTextColor(Color.parseColor("#6366f1")); textSize = 18f; gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(dp(44), dp(56), Gravity.END).also { it.marginEnd = dp(88) }
                setOnClickListener { showAskDialog() }
            })

            addView(TextView(this@ReaderActivity).apply {
                text = "▶"; setTextColor(Color.parseColor("#6B7280")); textSize = 16f; gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(dp(44), dp(56), Gravity.END).also { it.marginEnd = dp(44) }
                setOnClickListener { toggleTts() }
                // Kept so speech callbacks, page changes and onPause handling can reset the glyph.
                ttsBtn = this
            })

            addView(TextView(this@ReaderActivity).apply {
                text = "✕"; setTextColor(Color.parseColor("#6B7280")); textSize = 18f; gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(dp(44), dp(56), Gravity.END)
                setOnClickListener { finish() }
            })

            // The first hide countdown starts as soon as the toolbar is built.
            toolbarHandler.postDelayed(hideToolbarRunnable, 4000)
        }
    }

    // ── Auth helpers ──────────────────────────────────────────────────────

    private fun getToken(): String? =
        getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE).getString("auth_token", null)

    // Reads the "sub" claim from the JWT payload (JVM name apart from ContextWrapper.getUserId())
    internal val userId: String?
        @JvmName("tokenUserId") get() {
        // Decodes the second dot-separated segment of the token as URL-safe Base64 JSON and
        // returns its sub claim; for "h.p.s" only "p" is decoded. A payload without sub gives an
        // empty string, while a missing token, a token without a dot, or bad Base64 or JSON gives
        // null.
        val token = getToken() ?: return null
        return try {
            val payload = Base64.decode(token.split(".")[1], Base64.URL_SAFE)
            JSONObject(String(payload)).optString("sub", "")
        } catch (_: Exception) { null }
    }

    // ── JS bridge ─────────────────────────────────────────────────────────

    inner class ReaderBridge {
        /**
         * JavascriptInterface methods are called on a WebView background thread, which is why UI
         * work here is posted with runOnUiThread. In progress mode, the first render seeks the PDF
         * viewer to intentScrollPct; pdfProgressRestored keeps later renders from seeking again.
         */
        @JavascriptInterface fun onPageRendered() {
            if (openMode == "progress" && !pdfProgressRestored) {
                pdfProgressRestored = true
                if (intentScrollPct > 0) {
                    runOnUiThread { webView.evaluateJavascript("seekToPct($intentScrollPct)", null) }
                }
            }
        }
        /**
         * Stores the latest percent and persists it immediately, once per report from the page's
         * 2-point throttle.
         */
        @JavascriptInterface fun onScroll(percent: Int) { currentScrollPercent = percent; saveLocalProgress() }
        @JavascriptInterface fun onError(msg: String) {}

        /**
         * Only currentUrl changes here; visited URLs are recorded in onPageFinished.
         */
        @JavascriptInterface fun onUrlChange(url: String) {
            runOnUiThread {
                currentUrl = url
            }
        }

        /**
         * The popup needs the UI thread; the bridge call returns without waiting for it.
         */
        @JavascriptInterface
        fun onTextSelected(text: String, prefix: String, suffix: String, charLen: Int) {
            runOnUiThread { showSelectionPopup(text, prefix, suffix, charLen) }
        }

        @JavascriptInterface
        fun onAnnotationClick(id: String) {
            runOnUiThread { showAnnotationDetail(id) }
        }

        /**
         * Records the page as startUrl#page=N in visitedUrls, so page 4 of a.pdf is stored as
         * a.pdf#page=4, then saves progress, re-sends annotations and stops speech, since the text
         * being read belonged to the previous page.
         */
        @JavascriptInterface
        fun onPageChange(page: Int, total: Int) {
            pdfCurrentPage = page; pdfTotalPages = total
            val pageUrl = "$startUrl#page=$page"
            if (!visitedUrls.contains(pageUrl)) visitedUrls.add(pageUrl)
            saveLocalProgress()
            injectAnnotationsForPdfPage(page)
            if (isTtsSpeaking) {
                tts?.stop(); isTtsSpeaking = false
                runOnUiThread { ttsBtn?.text = "▶" }
            }
        }

        /**
         * Completes a parked text request, using pdfCurrentPage as the page; both slots are
         * cleared after use, so a late second answer finds nothing to call.
         */
        @JavascriptInterface
        fun onPageText(text: String) {
            runOnUiThread {
                pendingTtsCallbackWithMeta?.invoke(text, pdfCurrentPage, "reader")
                pendingTtsCallbackWithMeta = null
                pendingTtsCallback?.invoke(text)
                pendingTtsCallback = null
            }
        }

        /**
         * Same as onPageText, but page and mode come from the viewer.
         */
        @JavascriptInterface
        fun onPageTextWithMeta(text: String, page: Int, mode: String) {
            runOnUiThread {
                pendingTtsCallbackWithMeta?.invoke(text, page, mode)
                pendingTtsCallbackWithMeta = null
                pendingTtsCallback?.invoke(text)
                pendingTtsCallback = null
            }
        }

        /**
         * Completes a parked Ask request with the viewer's text, page, mode and image.
         */
        @JavascriptInterface
        fun onPageData(text: String, page: Int, mode: String, imageBase64: String) {
            runOnUiThread {
                pendingAskCallback?.invoke(text, page, mode, imageBase64)
                pendingAskCallback = null
            }
        }

        // Answer to getPdfTextSample(), sent by enrichPdf
        @JavascriptInterface
        fun onPdfTextSample(sample: String) {
            // Answers outside PDF mode, or when no enrich tap is waiting, are ignored.
            if (!isPdfMode) return
            runOnUiThread { if (pendingEnrichBtn != null) doEnrich(sample) }
        }

        @JavascriptInterface
        fun onAnnotationsForPage(json: String) {
            try {
                val obj = org.json.JSONObject(json)
                val msg = "[PDF Ann] ${obj.optString("debug","")}: ${obj.optInt("count")} (${obj.optString("mode","")})"
            } catch (_: Exception) {
                // array format fallback
                try { val msg = "[PDF Ann] page match: ${org.json.JSONArray(json).length()}" } catch (_: Exception) {}
            }
        }

        /**
         * In PDF mode the rendered thumbnail goes two ways in parallel: ThumbnailSaveTask receives
         * it on one thread, and another posts it as a JSON object with a quoted base64 field to
         * the bookmark's thumbnail endpoint with a 15 s connect timeout; errors there are ignored.
         */
        @JavascriptInterface
        fun onThumbnail(base64: String) {
            if (!isPdfMode) return
            thread(block = ThumbnailSaveTask(base64, this@ReaderActivity))
            thread {
                try {
                    val token = getToken() ?: return@thread
                    val conn = (URL("$API_BASE/api/bookmarks/$bookmarkId/thumbnail").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("x-user-id", userId ?: "")
                        setRequestProperty("Content-Type", "application/json")
                        doOutput = true; connectTimeout = 15000
                    }
                    OutputStreamWriter(conn.outputStream).use { it.write("{\"base64\":${JSONObject.quote(base64)}}") }
                    conn.responseCode
                    conn.disconnect()
                } catch (_: Exception) {}
            }
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun onPause() {
        // Stops URL polling and speech, then records progress for everything except chapter
        // previews.
        super.onPause()
        urlPollHandler.removeCallbacks(urlPollRunnable)
        if (isTtsSpeaking) { tts?.stop(); isTtsSpeaking = false }
        if (!isChapterPreview && !isPdfMode) {
            val liveUrl = webView.url
            if (!liveUrl.isNullOrBlank()) currentUrl = liveUrl
            val scrollY  = webView.scrollY
            // contentHeight is in CSS pixels, so it is scaled by density to match scrollY.
            // Example: density 2.75 and contentHeight 1000 give 2750 px; a 1000 px view leaves
            // 1750; scrollY 1500 gives 150000 / 1750 = 85 percent. A page no taller than the view
            // keeps the last reported percent.
            val pageH    = (webView.contentHeight * resources.displayMetrics.density).toInt()
            val viewH    = webView.height
            val maxScroll = pageH - viewH
            if (maxScroll > 0) currentScrollPercent = (scrollY * 100 / maxScroll).coerceIn(0, 100)
            saveLocalProgress()
            saveProgressToBackend()
        } else if (isPdfMode) {
            // PDF mode measures the asset page the same way before saving, and saveLocalProgress
            // adds the current page.
            val scrollY  = webView.scrollY
            val pageH    = (webView.contentHeight * resources.displayMetrics.density).toInt()
            val viewH    = webView.height
            val maxScroll = pageH - viewH
            if (maxScroll > 0) currentScrollPercent = (scrollY * 100 / maxScroll).coerceIn(0, 100)
            saveLocalProgress()
            saveProgressToBackend()
        }
        // Paused only after its scroll state has been read above.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // Re-posts urlPollRunnable, which then re-posts itself every second until onPause or
        // onDestroy removes it.
        urlPollHandler.postDelayed(urlPollRunnable, 1000)
    }

    override fun onDestroy() {
        urlPollHandler.removeCallbacks(urlPollRunnable)
        toolbarHandler.removeCallbacks(hideToolbarRunnable)
        tts?.shutdown()
        // The guard covers the early finish in onCreate, when extras are missing and the WebView
        // was never created.
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    /**
     * Scales by screen density and truncates: at density 2.0, 56 becomes 112, and at 2.625, 56
     * becomes 147.
     */
    private fun dp(px: Int) = (px * resources.displayMetrics.density).toInt()
}
