/*
 * Collects age and terms confirmation, posts the consent to the server, and finishes with
 * RESULT_OK. Both boxes must be checked to enable the agree button. Tapping it disables the button
 * and posts on a background thread, then returns to the UI thread to either finish or restore the
 * button with a toast. Back presses are ignored, so the screen closes only after a successful
 * save.
 */
package com.meltano.link

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import kotlin.concurrent.thread

class ConsentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent)

        val checkAge: CheckBox = findViewById(R.id.checkAge)
        val checkTerms: CheckBox = findViewById(R.id.checkTerms)
        val btnAgree: Button = findViewById(R.id.btnAgree)
        val linkTerms: TextView = findViewById(R.id.linkTerms)
        val linkPrivacy: TextView = findViewById(R.id.linkPrivacy)

        // Make "Terms" tappable
        linkTerms.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Constants.API_BASE}/terms")))
        }
        // Make "Privacy Policy" tappable
        linkPrivacy.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Constants.API_BASE}/privacy")))
        }

        // Both checkbox listeners call this. The tint is chosen from the isEnabled value set on
        // the line above, so the two steps must stay in this order.
        fun updateButton() {
            btnAgree.isEnabled = checkAge.isChecked && checkTerms.isChecked
            // Toggle between accent colour (enabled) and dim grey (disabled)
            btnAgree.backgroundTintList = ColorStateList.valueOf(
                if (btnAgree.isEnabled) 0xFFC0442A.toInt() else 0xFF3A3A4A.toInt()
            )
        }

        checkAge.setOnCheckedChangeListener   { _, _ -> updateButton() }
        checkTerms.setOnCheckedChangeListener { _, _ -> updateButton() }

        btnAgree.setOnClickListener {
            // Disabling the button before the request stops repeated taps from sending duplicate
            // posts while one is still in flight.
            btnAgree.isEnabled = false
            btnAgree.text = "Saving…"

            thread {
                try {
                    val client = makeApiClient()
                    // The request blocks, so it runs off the main thread; the body is an empty
                    // JSON object, and response.ok decides the outcome.
                    val response = client.post("/api/user/consent", "{}")
                    // Views may only be touched on the UI thread, so both outcomes post back
                    // through runOnUiThread.
                    runOnUiThread {
                        if (response.ok) {
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            btnAgree.isEnabled = true
                            btnAgree.text = "I Agree & Continue"
                            AvanToast.show(this, "Failed to save consent. Please try again.", AvanToast.Type.INFO)
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        btnAgree.isEnabled = true
                        btnAgree.text = "I Agree & Continue"
                        AvanToast.show(this, "Network error. Please try again.", AvanToast.Type.INFO)
                    }
                }
            }
        }
    }

    // Consent is mandatory — disable back
    @Suppress("DEPRECATION")
    override fun onBackPressed() { /* no-op */ }
}
