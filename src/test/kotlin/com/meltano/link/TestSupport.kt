package com.meltano.link

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

/** The stub backend, fresh from its seed, and the seeded account's id. */
fun freshBackend(): String {
    StubBackend.start()
    StubBackend.reset()
    return StubBackend.list("users").getJSONObject(0).getString("id")
}

/** Signs the seeded account in as LoginActivity would, with an access token that lives [ttlSeconds]. */
fun signIn(ttlSeconds: Long = 3600, refresh: String? = null): Context {
    val userId = freshBackend()
    val context: Context = RuntimeEnvironment.getApplication()
    context.getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE).edit()
        .putString("auth_token", StubBackend.issueAccessToken(userId, ttlSeconds))
        .putString("refresh_token", refresh ?: StubBackend.issueRefreshToken(userId))
        .commit()
    return context
}

/** Runs the main looper until [done] holds: background threads post their results to it. */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}
