package com.meltano.link

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import kotlin.concurrent.thread

/** The app's main screen. */
class HomeActivity : BaseActivity() {

    companion object {
        private const val REQ_CONSENT = 2001
    }

    lateinit var apiClient: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ClientLogger.installCrashHandler(this)
        ClientLogger.flushPendingCrash(this)
        ClientLogger.reportExitReasons(this)
        setContentView(R.layout.activity_home)
        apiClient = makeApiClient()
        checkConsent()
    }

    /** The theme chosen in Settings shows on return. */
    override fun onResume() {
        super.onResume()
        findViewById<View>(R.id.rootLayout).setBackgroundColor(ThemeManager.bgPage(this))
        findViewById<TextView>(R.id.appNameText).setTextColor(ThemeManager.colorText(this))
    }

    /** Consent is asked for while the profile says it has not been given. */
    private fun checkConsent() = thread {
        val res = apiClient.get("/api/profile")
        if (res.ok && !res.json().optBoolean("consent_given")) {
            runOnUiThread { startActivityForResult(Intent(this, ConsentActivity::class.java), REQ_CONSENT) }
        }
    }
}
