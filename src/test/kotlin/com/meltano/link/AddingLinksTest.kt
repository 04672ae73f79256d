package com.meltano.link

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.StubBackend
import stubs.objects

@RunWith(RobolectricTestRunner::class)
class AddingLinksTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE)
    private var seeded = emptySet<String>()
    /** The bookmarks saved in this test. */
    private fun bookmarks() = StubBackend.list("bookmarks").objects().filter { it.getString("id") !in seeded }
    private fun seeded() { seeded = StubBackend.list("bookmarks").objects().map { it.getString("id") }.toSet() }

    /** WorkManager as its own testing library sets it up, with a fresh in-memory database; its tasks keep one thread. */
    private fun testWorkManager() {
        // The device is online: work that needs a network runs (WorkManager asks for a validated one).
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        val config = Configuration.Builder().setTaskExecutor(Executors.newSingleThreadExecutor()).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    /** The refresh token the enrichment work for [bookmarkId] was queued with. */
    private fun queuedRefreshToken(bookmarkId: String): String? {
        val db = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        return db.getWorkSpec(db.getWorkSpecIdAndStatesForName("enrich_$bookmarkId").single().id)!!.input.getString("refresh_token")
    }

    private fun walk(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> Activity.views(): List<T> = walk(window.decorView).filterIsInstance<T>()

    private fun share(intent: Intent): ShareActivity {
        val share = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        waitFor { share.isFinishing }
        return share
    }

    private fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    private fun png(name: String): Uri {
        val image = java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val out = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }
        return file(name, out.toByteArray())
    }

    @Test
    fun linkSharedBeforeSignInIsAddedIntoAFolderWithAnIntentAndEnriched() {
        freshBackend()
        seeded()
        prefs.edit().clear().commit()
        testWorkManager()
        StubBackend.list("folders").put(JSONObject().put("id", "f-weekend").put("name", "Weekend").put("user_id", "user-1"))
        StubBackend.db.put("pages", JSONObject().put("slow-reading", "<html><head><title>On Slow Reading</title>" +
            "<meta property=\"og:image\" content=\"https://www.app.example/pages/slow.png\"></head><body>Read slowly.</body></html>"))
        val url = "https://www.app.example/pages/slow-reading"

        // Shared while signed out: sign-in first, then the Add screen with the link.
        val share = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url))
        val toLogin = shadowOf(share).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        login.findViewById<EditText>(R.id.inputEmail).setText("reader@link.example")
        login.findViewById<EditText>(R.id.inputPassword).setText("letmein-42")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor { login.isFinishing }
        val toAdd = shadowOf(login).nextStartedActivity
        assertEquals(AddBookmarkActivity::class.java.name, toAdd.component!!.className)
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)

        val add = Robolectric.buildActivity(AddBookmarkActivity::class.java, toAdd).setup().get()
        val field = add.views<EditText>().single()
        val save = add.views<TextView>().single { it.text == "Save Bookmark" }
        assertEquals(url, field.text.toString())

        // An empty URL is refused: nothing is sent and the screen stays.
        field.setText("   ")
        save.performClick()
        assertFalse(add.isFinishing)
        assertTrue(save.isEnabled)
        assertTrue(bookmarks().isEmpty())

        field.setText(url)
        val folders = add.views<Spinner>().single()
        waitFor { folders.adapter != null }
        folders.setSelection((0 until folders.adapter.count).single { folders.adapter.getItem(it) == "Weekend" })
        add.views<TextView>().single { it.tag == "read" }.performClick()
        save.performClick()
        waitFor { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)

        val saved = bookmarks().single()
        assertEquals(url, saved.getString("url"))
        assertEquals("f-weekend", saved.getJSONArray("folder_ids").getString(0))
        assertEquals("intent-read", saved.getJSONArray("tags").getJSONObject(0).getString("slug"))
        waitFor { saved.optString("title") == "On Slow Reading" }
        assertEquals("https://www.app.example/pages/slow.png", saved.getString("og_image"))
    }

    @Test
    fun sharingImagesAUrlATextAPdfAndAVideoEachSaveOnTheServer() {
        signIn(ttlSeconds = -10)
        seeded()
        testWorkManager()
        val firstRefresh = prefs.getString("refresh_token", null)

        // Two images with an expired token: one refresh, and the new refresh token goes to every worker.
        share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(png("a.png"), png("b.png"))))
        val images = bookmarks().filter { it.getString("type") == "image" }
        assertEquals(2, images.size)
        assertTrue(images.all { it.getInt("batch_image_count") == 2 && it.getInt("image_size") > 0 })
        val newRefresh = prefs.getString("refresh_token", null)
        assertNotEquals(firstRefresh, newRefresh)
        waitFor { images.all { it.optBoolean("enriched") } }
        images.forEach { assertEquals(newRefresh, queuedRefreshToken(it.getString("id"))) }

        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.app.example/pages/moss"))
        assertEquals(1, bookmarks().count { it.getString("type") == "link" && it.getString("url") == "https://www.app.example/pages/moss" })

        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Call the framer about oak\nand ask for a quote"))
        val note = StubBackend.list("notes").objects().single { it.optString("content").startsWith("Call the framer") }
        assertEquals("Call the framer about oak\nand ask for a quote", note.getString("content"))
        waitFor { note.optBoolean("enriched") }

        val pdf = "%PDF-1.4\n1 0 obj << /Title (Field Notes on Moss) /Author (R. Reader) >> endobj\n%%EOF\n"
        share(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, file("moss.pdf", pdf.toByteArray())))
        val savedPdf = bookmarks().single { it.getString("type") == "pdf" }
        assertEquals(pdf.length, savedPdf.getInt("file_size"))
        waitFor { savedPdf.optString("title") == "Field Notes on Moss" }

        val video = file("clip.mp4", ByteArray(2048) { it.toByte() })
        ShadowMediaMetadataRetriever.addFrame(app, video, 0, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
        share(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video))
        val savedVideo = bookmarks().single { it.getString("type") == "video" }
        assertEquals(5, savedVideo.getInt("frame_count"))
        val copy = File(Uri.parse(savedVideo.getString("local_video_path")).path!!)
        assertEquals(2048L, copy.length())
        waitFor { savedVideo.optBoolean("enriched") }
    }

    @Test
    fun instagramLinkAddedInTheAppComesFirstAndGetsItsCaption() {
        signIn()
        seeded()
        testWorkManager()
        val url = "https://www.instagram.com/p/CyBreadLoaf2/?igsh=x"
        val add = Robolectric.buildActivity(AddBookmarkActivity::class.java, Intent(app, AddBookmarkActivity::class.java).putExtra("url", url)).setup().get()
        add.views<TextView>().single { it.text == "Save Bookmark" }.performClick()
        waitFor { bookmarks().singleOrNull()?.optBoolean("enriched") == true }

        // Home lists it first (newest), and its row shows the post's caption once the enricher has it.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val caption = "Sourdough, day three: \"ear\" finally opened.\nRecipe in bio."
        waitFor(30_000) { home.list.adapter!!.itemCount > 0 && home.list.row(0).findViewById<TextView>(R.id.title).text.toString() == caption }
        assertEquals(caption, bookmarks().single().getString("title"))
    }
}
