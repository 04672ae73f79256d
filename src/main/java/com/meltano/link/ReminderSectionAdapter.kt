/*
 * Shows reminder JSON objects as cards with title, host, favicon, reminder time, note, description
 * and preview image. Each card's buttons and top-half tap send an action name, the bookmark object
 * and an optional reschedule target back through onAction. When hasMore is true, a loading row is
 * added after the last item, and binding that row calls onLoadMore. Images are fetched on
 * background threads and kept in HubAdapter.imageCache, and each ImageView's tag stops a late
 * result from landing on a recycled view. sectionKey is fixed for the adapter's life and decides
 * which buttons each card shows.
 */
package com.meltano.link

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * The adapter only reads items, at bind time, and never changes the list itself. Changes made by
 * the caller only appear once the adapter is notified of them.
 */
class ReminderSectionAdapter(
    private val items: MutableList<JSONObject>,
    private val sectionKey: String, // "missed", "upcoming", "attended", "later"
    private val onAction: (action: String, bookmark: JSONObject, rescheduleTo: String?) -> Unit,
    private val onLoadMore: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_LOADING = 1
    }

    /**
     * The setter notifies only when the value actually flips, so repeated assignments of the same
     * value cause no full redraw. Each flip adds or removes the trailing loading slot at index
     * items.size.
     */
    var hasMore: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun getItemViewType(position: Int): Int {
        // For example, with 5 items and hasMore true, the count is 6, positions 0 to 4 are cards
        // and position 5 is the loading row.
        return if (hasMore && position == items.size) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_LOADING) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_loading_horizontal, parent, false)
            LoadingViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_reminder_card, parent, false)
            
            // Cards take 70% of the screen width
            val displayMetrics = parent.context.resources.displayMetrics
            // On a screen 1080 px wide, each card becomes 756 px wide. The width is applied only
            // when the inflated view already carries layout params, which inflating against the
            // parent supplies.
            val widthPx = (displayMetrics.widthPixels * 0.70).toInt()
            val layoutParams = v.layoutParams
            if (layoutParams != null) {
                layoutParams.width = widthPx
                v.layoutParams = layoutParams
            }

            ReminderViewHolder(v)
        }
    }

    /**
     * There is one extra slot only while hasMore is true, which matches the position check in
     * getItemViewType.
     */
    override fun getItemCount(): Int = items.size + if (hasMore) 1 else 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingViewHolder) {
            // This runs on every bind of the loading row, so it can fire more than once for the
            // same page, for example when the row scrolls off screen and back.
            onLoadMore()
            return
        }

        if (holder !is ReminderViewHolder) return
        // This guards against a position past the end of the list if items shrank before this
        // bind.
        if (position >= items.size) return

        val reminder = items[position]
        val ctx = holder.itemView.context
        // A row may wrap its bookmark under "bookmark". Without that key, the row itself is
        // treated as the bookmark.
        val bm = reminder.optJSONObject("bookmark") ?: reminder

        // Card background and styling
        holder.cardRoot.background = GradientDrawable().apply {
            setColor(ThemeManager.bgCard(ctx))
            // The value from cardRadiusDp is treated as dp and converted to pixels. For example,
            // 12 at density 3 gives a 36 px radius.
            cornerRadius = ThemeManager.cardRadiusDp(ctx) * ctx.resources.displayMetrics.density
            setStroke((1 * ctx.resources.displayMetrics.density).toInt(), ThemeManager.colorBorder(ctx))
        }

        // Favicon & Title
        holder.cardTitle.text = bm.optString("title", "View Link")
        holder.cardTitle.setTextColor(ThemeManager.colorText(ctx))
        if (ThemeManager.getAnimationStyle(ctx) == "editorial") {
            holder.cardTitle.typeface = ThemeManager.getMonoTypeface(ctx)
        }

        val urlString = bm.optString("url", "")
        try {
            // A URL with no scheme, or an empty string, yields a null host, so the domain line is
            // left empty.
            val host = Uri.parse(urlString).host ?: ""
            holder.cardDomain.text = host
        } catch (e: Exception) {
            holder.cardDomain.text = ""
        }

        val iconUrl = bm.optString("icon", "")
        if (iconUrl.isNotBlank()) {
            loadImageAsync(holder.cardFavicon, iconUrl)
        } else {
            // Resource id 0 clears whatever favicon the recycled view showed before.
            holder.cardFavicon.setImageResource(0)
        }

        // Time-based info (remind_at)
        val rawRemindAt = if (reminder.has("remind_at")) {
            reminder.optString("remind_at", "")
        } else {
            getActiveReminder(bm)?.optString("remind_at", "") ?: ""
        }

        // Only the "missed" section switches the time text and icon to the softer accent. Every
        // other section uses the normal accent.
        val isUrgent = sectionKey == "missed"
        val timeColor = if (isUrgent) ThemeManager.accentSoft(ctx) else ThemeManager.getAccentColor(ctx)
        val accColor = ThemeManager.getAccentColor(ctx)

        // The icon is tinted even when there is no reminder; only the text colour falls back to
        // colorSub.
        holder.cardReminderIcon.setColorFilter(timeColor)
        if (rawRemindAt.isNotBlank()) {
            val formatted = formatReminderDate(rawRemindAt)
            holder.cardTime.text = formatted
            holder.cardTime.setTextColor(timeColor)
        } else {
            holder.cardTime.text = "No active reminder"
            holder.cardTime.setTextColor(ThemeManager.colorSub(ctx))
        }

        // Note & Description
        val active = if (reminder.has("remind_at")) reminder else getActiveReminder(bm)
        // The note prefers "note" and falls back to "notes" when "note" is blank. With no active
        // reminder, the result is empty.
        val note = active?.optString("note", "")?.ifBlank { active.optString("notes", "") } ?: ""
        // The literal text "null", which optString returns for a JSON null value, is treated as no
        // note.
        if (note.isNotBlank() && note != "null") {
            holder.cardNote.visibility = View.VISIBLE
            // The note is shown with a "|  " prefix.
            holder.cardNote.text = "|  $note"
            holder.cardNote.setTextColor(ThemeManager.colorSub(ctx))
        } else {
            holder.cardNote.visibility = View.GONE
        }

        // Description (Bookmark Description)
        val bookmarkDescription = bm.optString("notes", "").trim()
        if (bookmarkDescription.isNotBlank() && bookmarkDescription != "null") {
            holder.cardDescription.visibility = View.VISIBLE
            holder.cardDescription.text = bookmarkDescription
            holder.cardDescription.setTextColor(ThemeManager.colorSub(ctx))
        } else {
            holder.cardDescription.visibility = View.GONE
        }

        // Image
        val ogImage = bm.optString("og_image", "")
        // A blank og_image hides the image view entirely instead of leaving an empty gap.
        if (ogImage.isNotBlank()) {
            holder.cardImage.visibility = View.VISIBLE
            loadImageAsync(holder.cardImage, ogImage)
        } else {
            holder.cardImage.visibility = View.GONE
        }

        // Buttons - Accent style
        holder.btnDone.paintFlags = holder.btnDone.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        holder.btnDone.setTextColor(ThemeManager.colorSub(ctx))
        holder.btnDone.setOnClickListener {
            onAction("done", bm, null)
        }

        holder.btnDismiss.background = GradientDrawable().apply {
            setColor(accColor)
            // 6 dp corners give the dismiss button a filled accent chip, unlike the underlined
            // text style of Done.
            cornerRadius = 6 * ctx.resources.displayMetrics.density
        }
        holder.btnDismiss.setTextColor(Color.WHITE)
        holder.btnDismiss.setOnClickListener {
            onAction("dismissed", bm, null)
        }

        // Map top half tap to "open"
        holder.topHalfContainer.setOnClickListener {
            onAction("open", bm, null)
        }

        // Reschedule Buttons styling
        val strokeWidth = (1 * ctx.resources.displayMetrics.density).toInt()
        val borderClr = ThemeManager.colorBorder(ctx)
        val stonePill = ThemeManager.stoneSoft(ctx)
        // This builds a new drawable on each call, so each reschedule button owns its background
        // instead of all three sharing one instance.
        fun makeRescheduleBg() = GradientDrawable().apply {
            setColor(stonePill)
            cornerRadius = 16 * ctx.resources.displayMetrics.density // pill shape
            setStroke(strokeWidth, borderClr)
        }
        holder.btnRescheduleToday.background = makeRescheduleBg()
        holder.btnRescheduleToday.setTextColor(accColor)
        holder.btnRescheduleToday.setOnClickListener {
            // The reschedule targets passed to onAction are "today", "tomorrow" and "next_week".
            // Which of them is reachable depends on the section branch below.
            onAction("reschedule", bm, "today")
        }
        holder.btnRescheduleTomorrow.background = makeRescheduleBg()
        holder.btnRescheduleTomorrow.setTextColor(accColor)
        holder.btnRescheduleTomorrow.setOnClickListener {
            onAction("reschedule", bm, "tomorrow")
        }
        holder.btnRescheduleNextWeek.background = makeRescheduleBg()
        holder.btnRescheduleNextWeek.setTextColor(accColor)
        holder.btnRescheduleNextWeek.setOnClickListener {
            onAction("reschedule", bm, "next_week")
        }
        // Section-specific bottom layout
        when (sectionKey) {
            "upcoming" -> {
                // Done | Dismiss, reschedule to tomorrow or next week
                holder.tvRescheduleLabel.visibility = View.VISIBLE
                // Upcoming cards hide the Today pill, since only tomorrow and next week are
                // offered.
                holder.tvRescheduleLabel.setTextColor(ThemeManager.stoneSoft(ctx))
                holder.rescheduleRow.visibility = View.VISIBLE
                holder.btnRescheduleToday.visibility = View.GONE
                holder.btnRescheduleTomorrow.visibility = View.VISIBLE
                holder.btnRescheduleNextWeek.visibility = View.VISIBLE
                holder.btnDone.visibility = View.VISIBLE
                holder.btnDismiss.visibility = View.VISIBLE
            }
            "later" -> {
                // Done | Dismiss, reschedule to next week only
                holder.tvRescheduleLabel.visibility = View.VISIBLE
                holder.tvRescheduleLabel.setTextColor(ThemeManager.stoneSoft(ctx))
                holder.rescheduleRow.visibility = View.VISIBLE
                // Later cards offer only the next-week pill.
                holder.btnRescheduleToday.visibility = View.GONE
                holder.btnRescheduleTomorrow.visibility = View.GONE
                holder.btnRescheduleNextWeek.visibility = View.VISIBLE
                holder.btnDone.visibility = View.VISIBLE
                holder.btnDismiss.visibility = View.VISIBLE
            }
            "attended" -> {
                // No reschedule or action controls
                holder.tvRescheduleLabel.visibility = View.GONE
                // Attended cards also hide the action row and its spacer, so Done and Dismiss
                // cannot be reached.
                holder.rescheduleRow.visibility = View.GONE
                holder.btnRescheduleToday.visibility = View.GONE
                holder.btnRescheduleTomorrow.visibility = View.GONE
                holder.btnRescheduleNextWeek.visibility = View.GONE
                holder.spacerActionPush.visibility = View.GONE
                holder.actionRow.visibility = View.GONE
            }
            else -> {
                // Done | Dismiss, reschedule to today, tomorrow or next week
                holder.tvRescheduleLabel.visibility = View.VISIBLE
                // This default branch covers "missed" and any key not matched above, and it shows
                // all three pills.
                holder.tvRescheduleLabel.setTextColor(ThemeManager.stoneSoft(ctx))
                holder.rescheduleRow.visibility = View.VISIBLE
                holder.btnRescheduleToday.visibility = View.VISIBLE
                holder.btnRescheduleTomorrow.visibility = View.VISIBLE
                holder.btnRescheduleNextWeek.visibility = View.VISIBLE
                holder.spacerActionPush.visibility = View.VISIBLE
                holder.actionRow.visibility = View.VISIBLE
                holder.btnDone.visibility = View.VISIBLE
                holder.btnDismiss.visibility = View.VISIBLE
            }
        }
    }

    /**
     * This returns the first entry of the bookmark's reminders array. It returns null when the key
     * is missing, is not an array, or the array is empty.
     */
    private fun getActiveReminder(bm: JSONObject): JSONObject? {
        val arr = bm.optJSONArray("reminders") ?: return null
        return if (arr.length() > 0) arr.getJSONObject(0) else null
    }

    /**
     * The first 19 characters are parsed as UTC, which drops any fractional seconds or offset
     * suffix. The result is then compared and formatted in the device's default zone. Any
     * exception yields "", and a non-blank but unparsable remind_at then shows an empty time line
     * rather than "No active reminder".
     */
    private fun formatReminderDate(iso: String): String {
        return try {
            if (iso.isBlank()) return ""
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val cleanedIso = iso.take(19)
            val date = sdf.parse(cleanedIso) ?: return ""

            val now = Calendar.getInstance()
            val target = Calendar.getInstance().apply { time = date }

            // "Today" means the same YEAR and DAY_OF_YEAR in local time, not within 24 hours.
            val isToday = now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
                          now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)

            // On the last day of a year, adding one day moves YEAR forward and DAY_OF_YEAR back to
            // 1, so the comparison still matches the next day.
            val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
            val isTomorrow = tomorrow.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
                             tomorrow.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)

            val timeFmt = SimpleDateFormat("h:mm a", Locale.US)
            // Whole hours lose their minutes. For example, 9:00 AM becomes "9 AM", while 9:30 AM
            // stays "9:30 AM".
            val timeStr = timeFmt.format(date).replace(":00", "")

            when {
                isToday -> "Today, $timeStr"
                isTomorrow -> "Tomorrow, $timeStr"
                else -> {
                    // Other days show an abbreviated month and day number before the time, with
                    // the same ":00" trimming.
                    SimpleDateFormat("MMM d, h:mm a", Locale.US).format(date).replace(":00", "")
                }
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The URL is stored in the tag first, so later bind calls can mark this view as wanted for a
     * different image. A cache hit is shown at once. Otherwise the view is cleared and each miss
     * starts its own thread. This adapter reads and writes HubAdapter.imageCache rather than
     * keeping a cache of its own.
     */
    private fun loadImageAsync(imageView: ImageView, url: String) {
        imageView.tag = url
        val cached = HubAdapter.imageCache.get(url)
        if (cached != null) {
            imageView.setImageBitmap(cached)
            return
        }
        // Until its own image arrives, a recycled view shows none rather than the last one.
        imageView.setImageDrawable(null)
        thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                // The connect and read timeouts are 5 seconds each, so a slow host ends in the
                // silent catch below.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                // decodeStream returns null for data that is not an image, and then nothing is
                // cached or shown.
                val bitmap = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                conn.disconnect()
                if (bitmap != null) {
                    // The bitmap is cached even if the view has moved on, so a later bind of the
                    // same URL is a cache hit.
                    HubAdapter.imageCache.put(url, bitmap)
                    // The post runs on the UI thread. The tag check drops the bitmap if the view
                    // was rebound to another URL meanwhile.
                    imageView.post {
                        if (imageView.tag == url) {
                            imageView.setImageBitmap(bitmap)
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The views are looked up once when the holder is created, and each bind reuses them.
     */
    inner class ReminderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardRoot: LinearLayout = view.findViewById(R.id.cardRoot)
        val cardImage: ImageView = view.findViewById(R.id.cardImage)
        val cardTitle: TextView = view.findViewById(R.id.cardTitle)
        val cardDomain: TextView = view.findViewById(R.id.cardDomain)
        val cardFavicon: ImageView = view.findViewById(R.id.cardFavicon)
        val cardTime: TextView = view.findViewById(R.id.cardTime)
        val cardReminderIcon: ImageView = view.findViewById(R.id.cardReminderIcon)
        val cardNote: TextView = view.findViewById(R.id.cardNote)
        val cardDescription: TextView = view.findViewById(R.id.cardDescription)
        val topHalfContainer: LinearLayout = view.findViewById(R.id.topHalfContainer)

        val btnDone: TextView = view.findViewById(R.id.btnDone)
        val btnDismiss: TextView = view.findViewById(R.id.btnDismiss)

        val btnRescheduleToday: TextView = view.findViewById(R.id.btnRescheduleToday)
        val btnRescheduleTomorrow: TextView = view.findViewById(R.id.btnRescheduleTomorrow)
        val btnRescheduleNextWeek: TextView = view.findViewById(R.id.btnRescheduleNextWeek)
        val rescheduleRow: LinearLayout = view.findViewById(R.id.rescheduleRow)
        val tvRescheduleLabel: TextView = view.findViewById(R.id.tvRescheduleLabel)
        val spacerActionPush: View = view.findViewById(R.id.spacerActionPush)
        val actionRow: LinearLayout = view.findViewById(R.id.actionRow)
    }

    /**
     * The loading holder has no views to fill; binding it only triggers onLoadMore.
     */
    inner class LoadingViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
