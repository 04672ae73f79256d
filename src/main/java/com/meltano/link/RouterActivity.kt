/*
 * Picks the first screen from whether an auth token is stored in private preferences, then
 * finishes itself so only the chosen screen remains.
 */
package com.meltano.link

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

class RouterActivity : Activity() {

    companion object {
        private const val TAG = "AvanRouter"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("avanlink_prefs", MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        Log.d(TAG, "Token: ${if (token != null) "found (${token.length} chars)" else "null"}")

        // A null, empty or whitespace-only token sends the user to login. Only the home route
        // forwards the incoming extras.
        if (!token.isNullOrBlank()) {
            Log.d(TAG, "Routing to HomeActivity")
            val target = Intent(this, HomeActivity::class.java)
            intent?.extras?.let { target.putExtras(it) }
            startActivity(target)
        } else {
            Log.d(TAG, "Routing to LoginActivity")
            startActivity(Intent(this, LoginActivity::class.java))
        }

        finish()
    }
}
