/*
 * Sends client-side error reports as JSON POST requests tagged with the signed-in user, and has
 * two sources besides direct calls. installCrashHandler writes an uncaught exception into a
 * dedicated preferences file. flushPendingCrash later reads, clears and forwards that record
 * through log, so the handler must be installed before a crash and the flush called on a later
 * run. reportExitReasons forwards new system exit records through log and keeps a timestamp
 * watermark in the same file. log drops a report silently when no token or user id can be found,
 * and sends it on a background thread.
 */
package com.meltano.link

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object ClientLogger {

    /**
     * Builds the report on the calling thread and sends it on a new one. It returns early, sending
     * nothing, when the stored token is missing or has no second dot-separated segment. It also
     * returns early when that segment fails Base64 decoding or JSON parsing, or has no sub field.
     */
    fun log(
        context: Context,
        screen: String,
        errorCode: String,
        errorMessage: String? = null,
        extraContext: Map<String, Any?> = emptyMap()
    ) {
        val prefs = context.getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("auth_token", null) ?: return
        val userId = try {
            // The segment between the first and second dots is decoded as URL-safe Base64 and
            // parsed as JSON; a token without dots throws an index error, which the catch below
            // turns into null.
            val payload = String(Base64.decode(token.split(".")[1], Base64.URL_SAFE), Charsets.UTF_8)
            JSONObject(payload).optString("sub", null)
        } catch (_: Exception) { null } ?: return

        // Caller entries go in first, so an extraContext key named os_version or device is
        // overwritten by the device values.
        val contextJson = JSONObject().apply {
            extraContext.forEach { (k, v) -> put(k, v) }
            put("os_version", Build.VERSION.RELEASE)
            put("device", Build.MODEL)
        }
        val body = JSONObject().apply {
            put("platform", "android")
            put("screen", screen)
            put("error_code", errorCode)
            // Android's JSONObject.put removes the key for a null value, so a null errorMessage
            // leaves error_message out of the body rather than sending null.
            put("error_message", errorMessage)
            put("context", contextJson)
        }.toString()

        // Android forbids network I/O on the main thread, so the request runs on a fresh thread.
        // Any failure, including an 8-second connect or read timeout, is swallowed.
        thread {
            try {
                val conn = URL("https://logs.example/api/log/client-error")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("x-user-id", userId)
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 8_000
                conn.readTimeout = 8_000
                OutputStreamWriter(conn.outputStream).use { it.write(body) }
                // Reading the response code makes the connection complete the exchange; the value
                // itself is discarded.
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) {}
        }
    }

    // Reports a crash saved by the crash handler, then clears it
    fun flushPendingCrash(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_CRASH, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_PENDING_CRASH, null) ?: return
        // The record is removed before parsing and sending, so each saved crash is attempted at
        // most once and malformed JSON is not re-read on every call.
        prefs.edit().remove(KEY_PENDING_CRASH).apply()
        try {
            val obj = org.json.JSONObject(json)
            // The saved fields map onto log's parameters with APP_CRASH as the code; a record
            // without a screen falls back to unknown.
            log(context, obj.optString("screen", "unknown"), "APP_CRASH", obj.optString("message"), mapOf(
                "stack_trace" to obj.optString("stack_trace"),
                "thread" to obj.optString("thread")
            ))
        } catch (_: Exception) {}
    }

    // Installs a global uncaught exception handler that persists crash info to SharedPreferences
    fun installCrashHandler(context: Context) {
        // The handler lives for the rest of the process, so it keeps the application context
        // instead of the one passed in.
        val appCtx = context.applicationContext
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val prefs = appCtx.getSharedPreferences(PREFS_CRASH, Context.MODE_PRIVATE)
                val obj = org.json.JSONObject().apply {
                    put("screen", "uncaught")
                    put("message", throwable.message ?: throwable::class.java.simpleName)
                    // The trace is cut to its first 2000 characters to bound the size of the
                    // stored record.
                    put("stack_trace", throwable.stackTraceToString().take(2000))
                    put("thread", thread.name)
                }
                // commit writes synchronously, unlike apply, so the record reaches disk before the
                // process is torn down.
                prefs.edit().putString(KEY_PENDING_CRASH, obj.toString()).commit()
            } catch (_: Exception) {}
            // The record is saved first, then the throwable goes to the previous handler so the
            // platform's normal crash handling still runs.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    // Reads ANR / crash exit reasons from the OS (API 30+) and sends them to the backend.
    // Uses a timestamp stored in SharedPreferences to process each entry only once.
    fun reportExitReasons(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val am = context.getSystemService(ActivityManager::class.java) ?: return
            val prefs = context.getSharedPreferences(PREFS_CRASH, Context.MODE_PRIVATE)
            val lastBatchTs = prefs.getLong(KEY_LAST_EXIT_REASON_TS, 0L)
            // Asks for at most 5 records for this package; pid 0 means records from any process.
            val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, 5)
            // Example: with a stored watermark of 100 and records at 300 (ANR), 200 (an unlisted
            // reason) and 90, only 300 is logged. The record at 200 is skipped but still feeds
            // maxTs, 90 is ignored, and 300 is saved.
            var maxTs = lastBatchTs
            for (exit in exits) {
                if (exit.timestamp <= lastBatchTs) continue
                // Reasons outside these five are not reported but still advance the watermark, so
                // they are not examined again.
                val errorCode = when (exit.reason) {
                    android.app.ApplicationExitInfo.REASON_ANR              -> "EXIT_ANR"
                    android.app.ApplicationExitInfo.REASON_CRASH_NATIVE     -> "EXIT_CRASH_NATIVE"
                    android.app.ApplicationExitInfo.REASON_CRASH            -> "EXIT_CRASH"
                    android.app.ApplicationExitInfo.REASON_LOW_MEMORY       -> "EXIT_LOW_MEMORY"
                    android.app.ApplicationExitInfo.REASON_SIGNALED         -> "EXIT_SIGNALED"
                    else -> { if (exit.timestamp > maxTs) maxTs = exit.timestamp; continue }
                }
                log(context, "system", errorCode, exit.description, mapOf(
                    "exit_timestamp" to exit.timestamp,
                    "importance"     to exit.importance,
                    "process_name"   to exit.processName
                ))
                if (exit.timestamp > maxTs) maxTs = exit.timestamp
            }
            // The watermark only moves forward and is written only when a newer record was seen.
            if (maxTs > lastBatchTs) {
                prefs.edit().putLong(KEY_LAST_EXIT_REASON_TS, maxTs).apply()
            }
        } catch (_: Exception) {}
    }

    /**
     * Crash and exit-reason state live in their own preferences file, apart from the one holding
     * the auth token.
     */
    private const val PREFS_CRASH = "client_logger_crash"
    private const val KEY_PENDING_CRASH = "pending_crash"
    private const val KEY_LAST_EXIT_REASON_TS = "last_exit_reason_ts"
}
