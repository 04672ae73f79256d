/*
 * Robolectric tests of start-up routing, password and site sign-in, token refresh, consent and
 * client error reporting, run against StubBackend. State passes through the avanlink_prefs
 * SharedPreferences, whose auth_token and refresh_token keys the tests write and clear to set up a
 * case and read to check what the app stored. Robolectric records started activities instead of
 * launching them, so each step builds the next activity itself from the recorded or a handmade
 * intent. The site sign-in test also talks to the site's form over HttpURLConnection and follows
 * its redirect by hand.
 */
package com.meltano.link

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The routing and sign-in checks read the tokens from this file.
     */
    private val prefs get() = app.getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE)

    private fun routeFrom(token: String?): Intent {
        // putString with null removes the key; commit writes synchronously, so the router sees the
        // value when it starts.
        prefs.edit().putString("auth_token", token).commit()
        val start = Intent(app, RouterActivity::class.java).putExtra("open_bookmark_id", "b1")
        // The router is expected to finish during setup, and the intent it started is returned.
        val router = Robolectric.buildActivity(RouterActivity::class.java, start).setup().get()
        assertTrue(router.isFinishing)
        return shadowOf(router).nextStartedActivity
    }

    @Test
    fun launchRoutesByTokenAndHandsExtrasToHomeOnly() {
        val login = routeFrom(null)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertNull(login.getStringExtra("open_bookmark_id"))
        // A token of only spaces routes to Login just as a missing one does.
        assertEquals(LoginActivity::class.java.name, routeFrom("  ").component!!.className)
        val home = routeFrom("a.b.c")
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // Only the Home route receives open_bookmark_id; the Login intent from a null token
        // carries none.
        assertEquals("b1", home.getStringExtra("open_bookmark_id"))
    }

    private fun tryLogin(email: String, password: String): LoginActivity {
        // Each attempt starts from a fresh backend and empty prefs, so an earlier attempt's tokens
        // cannot make it pass.
        freshBackend()
        prefs.edit().clear().commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.inputEmail).setText(email)
        login.findViewById<EditText>(R.id.inputPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun seededPairSignsInToHome() {
        val login = tryLogin("reader@link.example", "letmein-42")
        waitFor { login.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The stored token names user-1, checked through extractUserId.
        assertEquals("user-1", ApiClient.extractUserId(prefs.getString("auth_token", null)!!))
        assertTrue(prefs.getString("refresh_token", null)!!.isNotBlank())
    }

    @Test
    fun wrongPairOrEmptyFieldShowsErrorAndStays() {
        val wrong = tryLogin("reader@link.example", "nope")
        val error = wrong.findViewById<TextView>(R.id.errorText)
        waitFor { error.visibility == View.VISIBLE }
        assertFalse(wrong.isFinishing)
        assertNull(prefs.getString("auth_token", null))

        val empty = tryLogin("reader@link.example", "")
        // The empty password is refused with no wait, and no activity is started.
        assertEquals(View.VISIBLE, empty.findViewById<TextView>(R.id.errorText).visibility)
        assertNull(shadowOf(empty).nextStartedActivity)
    }

    @Test
    fun siteSignInOpensTheSiteAndItsLinkBackStoresTheTokens() {
        freshBackend()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.btnGoogle).performClick()
        val browser = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // btnGoogle opens the site in a view intent for app.example.
        assertEquals("app.example", browser.data!!.host)
        // The browser, not the app, opens the site's page.
        assertNull(app.packageManager.resolveActivity(browser, 0))

        // The site's form: a wrong pair gets the form again, the right one is sent to the link back.
        fun signInOnSite(password: String) = (URL(browser.data.toString()).openConnection() as HttpURLConnection).run {
            // Redirects are not followed, so the 302 and its Location header can be read.
            instanceFollowRedirects = false
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("email=reader%40link.example&password=$password".toByteArray()) }
            responseCode to getHeaderField("Location")
        }
        // A wrong pair answers 200 with no Location, the form again.
        assertEquals(200 to null, signInOnSite("nope"))
        val (code, back) = signInOnSite("letmein-42")
        assertEquals(302, code)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(back))
        // The Location URL resolves to TokenBridgeActivity, so the link back comes to this app.
        assertEquals(TokenBridgeActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)

        // Building the bridge with that link stores both tokens and starts Home.
        val bridge = Robolectric.buildActivity(TokenBridgeActivity::class.java, link).setup().get()
        assertEquals("user-1", ApiClient.extractUserId(prefs.getString("auth_token", null)!!))
        assertTrue(prefs.getString("refresh_token", null)!!.isNotBlank())
        assertEquals(HomeActivity::class.java.name, shadowOf(bridge).nextStartedActivity.component!!.className)

        // A link back that the sign-in now under way did not ask for (here the used one) signs nobody in.
        prefs.edit().clear().commit()
        // A new site sign-in is started before the old link is replayed.
        login.findViewById<Button>(R.id.btnGoogle).performClick()
        assertEquals("app.example", shadowOf(login).nextStartedActivity.data!!.host)
        val replayed = Robolectric.buildActivity(TokenBridgeActivity::class.java, link).setup().get()
        assertNull(prefs.getString("auth_token", null))
        assertNull(shadowOf(replayed).nextStartedActivity)

        prefs.edit().clear().commit()
        // A link with rt but no access token stores nothing and starts nothing.
        val noToken = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/auth/callback?rt=ref"))
        val idle = Robolectric.buildActivity(TokenBridgeActivity::class.java, noToken).setup().get()
        assertNull(prefs.getString("refresh_token", null))
        assertNull(shadowOf(idle).nextStartedActivity)
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCallRetried() {
        // The negative lifetime makes the stored token already expired.
        signIn(ttlSeconds = -10)
        val expired = prefs.getString("auth_token", null)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The call answers 200 with the profile even though the token was expired, and the stored
        // token is a different one afterwards.
        val res = home.makeApiClient().get("/api/profile")
        assertEquals(200, res.code)
        assertEquals("Robin Reader", res.json().getString("display_name"))
        assertTrue(prefs.getString("auth_token", null) != expired)
        assertFalse(home.isFinishing)
    }

    @Test
    fun refusedRefreshSignsOutToLogin() {
        // An expired token with a refresh token the stub does not know ends in sign-out.
        signIn(ttlSeconds = -10, refresh = "unknown")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Signing out removes the stored token as well as returning to Login.
        assertNull(prefs.getString("auth_token", null))
    }

    @Test
    fun homeAsksForConsentAndAgreeingPostsIt() {
        signIn()
        StubBackend.user("user-1")!!.put("consent_given", false)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // With consent_given false, Home opens ConsentActivity for a result.
        assertEquals(ConsentActivity::class.java.name, home.openedForResult().component!!.className)

        val consent = Robolectric.buildActivity(ConsentActivity::class.java).setup().get()
        val agree = consent.findViewById<Button>(R.id.btnAgree)
        consent.findViewById<CheckBox>(R.id.checkAge).isChecked = true
        // Agree stays disabled until both the age and the terms boxes are checked.
        assertFalse(agree.isEnabled)
        consent.findViewById<CheckBox>(R.id.checkTerms).isChecked = true
        assertTrue(agree.isEnabled)

        StubBackend.failures["/api/user/consent"] = 500
        agree.performClick()
        // A failed save enables Agree again and keeps the screen open with a toast.
        waitFor { agree.isEnabled }
        assertFalse(consent.isFinishing)
        assertEquals("Failed to save consent. Please try again.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        StubBackend.failures.clear()
        agree.performClick()
        waitFor { consent.isFinishing }
        // A saved consent finishes with RESULT_OK and sets consent_given on the stub user.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(consent).resultCode)
        assertTrue(StubBackend.user("user-1")!!.getBoolean("consent_given"))
    }

    @Test
    fun loggedErrorsAndAFlushedCrashReachTheBackend() {
        signIn()
        ClientLogger.log(app, "Reader", "LOAD_FAILED", "timeout")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Installs the app's handler as the default, replacing the one saved above.
        ClientLogger.installCrashHandler(app)
        try {
            // The handler is called directly; the catch ignores whatever it throws or passes on,
            // and finally puts back the earlier handler so later tests are not affected.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } catch (_: Throwable) {
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        // The reports are awaited only after Home is built.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val reports = { StubBackend.list("client_errors").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
        // At least two, since other reports may also arrive; the checks below look for the logged
        // error and the crash by their error codes.
        waitFor { reports().size >= 2 }
        assertTrue(reports().any { it.getString("error_code") == "LOAD_FAILED" && it.getString("user_id") == "user-1" })
        assertTrue(reports().any { it.getString("error_code") == "APP_CRASH" && it.getString("error_message") == "boom" })
    }
}
