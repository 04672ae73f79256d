/*
 * Signs the user in either with a password form that posts to the auth API or by opening the site
 * in a browser with a random state value. The state value is saved in the shared preferences that
 * TokenBridgeActivity reads. On a successful password sign-in, the access and refresh tokens go
 * into those same preferences and Home opens. Any URL that was shared before sign-in then opens
 * the Add screen on top of Home.
 */
package com.meltano.link

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/** Sign-in with email and password, or through the site, which hands the tokens back to TokenBridgeActivity. */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val inputEmail: EditText = findViewById(R.id.inputEmail)
        val inputPassword: EditText = findViewById(R.id.inputPassword)
        val btnLogin: Button = findViewById(R.id.btnLogin)
        val btnGoogle: Button = findViewById(R.id.btnGoogle)
        val progress: ProgressBar = findViewById(R.id.loginProgress)
        val errorText: TextView = findViewById(R.id.errorText)

        fun showError(message: String) {
            errorText.text = message
            errorText.visibility = View.VISIBLE
        }

        btnLogin.setOnClickListener {
            val email = inputEmail.text.toString().trim()
            val password = inputPassword.text.toString()
            // The email is trimmed but the password is sent exactly as typed, so leading or
            // trailing spaces in a password still count.
            if (email.isEmpty() || password.isEmpty()) {
                showError("Enter your email and password.")
                return@setOnClickListener
            }
            errorText.visibility = View.GONE
            // The button stays disabled until the background result is handled, so repeated taps
            // cannot start overlapping requests.
            btnLogin.isEnabled = false
            progress.visibility = View.VISIBLE
            // The network call runs on a plain worker thread, and every view change is posted back
            // with runOnUiThread.
            thread {
                val tokens = login(email, password)
                runOnUiThread {
                    btnLogin.isEnabled = true
                    progress.visibility = View.GONE
                    if (tokens == null) showError("Wrong email or password.") else signedIn(tokens)
                }
            }
        }

        btnGoogle.setOnClickListener {
            // The site hands this one-time value back with the tokens (TokenBridgeActivity checks it).
            val state = java.util.UUID.randomUUID().toString()
            // The state is saved before the browser opens so TokenBridgeActivity has a value to
            // compare against, and each tap replaces the previous value.
            getSharedPreferences(TokenBridgeActivity.PREFS_NAME, MODE_PRIVATE).edit().putString(TokenBridgeActivity.KEY_STATE, state).apply()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Constants.SITE_ORIGIN}/login?state=$state")))
        }
    }

    /** The tokens for a right pair, or null. */
    private fun login(email: String, password: String): JSONObject? = try {
        // A non-2xx code, a body whose access_token is missing or blank, or any exception all
        // return null, so the user sees the same wrong-password message for each.
        val conn = URL("${Constants.API_BASE}/api/auth/login").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 10_000
        OutputStreamWriter(conn.outputStream).use {
            it.write(JSONObject().put("email", email).put("password", password).toString())
        }
        if (conn.responseCode in 200..299) {
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                .takeIf { it.optString("access_token").isNotBlank() }
        } else null
    } catch (e: Exception) {
        null
    }

    private fun signedIn(tokens: JSONObject) {
        // optString stores an empty refresh token when the response has none, but getString throws
        // if access_token is absent.
        getSharedPreferences(TokenBridgeActivity.PREFS_NAME, MODE_PRIVATE).edit()
            .putString(TokenBridgeActivity.KEY_TOKEN, tokens.getString("access_token"))
            .putString(TokenBridgeActivity.KEY_REFRESH, tokens.optString("refresh_token"))
            .apply()
        startActivity(Intent(this, HomeActivity::class.java))
        // A link shared before sign-in opens on the Add screen, over Home.
        intent.getStringExtra("pending_url")?.let { startActivity(Intent(this, AddBookmarkActivity::class.java).putExtra("url", it)) }
        // Finishing removes this screen from the back stack, so Back from Home does not return to
        // sign-in.
        finish()
    }
}
