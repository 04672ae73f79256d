package com.meltano.link

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's signed-in screens: an ApiClient that carries the stored token, refreshes it once
 * on a 401, and signs out to LoginActivity when the refresh is refused.
 */
open class BaseActivity : AppCompatActivity() {

    fun makeApiClient(): ApiClient {
        val prefs = getSharedPreferences(TokenBridgeActivity.PREFS_NAME, MODE_PRIVATE)
        return ApiClient(
            this,
            getToken = { prefs.getString(TokenBridgeActivity.KEY_TOKEN, null) },
            onAuthError = { onAuthError() },
            // One refresh at a time: a refresh token is spent once, so a call that waited reads the new one.
            onRefreshToken = {
                synchronized(BaseActivity::class.java) {
                    prefs.getString(TokenBridgeActivity.KEY_REFRESH, null)
                        ?.let { TokenBridgeActivity.refreshToken(this, it) }
                }
            }
        )
    }

    /** The session is over: the tokens go and the user signs in again. */
    open fun onAuthError() {
        getSharedPreferences(TokenBridgeActivity.PREFS_NAME, MODE_PRIVATE).edit()
            .remove(TokenBridgeActivity.KEY_TOKEN)
            .remove(TokenBridgeActivity.KEY_REFRESH)
            .apply()
        startActivity(Intent(this, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
