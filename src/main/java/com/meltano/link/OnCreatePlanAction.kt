/*
 * Loads the plan, usage and limits objects with a bearer-token GET and redraws the given plan
 * card. It sets the plan name and its color, sets the upgrade button's visibility and adds four
 * usage rows built by the activity's createProgressRow. A missing object becomes an empty
 * JSONObject, so each field falls back to its opt default. Exceptions are only logged, and a
 * non-200 status leaves the card as it was.
 */
package com.meltano.link

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class OnCreatePlanAction(
    private val sessionToken: String,
    private val activity: SettingsActivity,
    private val planType: TextView,
    private val upgradeBtn: TextView,
    private val planCard: LinearLayout
) : () -> Unit {

    override fun invoke() {
        try {
            val connection = URL("https://www.service.example/api/plan").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $sessionToken")
            connection.connectTimeout = 10000

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val data = JSONObject(response)
                // An absent plan object yields an empty one, so the name below reads "Free" and
                // isPro is false.
                val plan = data.optJSONObject("plan") ?: JSONObject()
                val usage = data.optJSONObject("usage") ?: JSONObject()
                val limits = data.optJSONObject("limits") ?: JSONObject()

                activity.runOnUiThread {
                    planType.text = plan.optString("display_name", "Free")

                    // Only a plan id of exactly "pro" counts as Pro. It colors the name amber and
                    // hides the upgrade button, while any other or missing id gives white text and
                    // a visible button.
                    val isPro = plan.optString("id") == "pro"
                    planType.setTextColor(if (isPro) Color.parseColor("#f59e0b") else Color.WHITE)
                    upgradeBtn.visibility = if (isPro) View.GONE else View.VISIBLE

                    // Every child after the first is removed so that repeated loads replace the
                    // old progress rows instead of stacking new ones. The first child stays.
                    while (planCard.childCount > 1) {
                        planCard.removeViewAt(1)
                    }

                    // Each row gets a label, the used count (default 0), the limit (defaults 10,
                    // 5, 2 and 2 for the four rows) and a hex color string.
                    planCard.addView(
                        activity.createProgressRow(
                            "Published",
                            usage.optInt("shares_used", 0),
                            limits.optInt("max_shares", 10),
                            "#6366f1"
                        )
                    )
                    planCard.addView(
                        activity.createProgressRow(
                            "Price Tracked",
                            usage.optInt("price_tracks_used", 0),
                            limits.optInt("max_price_tracks", 5),
                            "#22c55e"
                        )
                    )
                    planCard.addView(
                        activity.createProgressRow(
                            "Folder Pins",
                            usage.optInt("folder_pins_used", 0),
                            limits.optInt("max_folder_pins", 2),
                            "#a855f7"
                        )
                    )
                    planCard.addView(
                        activity.createProgressRow(
                            "Link Pins",
                            usage.optInt("link_pins_used", 0),
                            limits.optInt("max_link_pins", 2),
                            "#f43f5e"
                        )
                    )
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            Log.e("SettingsActivity", "Plan load error", e)
        }
    }
}
