package com.meltano.link

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * RecyclerView adapter for the economy comparison table.
 *
 * Row 0 is the header; rows 1..N are data rows.
 * Fade+rise stagger: translationY 12dp→0, alpha 0→1, 300ms, delay = index*55ms (capped at 440ms).
 */
class EconomyAdapter(
    private val items: List<JSONObject>,
    private val inkColor: Int,
    private val mutedColor: Int,
    private val accentColor: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ROW    = 1
    }

    inner class HeaderVH(view: View) : RecyclerView.ViewHolder(view) {
        val tvOpName: TextView  = view.findViewById(R.id.tvOpName)
        val tvFreeCol: TextView = view.findViewById(R.id.tvFreeCol)
        val tvProCol: TextView  = view.findViewById(R.id.tvProCol)
    }

    inner class RowVH(view: View) : RecyclerView.ViewHolder(view) {
        val tvOpName: TextView  = view.findViewById(R.id.tvOpName)
        val tvFreeCol: TextView = view.findViewById(R.id.tvFreeCol)
        val tvProCol: TextView  = view.findViewById(R.id.tvProCol)
    }

    /**
     * Position 0 is always the header, so data item i sits at position i + 1.
     */
    override fun getItemViewType(position: Int) = if (position == 0) TYPE_HEADER else TYPE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            // Both types inflate the same layout; the type decides only the holder class and how
            // it is bound.
            HeaderVH(inflater.inflate(R.layout.item_economy_row, parent, false))
        } else {
            RowVH(inflater.inflate(R.layout.item_economy_row, parent, false))
        }
    }

    /**
     * One extra row for the header, so an empty list still shows the header.
     */
    override fun getItemCount() = items.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val header = holder as HeaderVH
            header.tvOpName.text  = "Operation"
            header.tvOpName.setTextColor(mutedColor)

            header.tvFreeCol.text = "Free"
            header.tvFreeCol.setTextColor(mutedColor)

            header.tvProCol.text  = "Pro"
            header.tvProCol.setTextColor(mutedColor)
            return
        }

        // Shift back by one to skip the header row.
        val item = items[position - 1]
        val vh = holder as RowVH

        // Operation name
        vh.tvOpName.text      = item.optString("operation_name", "—")
        vh.tvOpName.setTextColor(inkColor)

        // A missing or non-object plan gives null, which formatPlan shows as a dash.
        val free = item.optJSONObject("free")
        val pro  = item.optJSONObject("pro")

        vh.tvFreeCol.text = formatPlan(free)
        vh.tvFreeCol.setTextColor(inkColor)

        vh.tvProCol.text = formatPlan(pro)
        vh.tvProCol.setTextColor(inkColor)

        // Fade + rise stagger
        vh.itemView.alpha = 0f
        // The start state is reset on each bind, so a recycled or rebound row replays the fade-in.
        vh.itemView.translationY = 12f * vh.itemView.context.resources.displayMetrics.density
        // Delay grows by 55ms per data row, capped at 440ms: position 3 waits (3-1)*55 = 110ms,
        // and position 9 and later wait 440ms.
        vh.itemView.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(300L)
            .setStartDelay(((position - 1) * 55L).coerceAtMost(440L))
            .setInterpolator(PathInterpolator(0.22f, 1f, 0.36f, 1f))
            .start()
    }

    /**
     * Returns one line per fact. Example: earn 5, cost 0, max_per_lifetime 3 gives "+5 🪙" and "3×
     * life" on two lines. A missing max_per_lifetime defaults to -1 and adds no line.
     */
    private fun formatPlan(plan: JSONObject?): String {
        if (plan == null) return "—"
        val parts = mutableListOf<String>()

        val earn            = plan.optInt("earn", 0)
        val cost            = plan.optInt("cost", 0)
        val maxPerLifetime  = plan.optInt("max_per_lifetime", -1)

        if (earn > 0)            parts.add("+$earn 🪙")
        if (cost > 0)            parts.add("−$cost 🪙")
        if (earn == 0 && cost == 0) parts.add("free")
        if (maxPerLifetime > 0)  parts.add("${maxPerLifetime}× life")

        return parts.joinToString("\n")
    }
}
