package com.meltano.link

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * HttpURLConnection-based API client.
 * Automatically injects the Authorization header into every call.
 */
class ApiClient(
    private val context: Context,
    private val getToken: () -> String?,
    private val onAuthError: () -> Unit,
    /** Called when API returns 401 — should attempt token refresh and return the new token, or null if refresh failed. */
    private val onRefreshToken: (() -> String?)? = null,
    /** Called on the main thread when coins are awarded (amount > 0). */
    val onCoinEarned: ((Int) -> Unit)? = null,
    /** Called on the main thread when coins are spent (amount > 0). */
    val onCoinSpent: ((Int) -> Unit)? = null,
    /** Called on the main thread when crossing a usage threshold (20/40/60/80%). */
    val onUsageWarning: ((pct: Int, usage: Int, limit: Int) -> Unit)? = null
) {

    // ── Debug interceptors ────────────────────────────────────────────────────
    // Set an instance-level callback for a specific activity, or a global companion
    // callback that captures ALL requests across every ApiClient instance.
    var onBeforeCall: ((url: String, method: String) -> Unit)? = null
    var onAfterCall:  ((url: String, method: String, res: Response) -> Unit)? = null

    companion object {
        private val main = Handler(Looper.getMainLooper())
        private val WARNING_THRESHOLDS = listOf(20, 40, 60, 80)

        /** Global callbacks — fire for every ApiClient instance. */
        var globalOnBeforeCall: ((url: String, method: String) -> Unit)? = null
        var globalOnAfterCall:  ((url: String, method: String, res: Response) -> Unit)? = null

        /**
         * Extract the `sub` claim from a JWT without verifying the signature.
         * Returns null if the token is malformed or missing `sub`.
         */
        fun extractUserId(token: String): String? {
            // A token with fewer than two dot-separated parts, bad Base64 or non-JSON payload
            // throws, and the catch turns that into null.
            return try {
                val parts   = token.split(".")
                val payload = Base64.decode(parts[1], Base64.URL_SAFE)
                val json    = JSONObject(String(payload, Charsets.UTF_8))
                json.optString("sub").takeIf { it.isNotBlank() }
            } catch (_: Exception) { null }
        }

    }

    data class Response(val code: Int, val body: String, val headers: Map<String, String> = emptyMap()) {
        val ok get() = code in 200..299
        fun json(): JSONObject = JSONObject(body)
        fun jsonOrNull(): JSONObject? = try { JSONObject(body) } catch (_: Throwable) { null }
    }

    // ── Public helpers ────────────────────────────────────────────────────────

    fun get(path: String): Response = execute(path, "GET")

    fun post(path: String, body: String, contentType: String = "application/json"): Response =
        execute(path, "POST", body = body, contentType = contentType)

    fun patch(path: String, body: String): Response =
        execute(path, "PATCH", body = body)

    fun delete(path: String): Response =
        execute(path, "DELETE")

    // ── Core (with 401 → token refresh → one retry) ─────────────────────────

    private fun execute(
        path: String,
        method: String,
        body: String? = null,
        contentType: String = "application/json",
        isRetry: Boolean = false
    ): Response {
        // Resolve relative paths to absolute so interceptors always receive the full URL
        val fullUrl = if (path.startsWith("http")) path else "https://www.service.example$path"
        // Paths not starting with "http" are appended to the base URL, so relative paths must
        // begin with "/".
        globalOnBeforeCall?.invoke(fullUrl, method)
        onBeforeCall?.invoke(fullUrl, method)
        val res: Response
        try {
            val conn = URL(fullUrl).openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout   = 30_000
                setRequestProperty("Content-Type", contentType)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Origin", "https://service.example")
                // With no token, neither Authorization nor x-user-id is sent.
                getToken()?.let { token ->
                    setRequestProperty("Authorization", "Bearer $token")
                    extractUserId(token)?.let { uid -> setRequestProperty("x-user-id", uid) }
                }
                if (body != null) {
                    doOutput = true
                    OutputStreamWriter(outputStream).use { it.write(body) }
                }
            }
            val code   = conn.responseCode
            // errorStream can be null or can throw. Either way the body becomes an empty string
            // instead of failing the call.
            val stream = runCatching { if (code in 200..299) conn.inputStream else conn.errorStream }.getOrNull()
            val text   = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val headers = mutableMapOf<String, String>()
            // Field 0 is the status line, whose key is null: the headers start at 1.
            var i = 1
            while (true) {
                val key = conn.getHeaderFieldKey(i) ?: break
                // Header names are lowercased so the x-game-* lookups match whatever casing the
                // server sends. A repeated header keeps its last value.
                headers[key.lowercase()] = conn.getHeaderField(i) ?: ""
                i++
            }
            res = Response(code, text, headers)

            // 401: try refresh token once, then retry
            if (code == 401 && !isRetry && onRefreshToken != null) {
                // A refresh is tried only on the first 401, and only when a refresh callback
                // exists. The retry reads the token again through getToken(), so the refreshed
                // token is used only if getToken() now returns it. A null result falls through to
                // handleResponse, which posts onAuthError.
                val newToken = onRefreshToken.invoke()
                // On a successful refresh the first 401 never reaches handleResponse or the
                // after-call interceptors. The before-call interceptors fire twice and the
                // after-call ones fire once, with the retried response.
                if (newToken != null) {
                    // Token refreshed — retry the request with the new token
                    return execute(path, method, body, contentType, isRetry = true)
                }
            }
            handleResponse(res, fullUrl, method)
        } catch (e: Exception) {
            // Any I/O or URL failure becomes code -1 with an empty body. handleResponse is
            // skipped, but the after-call interceptors still fire.
            ClientLogger.log(context, "ApiClient", "REQUEST_ERROR", "$method $fullUrl → ${e.message}")
            val errRes = Response(-1, "", emptyMap())
            globalOnAfterCall?.invoke(fullUrl, method, errRes)
            onAfterCall?.invoke(fullUrl, method, errRes)
            return errRes
        }
        globalOnAfterCall?.invoke(fullUrl, method, res)
        onAfterCall?.invoke(fullUrl, method, res)
        return res
    }

    // ── Response handling ─────────────────────────────────────────────────────

    private fun handleResponse(res: Response, url: String, method: String) {
        // Parse and update coin state from response headers on every request
        parseCoinHeaders(res)

        when (res.code) {
            // onAuthError runs when no refresh callback exists, the refresh returned null, or the
            // retried request also got 401.
            401  -> main.post { onAuthError() }
            402  -> main.post { show402Card(res) }
            in 500..599 -> ClientLogger.log(context, "ApiClient", "SERVER_ERROR", "$method $url → ${res.code}")
        }
    }

    // ── Coin header parsing ───────────────────────────────────────────────────

    private fun parseCoinHeaders(res: Response) {
        // Without a parseable x-game-balance header, coin state is left untouched and no coin
        // callbacks fire.
        val balance = res.headers["x-game-balance"]?.toIntOrNull() ?: return
        val earned  = res.headers["x-game-earned"]?.toIntOrNull()   ?: 0
        val spent   = res.headers["x-game-spent"]?.toIntOrNull()    ?: 0
        val usage   = res.headers["x-game-usage"]?.toIntOrNull()    ?: 0
        val limit   = res.headers["x-game-limit"]?.toIntOrNull()    ?: -1
        val pct     = res.headers["x-game-pct"]?.toIntOrNull()      ?: -1

        // The old percentage is read before update() so a threshold crossing can be detected. For
        // example, going from 35 to 62 matches 40 first, and the callback fires once per response
        // even when 40 and 60 are both crossed.
        val oldPct = CoinState.usagePct
        CoinState.update(balance, earned, spent, pct, usage, limit)

        // Callbacks are posted to the main thread because execute() runs on the caller's thread.
        // Network calls block, so the caller must not be the main thread.
        main.post {
            if (earned > 0)  onCoinEarned?.invoke(earned)
            if (spent  > 0)  onCoinSpent?.invoke(spent)
            // A missing or out-of-range x-game-pct header (default -1) suppresses the usage
            // warning. A negative oldPct counts as "nothing crossed yet".
            if (pct in 0..100 && onUsageWarning != null) {
                // Only fire when a threshold is newly crossed since the previous usage percentage
                WARNING_THRESHOLDS.firstOrNull { t -> pct >= t && (oldPct < 0 || oldPct < t) }?.let {
                    onUsageWarning.invoke(pct, usage, limit)
                }
            }
        }
    }

    // ── 402 UpgradeCard ───────────────────────────────────────────────────────

    private fun show402Card(res: Response) {
        // The card needs an Activity window. With any other context, or a finishing activity, the
        // 402 is silently ignored.
        val act = (context as? Activity) ?: return
        if (act.isFinishing || act.isDestroyed) return

        val json        = res.jsonOrNull()
        // These defaults apply when the body is not JSON or lacks the field. This gives the
        // generic "Limit reached" card with the upgrade button shown.
        val errorType   = json?.optString("error", "LIMIT_REACHED") ?: "LIMIT_REACHED"
        val required    = json?.optInt("required",  0)  ?: 0
        val balance     = json?.optInt("balance",   CoinState.balance) ?: CoinState.balance
        val operation   = json?.optString("operation", "") ?: ""
        val upgradAvail = json?.optBoolean("upgrade_available", true) ?: true

        val isInsufficient = errorType == "INSUFFICIENT_COINS"
        val isHardLimit    = errorType == "HARD_LIMIT"

        val title = when {
            isHardLimit    -> "Pro feature"
            isInsufficient -> "Not enough coins"
            else           -> "Limit reached"
        }
        val msg = when {
            isHardLimit    -> if (operation.isNotEmpty()) "$operation requires a Pro subscription." else "This feature requires Pro."
            isInsufficient -> "You need $required coins · your balance is $balance.\nEarn coins by saving and opening bookmarks."
            else           -> "You've used your limit for this feature.\nEarn coins to continue or upgrade to Pro."
        }

        // Build a simple slide-up card using Views (no fragment needed from ApiClient)
        val root = act.window.decorView as ViewGroup
        val overlay = View(context).apply {
            setBackgroundColor(Color.argb(120, 0, 0, 0))
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // A clickable overlay swallows taps meant for the screen underneath. Tapping it
            // dismisses the card.
            isClickable = true
        }

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
            background = GradientDrawable().apply {
                setColor(com.meltano.link.AvanTheme.card)
                cornerRadius = dp(16).toFloat()
            }
            elevation = dp(8).toFloat()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            ).apply { setMargins(dp(16), 0, dp(16), dp(32)) }
        }

        // Removing a view that is no longer a child does nothing, so calling dismiss twice is
        // harmless.
        fun dismiss() {
            root.removeView(overlay)
            root.removeView(card)
        }
        overlay.setOnClickListener { dismiss() }

        card.addView(TextView(context).apply {
            text = title
            textSize = 18f
            setTextColor(com.meltano.link.AvanTheme.ink)
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 0, 0, dp(6))
        })
        card.addView(TextView(context).apply {
            text = msg
            textSize = 14f
            setTextColor(com.meltano.link.AvanTheme.inkSoft)
            setPadding(0, 0, 0, dp(16))
        })

        card.addView(TextView(context).apply {
            text = "💡 Save a bookmark +5 · Open a bookmark +1 · Add tags +3 · Daily streak +10"
            textSize = 12f
            setTextColor(com.meltano.link.AvanTheme.inkSoft)
            background = GradientDrawable().apply { setColor(com.meltano.link.AvanTheme.accentSoft); cornerRadius = dp(8).toFloat() }
            setPadding(dp(10), dp(8), dp(10), dp(8))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = dp(16) }
        })

        val btnRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        btnRow.addView(TextView(context).apply {
            text = "Got it"
            textSize = 14f
            setTextColor(com.meltano.link.AvanTheme.inkSoft)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, com.meltano.link.AvanTheme.ruleStrong); cornerRadius = dp(8).toFloat() }
            layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginEnd = dp(8) }
            setOnClickListener { dismiss() }
        })
        if (upgradAvail) {
            btnRow.addView(TextView(context).apply {
                text = "Upgrade to Pro"
                textSize = 14f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                background = GradientDrawable().apply { setColor(com.meltano.link.AvanTheme.accent); cornerRadius = dp(8).toFloat() }
                layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f)
                setOnClickListener {
                    dismiss()
                    try { context.startActivity(android.content.Intent(context, SettingsActivity::class.java)) } catch (_: Exception) {}
                }
            })
        }
        card.addView(btnRow)

        // The overlay is added before the card so the card draws above the dimmed layer.
        root.addView(overlay)
        root.addView(card)

        // Slide up animation
        card.translationY = dp(300).toFloat()
        // The card starts 300 dp below its final position and slides into place.
        card.animate().translationY(0f).setDuration(320).setInterpolator(DecelerateInterpolator(2f)).start()

        // Auto-dismiss after 8 s
        main.postDelayed({ if (card.parent != null) dismiss() }, 8_000)
    }

    /**
     * For example, with density 2.75, dp(16) = 44 px; the result is truncated, not rounded.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()
}
