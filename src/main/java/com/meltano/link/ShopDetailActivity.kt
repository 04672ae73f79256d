package com.meltano.link

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** A product: its price history over 7 or 30 days, refreshed metadata, intent, move and delete. */
class ShopDetailActivity : DetailBaseActivity() {

    companion object {
        const val API_BASE = Constants.API_BASE
        val INTENT_MAP = DetailBaseActivity.INTENT_MAP
    }

    internal var hasChanges = false
    private lateinit var priceSummary: TextView
    private lateinit var pricePoints: LinearLayout

    override fun onLaunch() {
        buildPage()
        val image = bm.optString("og_image")
        mainImageView?.let { if (image.isBlank()) heroFrame.visibility = View.GONE else loadImageAsync(it, image) }
        actions(
            "Refresh" to { btn -> btn.isEnabled = false; btn.alpha = 0.5f; thread(block = OnRefreshAction(token, this, btn)) },
            "Intent" to { _ ->
                val sel = Ref.ObjectRef<String?>()
                val current = currentIntentSlug()
                askIntent { sel.element = it; OnEditAction(sel, current, this)() }
            },
            "Move" to { _ -> askNewFolder { ExecuteCreateAndMoveAction(token, this, it)() } },
            "Delete" to { _ -> askDelete(OnDeleteAction(this, token)) },
        )
        page.addView(label("Price history", 17f))
        actions(*listOf(7, 30).map { days -> "$days days" to { _: TextView -> showPrices(days) } }.toTypedArray())
        priceSummary = label("")
        page.addView(priceSummary)
        pricePoints = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(pricePoints)
        showPrices(7)
    }

    private fun showPrices(days: Int) {
        priceSummary.text = "Loading $days days…"
        thread(block = FetchPriceHistoryAction(token, this, days))
    }

    /** The recorded prices of the chosen period: the latest, the lowest and highest, and each point. */
    internal fun updatePriceUI(history: JSONObject) {
        val points = history.optJSONArray("points")
        val cur = history.optString("currency")
        pricePoints.removeAllViews()
        if (points == null || points.length() == 0) {
            priceSummary.text = "No prices recorded in ${history.optInt("days")} days"
            return
        }
        priceSummary.text = "Now $cur ${history.optDouble("current")} · low $cur ${history.optDouble("lowest")}" +
            " · high $cur ${history.optDouble("highest")} (${history.optInt("days")} days)"
        for (i in 0 until points.length()) {
            val p = points.getJSONObject(i)
            pricePoints.addView(label("${p.optString("recorded_at").take(10)}  $cur ${p.optDouble("price")}", 13f))
        }
    }

    override fun onClose() {}
}
