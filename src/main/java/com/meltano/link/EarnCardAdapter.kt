package com.meltano.link

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * Simple card adapter for the list of ways to earn coins.
 * Each row shows operation name, coin reward, and daily cap.
 */
class EarnCardAdapter(
    private val items: List<JSONObject>,
    private val inkColor: Int,
    private val mutedColor: Int,
    private val accentColor: Int
) : RecyclerView.Adapter<EarnCardAdapter.VH>() {

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView   = view.findViewById(R.id.tvEarnName)
        val tvAmount: TextView = view.findViewById(R.id.tvEarnAmount)
        val tvCap: TextView    = view.findViewById(R.id.tvEarnCap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_earn_card, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item   = items[position]
        // Missing keys fall back to 0 or an empty string, so an incomplete item still binds.
        val earn   = item.optInt("coin_earn", 0)
        val cap    = item.optInt("daily_cap", 0)
        val name   = item.optString("operation_name", "")

        holder.tvName.text   = name
        holder.tvName.setTextColor(inkColor)

        holder.tvAmount.text = "+$earn 🪙"
        holder.tvAmount.setTextColor(accentColor)

        // A cap of zero or less, including a missing key, is shown as unlimited.
        holder.tvCap.text = if (cap > 0) "Cap $cap/day" else "Unlimited"
        holder.tvCap.setTextColor(mutedColor)

        // White card background with subtle stroke
        val bg = GradientDrawable()
        // The background is rebuilt on every bind because recycled views may be shown for another
        // item.
        bg.setColor(Color.WHITE)
        // Converts dp to px; at density 2 the 12dp radius becomes 24px.
        bg.cornerRadius = 12f * holder.itemView.context.resources.displayMetrics.density
        // The width is truncated to an int; at density 1.5 the 1dp stroke becomes 1px.
        bg.setStroke((1f * holder.itemView.context.resources.displayMetrics.density).toInt(),
            Color.parseColor("#14141414"))
        holder.itemView.background = bg
    }
}
