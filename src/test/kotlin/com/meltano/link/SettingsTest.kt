/*
 * Robolectric tests of SettingsActivity against StubBackend: the profile's name, language and push
 * state, saving changes, the plan card's usage counts, the upgrade request, and theme picks seen
 * on Home. Helpers walk the whole view tree from the decor view and find views by their visible
 * text, so the tests depend on labels and row layout, not view ids. Each screen is opened through
 * open, which waits until answered holds so no request from it can land in a later test. Tests
 * change the stub's user and lists before opening the screen and read them back after a change.
 */
package com.meltano.link

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    // Home's btnSettings and the 402 card start it with no extras. It is returned once its requests have answered.
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { waitFor { it.answered() } }

    /**
     * Depth-first pre-order: the view first, then each child's subtree in child order; a view that
     * is not a ViewGroup yields only itself.
     */
    private fun tree(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Every TextView's text in tree order, including buttons and switches, which extend TextView.
     */
    private fun SettingsActivity.texts() = tree(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Matches the whole text exactly and throws if no TextView has it.
     */
    private fun SettingsActivity.view(text: String) = tree(window.decorView).filterIsInstance<TextView>().first { it.text == text }
    /**
     * single() throws unless the screen holds exactly one Switch.
     */
    private fun SettingsActivity.pushSwitch() = tree(window.decorView).filterIsInstance<Switch>().single()

    /** The value beside a label in its row. */
    private fun SettingsActivity.valueOf(label: String) = ((view(label).parent as ViewGroup).getChildAt(1) as TextView).text.toString()

    /**
     * The screen's four requests have answered, so none lands in a later test: the name, the language and the
     * plan's rows are shown, and the push switch has the listener that only the answer sets.
     */
    private fun SettingsActivity.answered() = valueOf("Display name") != "…" && valueOf("Language") != "…" && "Published" in texts() &&
        CompoundButton::class.java.getDeclaredField("mOnCheckedChangeListener").apply { isAccessible = true }.get(pushSwitch()) != null

    /**
     * The stub's user-1 row, read on each access; !! fails the test if the user does not exist.
     */
    private val user get() = StubBackend.user("user-1")!!

    @Test
    fun showsTheProfilesNameLanguageAndPushState() {
        signIn()
        val settings = open()
        // The profile arrives later, so both the name and the switch state are awaited.
        waitFor { settings.valueOf("Display name") == "Robin Reader" && settings.pushSwitch().isChecked }
        // Spanish is in the server's list, so the saved language stands.
        waitFor { settings.valueOf("Language") == "Spanish" }
    }

    @Test
    fun pushSwitchAndPickedLanguageAreSavedAndShownOnReopening() {
        signIn()
        val settings = open()
        val push = settings.pushSwitch()
        waitFor { push.isChecked && settings.valueOf("Language") == "Spanish" }

        // Setting isChecked fires the change listener, which answered requires to be set, so this
        // saves; the wait reads push_enabled on the stub user.
        push.isChecked = false
        waitFor { !user.getBoolean("push_enabled") }

        (settings.view("Language").parent as View).performClick()
        // Item 1 of the language dialog is Hindi, and the profile stores the name as shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        waitFor { settings.valueOf("Language") == "Hindi" }
        assertEquals("Hindi", user.getJSONObject("preferences").getString("preferred_language"))

        // A fresh screen reads the saved values back from the stub, not from the first screen's
        // views.
        val again = open()
        waitFor { again.valueOf("Language") == "Hindi" && again.valueOf("Display name") == "Robin Reader" }
        assertFalse(again.pushSwitch().isChecked)

        // A refused save keeps the shown language and says so.
        StubBackend.failures["/api/profile"] = 500
        (again.view("Language").parent as View).performClick()
        // While /api/profile answers 500 the pick is refused, so the toast shows and the label
        // keeps Hindi.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor { ShadowToast.getTextOfLatestToast() == "Couldn't save language" }
        assertEquals("Hindi", again.valueOf("Language"))
    }

    @Test
    fun planCardShowsTheFreePlanWithUsageCountedFromTheData() {
        signIn()
        // These lists replace the seeded ones. b1, b3 and f1 are public, with b3 under another
        // user, and Published is expected to read 2 of 10; only b1 has a non-null price_track,
        // which gives Price Tracked 1 of 5.
        StubBackend.db.put("bookmarks", JSONArray()
            .put(JSONObject().put("id", "b1").put("is_public", true).put("price_track", JSONObject().put("current_price", 999)))
            .put(JSONObject().put("id", "b2").put("is_public", false).put("price_track", JSONObject.NULL))
            .put(JSONObject().put("id", "b3").put("user_id", "someone-else").put("is_public", true)))
        StubBackend.db.put("folders", JSONArray().put(JSONObject().put("id", "f1").put("user_id", "user-1").put("is_public", true)))
        StubBackend.db.put("tags", JSONArray().put(JSONObject().put("id", "t1").put("is_public", false)))
        // Two pinned links and one pinned folder give Link Pins 2 of 2 and Folder Pins 1 of 2.
        user.put("pins", JSONObject().put("links", JSONArray().put("https://a.example").put("https://b.example"))
            .put("folders", JSONArray().put("f1")))

        val settings = open()
        waitFor { "Published" in settings.texts() }
        assertTrue("Free" in settings.texts())
        assertEquals("2 / 10", settings.valueOf("Published"))
        assertEquals("1 / 5", settings.valueOf("Price Tracked"))
        assertEquals("1 / 2", settings.valueOf("Folder Pins"))
        assertEquals("2 / 2", settings.valueOf("Link Pins"))
        assertEquals(View.VISIBLE, settings.view("Upgrade to Pro").visibility)
    }

    @Test
    fun upgradeRequestIsSentAndThePlanStaysFree() {
        signIn()
        val settings = open()
        val upgrade = settings.view("Upgrade to Pro")
        waitFor { upgrade.visibility == View.VISIBLE }
        // The click posts a row to upgrade_requests and shows a toast.
        upgrade.performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Upgrade request sent") == true }
        assertEquals("user-1", StubBackend.list("upgrade_requests").getJSONObject(0).getString("user_id"))

        // Reopening still shows Free and the upgrade button, so the request does not change the
        // plan.
        val again = open()
        waitFor { "Published" in again.texts() }
        assertTrue("Free" in again.texts())
        assertEquals(View.VISIBLE, again.view("Upgrade to Pro").visibility)

        StubBackend.failures["/api/profile/upgrade-request"] = 500
        again.view("Upgrade to Pro").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Failed to send request (500)" }
        // The failed second request adds no row, so the count stays 1.
        assertEquals(1, StubBackend.list("upgrade_requests").length())
    }

    @Test
    fun themeAndAccentChosenHereShowOnHome() {
        signIn()
        val settings = open()
        // Each pick repaints the screen, which asks again.
        settings.view("Dark").performClick()
        // Each wait lets the repainted screen's requests answer before the next pick.
        waitFor { settings.answered() }
        settings.view("Emerald").performClick()
        waitFor { settings.answered() }
        // Home is built after both picks and is expected to show them in its background, app name
        // colour and accent.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(0xFF0F0F14.toInt(), (home.findViewById<View>(R.id.rootLayout).background as ColorDrawable).color)
        assertEquals(0xFFFFFFFF.toInt(), home.findViewById<TextView>(R.id.appNameText).currentTextColor)
        assertEquals(0xFF10B981.toInt(), ThemeManager.getAccentColor(home))
        // The warm theme's own fonts load from the assets.
        settings.view("Warm").performClick()
        waitFor { settings.answered() }
        // assertNotSame compares references only, so any typeface other than the built-in SERIF
        // and MONOSPACE objects passes.
        assertNotSame(Typeface.SERIF, ThemeManager.getTitleTypeface(settings))
        assertNotSame(Typeface.MONOSPACE, ThemeManager.getMonoTypeface(settings))
    }
}
