/*
 * Robolectric tests drive the Home dashboard, the sharing tab, the alerts screen and FcmService
 * against StubBackend, checking both what the views show and what the stub's lists hold
 * afterwards. Each test calls signIn, seeds or edits stub rows through the lookup helpers, then
 * builds the activity or service and uses waitFor before asserting, because loads and writes
 * finish after the click that starts them. Section counts and card titles follow from the seeded
 * reminders and bookmarks plus the rows a test adds. A test can change a stub row between two
 * loads to check that the second load shows it.
 */
package com.meltano.link

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend
import stubs.objects

@RunWith(RobolectricTestRunner::class)
class RemindersSharingAlertsTest {

    /**
     * A getter rather than a stored value, so each access reads the application Robolectric has
     * set up for the running test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** The seeded reminders point at bm-01..bm-05, the Home list's seeded bookmarks, named here. */
    private fun signInWithBookmarks() {
        signIn()
        // n runs 1..5, giving ids bm-01 to bm-05, so the padded form only holds for single digits.
        // Card titles and alert rows below are checked against these names.
        for (n in 1..5) bookmark("bm-0$n").put("title", "Bookmark $n")
    }

    /**
     * first throws if no row has the id, so a wrong id fails the test at the lookup rather than at
     * a later assertion.
     */
    private fun reminder(id: String) = StubBackend.list("reminders").objects().first { it.getString("id") == id }
    private fun bookmark(id: String) = StubBackend.list("bookmarks").objects().first { it.getString("id") == id }

    /**
     * setup takes the activity through create, start and resume, so its views exist and its first
     * loads have begun when it is returned.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Every section includes the same layout, so the RecyclerView is looked up inside the
     * section's own view; looking up sectionRecyclerView from the activity would find only one of
     * them.
     */
    private fun section(home: HomeActivity, id: Int): RecyclerView =
        home.findViewById<View>(id).findViewById(R.id.sectionRecyclerView)

