package com.meltano.link

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

/**
 * Android's HttpURLConnection sends PATCH; the JDK's, which the app gets under Robolectric, refuses it.
 * As the device would, the host lets it through.
 */
private val patchAllowed: Unit by lazy {
    val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
    val base = unsafe.staticFieldBase(field)
    val offset = unsafe.staticFieldOffset(field)
    @Suppress("UNCHECKED_CAST")
    val methods = unsafe.getObject(base, offset) as Array<String>
    if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
}

/** The stub backend, fresh from its seed, and the seeded account's id. */
fun freshBackend(): String {
    patchAllowed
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

/**
 * Runs the main looper until [this] has opened a screen for a result, and takes it. The start's own
 * Home, which RouterActivity opened, is on the same list and doesn't count.
 */
fun Activity.openedForResult(): Intent {
    waitFor { shadowOf(this).peekNextStartedActivityForResult()?.intent?.component?.className.let { it != null && it != HomeActivity::class.java.name } }
    return shadowOf(this).nextStartedActivityForResult.intent
}

/** Home's bookmark list. */
val HomeActivity.list: RecyclerView get() = findViewById(R.id.recyclerView)

/** The row at [position], the list laid out tall enough to bind every loaded row. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 40000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** A pull to refresh, as the user's swipe ends it. */
fun SwipeRefreshLayout.pull() {
    isRefreshing = true
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Runs [block] and returns what other threads left uncaught meanwhile: a worker's crash. */
fun uncaught(block: () -> Unit): List<Throwable> {
    val caught = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> caught += e }
    try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(previous) }
    return caught.toList()
}
