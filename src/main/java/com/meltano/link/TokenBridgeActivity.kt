/*
 * Receives a sign-in callback link with query parameters at (access token), rt (optional refresh
 * token) and state. It stores the tokens only when state equals the value saved under KEY_STATE.
 * On a match it deletes that saved state so the link cannot be used twice, stores the tokens and
 * opens HomeActivity as a fresh task. The companion's refreshToken exchanges a refresh token for
 * new ones over HTTP and writes them to the same preferences file.
 */
package com.meltano.link

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class TokenBridgeActivity : Activity() {

    companion object {
        private const val TAG = "AvanTokenBridge"
        const val PREFS_NAME = "avanlink_prefs"
        const val KEY_TOKEN = "auth_token"
        const val KEY_REFRESH = "refresh_token"
        /** The one-time value of the site sign-in that LoginActivity started; the link back must carry it. */
        const val KEY_STATE = "site_sign_in_state"
        private const val API_BASE = "https://api.example"

        /**
         * This is a blocking network call, so it must run off the main thread. It returns the
         * refresh token to use next: the rotated one if the server sent one, otherwise the one
         * passed in. It returns null, storing nothing, on a non-2xx status, a blank or missing
         * access_token, or any exception.
         */
        fun refreshToken(context: Context, refreshToken: String): String? {
            return try {
                val url = URL("$API_BASE/api/auth/refresh")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 10000

                val body = JSONObject().put("refresh_token", refreshToken).toString()
                // use closes the writer, which sends the body before responseCode is read.
                OutputStreamWriter(conn.outputStream).use { it.write(body) }

                val code = conn.responseCode
                if (code in 200..299) {
                    val resp = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                    val json = JSONObject(resp)
                    // optString yields an empty string for a missing key, so the blank checks
                    // below also cover absent fields.
                    val newAccess = json.optString("access_token")
                    val newRefresh = json.optString("refresh_token")
                    if (newAccess.isNotBlank()) {
                        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        prefs.edit().apply {
                            putString(KEY_TOKEN, newAccess)
                            if (newRefresh.isNotBlank()) putString(KEY_REFRESH, newRefresh)
                            apply()
                        }
                        // Keep the old refresh token when the server does not rotate it
                        return if (newRefresh.isNotBlank()) newRefresh else refreshToken
                    }
                }
                null
            } catch (e: Exception) {
                Log.e(TAG, "Refresh error", e)
                null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val accessToken = intent?.data?.getQueryParameter("at")
        val refresh = intent?.data?.getQueryParameter("rt")
        Log.d(TAG, "Bridge triggered, token: ${if (accessToken != null) "found" else "null"}")
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Only the answer to the sign-in this app started counts, and only once.
        val state = prefs.getString(KEY_STATE, null)

        // A null stored state means no sign-in is pending, so every incoming link is ignored.
        // Removing the state in the same edit as the token save means a replayed link no longer
        // matches.
        if (accessToken != null && accessToken.isNotBlank() && state != null && state == intent?.data?.getQueryParameter("state")) {
            prefs.edit().apply {
                remove(KEY_STATE)
                putString(KEY_TOKEN, accessToken)
                if (refresh != null && refresh.isNotBlank()) putString(KEY_REFRESH, refresh)
                apply()
            }
            Log.d(TAG, "Token stored successfully (refresh: ${refresh != null})")
            Log.d(TAG, "Launching HomeActivity")
            val intent = Intent(this, HomeActivity::class.java)
            // Combined with NEW_TASK, CLEAR_TASK discards the existing task, so Back does not
            // return to earlier screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
        // Runs on every path, because the bridge never shows UI, whether or not the link was
        // accepted.
        finish()
    }
}