    /**
     * findViewHolderForAdapterPosition returns null until the row is laid out, so the wait comes
     * first and the !! below follows a non-null check.
     */
    private fun card(rv: RecyclerView, position: Int = 0): View {
        waitFor { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Counts adapter items, including any loading row, not the views on screen.
     */
    private fun count(rv: RecyclerView) = rv.adapter!!.itemCount

    @Test
    fun reminderSectionsFillAndDoneDismissRescheduleMoveCards() {
        signInWithBookmarks()
        val home = home()
        // The dashboard tab starts the reminder load, and the sections stay empty until it
        // answers.
        home.findViewById<View>(R.id.navDashboard).performClick()
        val upcoming = section(home, R.id.sectionUpcoming)
        val missed = section(home, R.id.sectionMissed)
        val later = section(home, R.id.sectionLater)
        val attended = section(home, R.id.sectionAttended)
        val pending = section(home, R.id.sectionPending)
        // Pending holds two because it also lists the missed reminder; dismissing that one below
        // takes it out of both sections.
        waitFor { listOf(upcoming, missed, later, attended).all { count(it) == 1 } && count(pending) == 2 }
        // The week strip has one child per day.
        assertEquals(7, home.findViewById<LinearLayout>(R.id.weekStripDays).childCount)
        assertEquals("Bookmark 1", card(upcoming).findViewById<TextView>(R.id.cardTitle).text.toString())

        // The counts are asserted with no wait, so Done moves the card to Attended (1 to 2) at
        // once; only the server write to rem-1 is waited for.
        card(upcoming).findViewById<View>(R.id.btnDone).performClick()
        assertEquals(0, count(upcoming))
        assertEquals(2, count(attended))
        waitFor { reminder("rem-1").optString("user_action") == "done" }

        // A dismissed missed reminder leaves every section it was in.
        card(missed).findViewById<View>(R.id.btnDismiss).performClick()
        // Pending drops from 2 to 1 and Attended rises from 2 to 3, so one dismiss changes three
        // sections.
        assertEquals(0, count(missed))
        assertEquals(1, count(pending))
        assertEquals(3, count(attended))
        waitFor { reminder("rem-2").optString("user_action") == "dismissed" }

        // The old remind_at is kept so the wait below can tell when the new time has been written.
        val before = reminder("rem-3").getString("remind_at")
        card(later).findViewById<View>(R.id.btnRescheduleNextWeek).performClick()
        assertEquals(0, count(later))
        waitFor { reminder("rem-3").getString("remind_at") != before }
        // Whole hours divided by 24.0 give days: 168 hours gives 7.0 and passes, 190 hours gives
        // about 7.92 and fails the 6.0..7.5 window.
        val days = Duration.between(Instant.now(), Instant.parse(reminder("rem-3").getString("remind_at"))).toHours() / 24.0
        assertTrue("rescheduled $days days ahead", days in 6.0..7.5)
        waitFor { ShadowToast.getTextOfLatestToast() == "Reminder rescheduled" }

        // A fresh load shows what the server now holds. Bookmark 5's image is gone: its reused card shows no earlier one.
        waitFor { card(pending).findViewById<ImageView>(R.id.cardImage).drawable != null }
        // The wait just above makes sure the pending card first showed an image, so the null check
        // at the end shows the rebound card cleared it rather than never having loaded one.
        bookmark("bm-05").put("og_image", "https://bookmarks.example/gone.png")
        // A second tap reloads from the stub. Afterwards rem-3 is listed in Later again, Attended
        // keeps its 3 and Upcoming stays empty.
        home.findViewById<View>(R.id.navDashboard).performClick()
        waitFor { count(attended) == 3 && count(pending) == 1 && count(later) == 1 }
        assertEquals(0, count(upcoming))
        // A null drawable shows the reused view holder dropped the image bound for the earlier
        // data.
        assertNull(card(pending).findViewById<ImageView>(R.id.cardImage).drawable)
    }

    @Test
    fun sectionsPageByTenAndShowErrors() {
        signInWithBookmarks()
        // Twelve more rows (bm-6..bm-17, rem-6..rem-17) with remind_in_minutes from -3006 to -3017
        // all land in Pending, giving 2 seeded + 12 = 14 rows.
        for (n in 6..17) {
            StubBackend.list("bookmarks").put(JSONObject().put("id", "bm-$n").put("user_id", "user-1").put("title", "Bookmark $n"))
            StubBackend.list("reminders").put(JSONObject().put("id", "rem-$n").put("user_id", "user-1")
                .put("bookmark_id", "bm-$n").put("remind_in_minutes", -3000 - n))
        }
        // While this entry stays in failures, the reminders request answers 503, and the
        // empty-state text shows that code.
        StubBackend.failures["/api/reminders"] = 503
        val home = home()
        home.findViewById<View>(R.id.navDashboard).performClick()
        val empty = home.findViewById<View>(R.id.sectionPending).findViewById<TextView>(R.id.sectionEmptyState)
        waitFor { empty.visibility == View.VISIBLE }
        assertEquals("Error: 503", empty.text.toString())

        StubBackend.failures.clear()
        home.findViewById<View>(R.id.navDashboard).performClick()
        val pending = section(home, R.id.sectionPending)
        // 11 items means the first load stops at ten rows and adds one loading row after them.
        waitFor { count(pending) == 11 }   // a page of 10 and the loading row
        // Position 10 is the loading row, and scrolling to it is what asks for the next page.
        pending.scrollToPosition(10)
        waitFor { count(pending) == 14 }   // the rest, and no loading row
        // The error text is hidden again once rows are listed.
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun sharingTabListsSharedItemsAndStopSharingRemovesThemOnTheServer() {
        signInWithBookmarks()
        // Every bookmark is made private first, so bm-03 is the only bookmark the sharing tab can
        // list.
        StubBackend.list("bookmarks").objects().forEach { it.put("is_public", false) }
        bookmark("bm-03").put("is_public", true).put("share_slug", "k3y")
        val home = home()
        // Home's row of the shared link (third, newest first) has the shared look.
        waitFor { home.list.adapter!!.itemCount > 2 }
        // A lambda, so each call reads the row's current alpha; full alpha on btnPublishList is
        // the shared look checked before and after unsharing.
        val shared = { home.list.row(2).findViewById<View>(R.id.btnPublishList).alpha == 1f }
        assertTrue(shared())
        home.findViewById<View>(R.id.navSharing).performClick()
        val list = home.findViewById<LinearLayout>(R.id.sharingItemsList)
        waitFor { list.childCount == 3 }
        val labels = (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.sharedLabel).text.toString() }
        // Each label carries a mark for its kind; the folder and the tag come from the seeded
        // data.
        assertEquals(listOf("📁 Reading list", "# design", "🔗 Bookmark 3"), labels)

        // The share button starts a chooser that wraps the send intent, and the link text is built
        // from bm-03's share_slug.
        list.getChildAt(2).findViewById<View>(R.id.btnShareLink).performClick()
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra overload is deprecated on newer APIs, hence the
        // suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://share.example/l/k3y", send.getStringExtra(Intent.EXTRA_TEXT))

        // Row 0 is the folder; stopping its sharing removes the row, sets is_public false on
        // f-reading in the stub and shows a toast.
        list.getChildAt(0).findViewById<View>(R.id.btnStopSharing).performClick()
        waitFor { list.childCount == 2 }
        assertFalse(StubBackend.list("folders").objects().first { it.getString("id") == "f-reading" }.getBoolean("is_public"))
        assertEquals("Reading list unshared ✓", ShadowToast.getTextOfLatestToast())

        // After the folder is gone the bookmark is row 1 of two.
        list.getChildAt(1).findViewById<View>(R.id.btnStopSharing).performClick()
        waitFor { list.childCount == 1 }
        assertFalse(bookmark("bm-03").getBoolean("is_public"))
        // Home's row loses the shared look once the bookmark is unshared, so the lambda is polled
        // rather than checked once.
        waitFor { !shared() }
        // The last row is the tag; removing it empties the list and shows emptySharedText.
        list.getChildAt(0).findViewById<View>(R.id.btnStopSharing).performClick()
        waitFor { home.findViewById<View>(R.id.emptySharedText).visibility == View.VISIBLE }
        assertFalse(StubBackend.list("tags").objects().first { it.getString("id") == "tg-1" }.getBoolean("is_public"))
    }

    @Test
    fun alertBadgeCountsDueRemindersAndAlertsListsThemOpeningTheirBookmark() {
        signInWithBookmarks()
        val home = home()
        val badge = home.findViewById<TextView>(R.id.alertBadge)
        waitFor { badge.visibility == View.VISIBLE }
        // The badge reads 2, matching the two rows the alerts screen lists below for bm-02 and
        // bm-05.
        assertEquals("2", badge.text.toString())
        home.findViewById<View>(R.id.btnAlerts).performClick()
        assertEquals(AlertsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // The intent from btnAlerts is only recorded, so the alerts screen is built directly.
        val alerts = Robolectric.buildActivity(AlertsActivity::class.java).setup().get()
        // Rows are found as touchable TextViews under the decor view; the lambda walks the tree
        // again on each call because the rows arrive later.
        val rows = (alerts.window.decorView as android.view.ViewGroup).let { root ->
            { root.touchables.filterIsInstance<TextView>() }
        }
        waitFor { rows().size == 2 }
        assertTrue(rows()[0].text.startsWith("Bookmark 2"))
        assertTrue(rows()[1].text.startsWith("Bookmark 5"))
        rows()[1].performClick()
        val open = shadowOf(alerts).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, open.component!!.className)
        // The tapped row opens Home with the bookmark's id in open_bookmark_id.
        assertEquals("bm-05", open.getStringExtra("open_bookmark_id"))

        // One is done elsewhere: a pull to refresh brings the badge down.
        StubBackend.list("reminders").objects().filter { it.getString("bookmark_id") == "bm-02" }.forEach { it.put("user_action", "done") }
        home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).pull()
        waitFor { badge.text.toString() == "1" }
    }

    /**
     * Reads the notifications posted so far from the shadow NotificationManager.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Builds a data-only message from the given key and value pairs, the shape onMessageReceived
     * receives here.
     */
    private fun push(vararg data: Pair<String, String>): RemoteMessage =
        RemoteMessage.Builder("sender@fcm.example").apply { data.forEach { addData(it.first, it.second) } }.build()

    @Test
    fun reminderPushOpensItsBookmarkAndOtherPushesOpenAlerts() {
        signIn()
        val service = Robolectric.buildService(FcmService::class.java).create().get()
        // A push of type reminder carries the bookmark id and the notification's title and body.
        service.onMessageReceived(push("type" to "reminder", "bookmark_id" to "bm-02",
            "notification_title" to "Time to read", "notification_body" to "Bookmark 2"))
        waitFor { notifications().size == 1 }
        val reminder = notifications()[0]
        assertEquals("Time to read", reminder.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the intent wrapped by the notification's PendingIntent, so the tap target
        // can be checked without sending it.
        val tap = shadowOf(reminder.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, tap.component!!.className)
        assertEquals("bm-02", tap.getStringExtra("open_bookmark_id"))

        service.onMessageReceived(push("type" to "digest"))
        waitFor { notifications().size == 2 }
        // Compared by identity, so the test does not rely on the order allNotifications returns.
        val plain = notifications().first { it !== reminder }
        assertEquals("New Alert", plain.extras.getString(Notification.EXTRA_TITLE))
        // A push that is not a reminder gets the title New Alert and opens the alerts screen.
        assertEquals(AlertsActivity::class.java.name, shadowOf(plain.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun newPushTokenIsRegisteredWithTheBackend() {
        signIn()
        // The token is passed straight to onNewToken.
        Robolectric.buildService(FcmService::class.java).create().get().onNewToken("device-token-1")
        waitFor { StubBackend.list("push_tokens").objects().any { it.optString("token") == "device-token-1" } }
        // single() also checks that exactly one token row was stored, for user-1.
        assertEquals("user-1", StubBackend.list("push_tokens").objects().single().getString("user_id"))
    }
}
