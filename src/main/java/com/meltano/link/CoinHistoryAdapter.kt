/*
 * Shows coin transactions, each held as a JSON object, as rows in a RecyclerView. onBindViewHolder
 * reads amount, note, operation_uri and created_at from each object, colours the amount by its
 * sign, formats the date, and runs a staggered fade-and-slide entrance. appendItems adds to the
 * same list the adapter reads from and then reports the inserted range, so the list passed to the
 * constructor is owned and changed by the adapter.
 */
package com.meltano.link

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class CoinHistoryAdapter(
    private val items: MutableList<JSONObject>,
    private val inkColor: Int,
    private val mutedColor: Int,
    private val earnBg: Int,
    private val spendBg: Int,
    private val earnText: Int,
    private val spendText: Int
) : RecyclerView.Adapter<CoinHistoryAdapter.VH>() {

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
        val tvNote: TextView = view.findViewById(R.id.tvNote)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val divider: View = view.findViewById(R.id.divider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_coin_history, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val tx = items[position]
        val amount = tx.optInt("amount", 0)
        // A JSON null note becomes empty rather than the text "null", and a blank note falls back
        // to operation_uri.
        val note = if (!tx.isNull("note")) tx.optString("note", "") else ""
        val displayNote = if (note.isNotBlank()) note else tx.optString("operation_uri", "")
        val createdAt = tx.optString("created_at", "")
        // Zero counts as spending: it gets no plus sign and uses spendText, so 5 shows "+5", -3
        // shows "-3" and 0 shows "0".
        val isEarn = amount > 0

        holder.tvAmount.text = "${if (isEarn) "+" else ""}$amount \uD83E\uDE99"
        holder.tvNote.text = displayNote
        holder.tvNote.setTextColor(inkColor)
        holder.tvDate.text = formatDate(createdAt)
        holder.tvDate.setTextColor(mutedColor)
        holder.tvAmount.setTextColor(if (isEarn) earnText else spendText)
        // The divider is hidden only on the first row, so separators sit between rows.
        holder.divider.visibility = if (position > 0) View.VISIBLE else View.GONE

        // Entrance animation
        holder.itemView.alpha = 0f
        // Each row starts 16dp lower and transparent; the start delay grows by 60 ms per position
        // and is capped at 420 ms, so position 3 waits 180 ms and position 7 onward waits 420 ms.
        holder.itemView.translationY = dp16(holder.itemView)
        holder.itemView.animate()
            .alpha(1f).translationY(0f).setDuration(320)
            .setStartDelay((position * 60L).coerceAtMost(420L))
            .setInterpolator(PathInterpolator(0.22f, 1f, 0.36f, 1f))
            .start()
    }

    fun appendItems(newItems: List<JSONObject>) {
        val start = items.size
        items.addAll(newItems)
        // This runs after addAll so that start is the old size; for example, 10 existing items
        // plus 5 new ones reports positions 10 to 14.
        notifyItemRangeInserted(start, newItems.size)
    }

    private fun dp16(v: View) = 16f * v.context.resources.displayMetrics.density

    /**
     * Only the first 19 characters are parsed, and they are treated as UTC, so fractional seconds
     * and any zone suffix are ignored. The result is compared in the device time zone to give
     * "today", "yesterday" or a short month-day label. Any parse failure returns the first 10
     * characters of the input.
     */
    private fun formatDate(iso: String): String {
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            val date = fmt.parse(iso.take(19)) ?: return iso
            val today = Calendar.getInstance()
            val cal = Calendar.getInstance().apply { time = date }
            when {
                isSameDay(today, cal) -> "today"
                isYesterday(today, cal) -> "yesterday"
                else -> SimpleDateFormat("MMM d", Locale.getDefault()).format(date)
            }
        } catch (_: Exception) { iso.take(10) }
    }

    private fun isSameDay(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    private fun isYesterday(today: Calendar, other: Calendar): Boolean {
        // Calendar.add on DAY_OF_YEAR rolls across the year boundary, so on January 1 this matches
        // December 31 of the previous year.
        val y = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        return isSameDay(y, other)
    }
}
