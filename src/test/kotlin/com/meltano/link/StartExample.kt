package com.meltano.link

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubBackend

/**
 * The app's start, not a test (`mvn test -Pstart`, README): Robolectric plays the device, the stub backend
 * is up, and RouterActivity launches as the launcher would. It reports each screen it reaches (the activity,
 * its visible texts, a PNG in target/), then signs in with the seeded account as a person would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        freshBackend()
        val app: Context = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE).edit().clear().commit()

        val router = Robolectric.buildActivity(RouterActivity::class.java).setup().get()
        val login = open(shadowOf(router).nextStartedActivity) as LoginActivity
        report(login)

        val seeded = StubBackend.list("users").getJSONObject(0)
        login.findViewById<EditText>(R.id.inputEmail).setText(seeded.getString("email"))
        login.findViewById<EditText>(R.id.inputPassword).setText(seeded.getString("password"))
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitFor { login.isFinishing }
        val next = open(shadowOf(login).nextStartedActivity)
        val settled = System.currentTimeMillis() + 3_000
        waitFor { System.currentTimeMillis() > settled } // the screen's own calls answer
        report(next)
    }

    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun report(activity: Activity) {
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && (v.text.isNotBlank() || !v.hint.isNullOrBlank())) texts += if (v.text.isNotBlank()) v.text.toString() else "[${v.hint}]"
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("stub.out", "target"), "screen-${activity.javaClass.simpleName}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN ${activity.javaClass.simpleName}: ${texts.joinToString(" | ")}\n  picture: $png")
    }
}
