/*
 * Builds a RecyclerView list from note JSON objects: an optional horizontally scrolling strip of
 * pinned notes, a count header, and then the notes grouped under date labels. The constructor
 * flattens the input once into a fixed item list with buildItems. getItemViewType maps each item
 * to a view type, onCreateViewHolder builds that type's views in code, and onBindViewHolder fills
 * them and attaches click handlers. At bind time, wrapper objects are matched to notes by id to
 * label rows, tint pinned cards and fill the move popup, whose choice goes back through onMove.
 * The item list is never rebuilt, so changed data needs a new adapter.
 */
package com.meltano.link

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Adapter for the Notes section.
 * Layout pattern:
 *   PinnedStrip — single horizontal scrolling row of pinned cards
 *   SectionHeader — "All notes · N"
 *   DateGroup     — "TODAY" / "YESTERDAY" / "EARLIER THIS WEEK" etc.
 *   Note          — individual note card
 */
class NoteListAdapter(
    notes: List<JSONObject>,
    private val wrappers: List<JSONObject> = emptyList(),
    private val pinnedUrls: Set<String> = emptySet(),
    private val onClick: (JSONObject) -> Unit,
    val onMove: (note: JSONObject, newWrapperId: String) -> Unit = { _, _ -> }
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // View type ids returned by getItemViewType and switched on in onCreateViewHolder. Any value
    // other than the first three falls through to the note card branch.
    private val TYPE_PINNED  = 1
    private val TYPE_SECTION = 2
    private val TYPE_GROUP   = 3
    private val TYPE_NOTE    = 4

    // One entry per adapter row. Note keeps the date bucket it was grouped under next to its JSON.
    private sealed class Item {
        data class PinnedStrip(val notes: List<JSONObject>) : Item()
        data class SectionHeader(val label: String) : Item()
        data class DateGroup(val label: String) : Item()
        data class Note(val json: JSONObject, val bucket: String) : Item()
    }

    // Computed once at construction, so it reflects the order of notes and the pinned set as they
    // were passed in.
    private val items: List<Item> = buildItems(notes, pinnedUrls)

    companion object {
        // Output order is the pinned strip if any, then the count header, then each note in input
        // order. A DateGroup row is inserted before a note whenever its bucket differs from the
        // previous note's. Pinned notes also stay in the main list.
        private fun buildItems(notes: List<JSONObject>, pinnedUrls: Set<String>): List<Item> {
            val result = mutableListOf<Item>()
            val pinnedNotes = if (pinnedUrls.isNotEmpty())
                // A note with a missing or blank url is never pinned. filter keeps the input order
                // and includes each note at most once.
                notes.filter { n -> n.optString("url").isNotBlank() && n.optString("url") in pinnedUrls }
            else emptyList()
            if (pinnedNotes.isNotEmpty()) result.add(Item.PinnedStrip(pinnedNotes))
            // Returning here means an empty input produces no "All notes · 0" header. The pinned
            // strip cannot be non-empty in that case, since it is drawn from the same notes.
            if (notes.isEmpty()) return result
            result.add(Item.SectionHeader("All notes · ${notes.size}"))

            // Timestamps are parsed as UTC, while the day boundaries below use the device's
            // default time zone. Bucketing therefore follows the local calendar day of each UTC
            // instant.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // Local midnight at the start of today. Anything at or after it is "Today".
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            // yesterday is the midnight one day back, and earlierWeek is the midnight six days
            // back. A note from three days ago at noon is before yesterday but after earlierWeek,
            // so it lands in "Earlier this week". A note from seven days ago is "Earlier".
            val yesterday    = cal.clone() as Calendar; yesterday.add(Calendar.DAY_OF_YEAR, -1)
            val earlierWeek  = cal.clone() as Calendar; earlierWeek.add(Calendar.DAY_OF_YEAR, -6)
            // Starts empty so the first note always gets a date header.
            var lastBucket   = ""

            for (note in notes) {
                val raw    = note.optString("created_at")
                // Keeps only the seconds-precision prefix, so fractional seconds or a zone suffix
                // after it do not make the strict pattern fail.
                val clean  = raw.take(19)
                // A missing created_at yields an empty string, which fails to parse, gives null,
                // and puts the note in "Earlier".
                val date: Date? = try { fmt.parse(clean) } catch (e: Exception) { null }
                val bucket = when {
                    date == null                         -> "Earlier"
                    date.time >= cal.timeInMillis        -> "Today"
                    date.time >= yesterday.timeInMillis  -> "Yesterday"
                    date.time >= earlierWeek.timeInMillis -> "Earlier this week"
                    else                                 -> "Earlier"
                }
                // Consecutive notes in the same bucket share one header. If the input is not
                // ordered by date, the same label can appear more than once.
                if (bucket != lastBucket) { lastBucket = bucket; result.add(Item.DateGroup(bucket)) }
                result.add(Item.Note(note, bucket))
            }
            return result
        }
    }

    // Maps each item class to its view type id. The sealed class makes this when exhaustive.
    override fun getItemViewType(position: Int) = when (items[position]) {
        is Item.PinnedStrip   -> TYPE_PINNED
        is Item.SectionHeader -> TYPE_SECTION
        is Item.DateGroup     -> TYPE_GROUP
        is Item.Note          -> TYPE_NOTE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val ctx = parent.context
        // Converts dp to pixels by display density and truncates. At density 2.75, dp(11) is
        // 30.25, which becomes 30.
        fun dp(n: Int) = (n * ctx.resources.displayMetrics.density).toInt()
        // One horizontal page padding shared by every row type, so labels, headers and cards line
        // up at the same inset.
        val pagePx = (ThemeManager.pagePaddingDp(ctx) * ctx.resources.displayMetrics.density).toInt()

        return when (viewType) {
            TYPE_PINNED -> {
                val outer = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                }
                // The label must be added before the scroll view, because PinnedVH finds chipRow
                // by child index 1 of outer.
                TextView(ctx).apply {
                    text = "📌 Pinned"; textSize = 12f
                    typeface = ThemeManager.getTitleTypeface(ctx)
                    setTextColor(ThemeManager.colorText(ctx))
                    setPadding(pagePx, dp(14), pagePx, dp(8))
                    outer.addView(this)
                }
                val chipRow = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                // With clipToPadding off, cards can scroll through the side padding instead of
                // being clipped at it. chipRow is its only child, which PinnedVH relies on.
                val scroll = HorizontalScrollView(ctx).apply {
                    isHorizontalScrollBarEnabled = false
                    clipToPadding = false
                    setPadding(pagePx, 0, pagePx, dp(4))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    addView(chipRow)
                }
                outer.addView(scroll)
                // chipRow starts empty here. The cards are created in onBindViewHolder.
                PinnedVH(outer)
            }

            TYPE_SECTION -> {
                SectionVH(TextView(ctx).apply {
                    textSize = 13f
                    typeface = ThemeManager.getTitleTypeface(ctx)
                    setTextColor(ThemeManager.colorText(ctx))
                    setPadding(pagePx, dp(6), pagePx, dp(4))
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                })
            }

            TYPE_GROUP -> {
                GroupVH(TextView(ctx).apply {
                    textSize = 10f
                    typeface = ThemeManager.getMonoTypeface(ctx)
                    setTextColor(ThemeManager.colorSub(ctx))
                    isAllCaps = true; letterSpacing = 0.06f
                    setPadding(pagePx, dp(14), pagePx, dp(4))
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                })
            }

            // TYPE_NOTE — card row
            else -> {
                // The card tree is root (vertical) holding row and then the divider rule. row
                // holds the icon tile and rightCol. rightCol holds headerLines (title, edit, move)
                // and metaRow (body, wrapper label).
                val root = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(ThemeManager.bgPage(ctx))
                    setPadding(pagePx, dp(11), pagePx, dp(11))
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                }
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.TOP
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                // Note icon tile
                val tileView = TextView(ctx).apply {
                    text = "📝"; textSize = 13f; gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        setColor(ThemeManager.accentSoft(ctx))
                        cornerRadius = dp(6).toFloat()
                    }
                    layoutParams = LinearLayout.LayoutParams(dp(28), dp(28)).apply {
                        marginEnd = dp(11); topMargin = dp(2)
                    }
                }
                // Right column
                val rightCol = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    )
                }
                // Header lines row: [title (full width) ... ✏ ⇄ on right]
                val headerLines = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                // Zero width with weight 1 makes the title take whatever width is left. The edit
                // and move buttons therefore stay at the right edge, and long titles are cut with
                // an ellipsis.
                val titleView = TextView(ctx).apply {
                    textSize = 13.5f
                    typeface = ThemeManager.getTitleTypeface(ctx)
                    setTextColor(ThemeManager.colorText(ctx))
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    )
                }
                // ✏ edit — opens NoteEditorActivity
                val editBtn = TextView(ctx).apply {
                    text = "✏"; textSize = 12f
                    setTextColor(ThemeManager.getAccentColor(ctx))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { marginStart = dp(8) }
                    isClickable = true; isFocusable = true
                }
                // ⇄ move
                val moveBtn = TextView(ctx).apply {
                    text = "⇄"; textSize = 12f
                    setTextColor(ThemeManager.getAccentColor(ctx))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { marginStart = dp(6) }
                    isClickable = true; isFocusable = true
                }
                headerLines.addView(titleView)
                headerLines.addView(editBtn)
                headerLines.addView(moveBtn)
                // Meta row
                val metaRow = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(3) }
                }
                // Gets the remaining width of metaRow in the same way, so the wrapper label sits
                // after a body preview of at most two lines.
                val bodyView = TextView(ctx).apply {
                    textSize = 11.5f
                    setTextColor(ThemeManager.colorSub(ctx))
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    )
                }
                val wrapperLabel = TextView(ctx).apply {
                    textSize = 9f
                    typeface = ThemeManager.getMonoTypeface(ctx)
                    setTextColor(ThemeManager.colorSub(ctx))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { marginStart = dp(8) }
                }
                metaRow.addView(bodyView)
                metaRow.addView(wrapperLabel)
                rightCol.addView(headerLines)
                rightCol.addView(metaRow)
                row.addView(tileView)
                row.addView(rightCol)
                root.addView(row)
                val rule = View(ctx).apply {
                    setBackgroundColor(ThemeManager.colorRule(ctx))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(1)
                    ).apply { topMargin = dp(11) }
                }
                root.addView(rule)
                // Passes the child views directly, so binding needs no index lookups.
                NoteVH(root, tileView, titleView, bodyView, wrapperLabel, rule, editBtn, moveBtn)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val ctx = holder.itemView.context
        fun dp(n: Int) = (n * ctx.resources.displayMetrics.density).toInt()
        // Card corner radius converted from dp to pixels, used for the pinned card backgrounds.
        val cr = ThemeManager.cardRadiusDp(ctx) * ctx.resources.displayMetrics.density

        when (val item = items[position]) {
            is Item.PinnedStrip   -> {
                val vh = holder as PinnedVH
                // The holder may be recycled, so earlier cards are cleared. Without this, each
                // bind would append another set of cards.
                vh.chipRow.removeAllViews()
                item.notes.forEach { note ->
                    val card = buildPinnedCard(ctx, ::dp, cr, note)
                    // Every pinned card is a fixed 200dp wide with an 8dp gap. Too many cards for
                    // the screen scroll horizontally.
                    card.layoutParams = LinearLayout.LayoutParams(dp(200), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        marginEnd = dp(8)
                    }
                    vh.chipRow.addView(card)
                }
            }
            is Item.SectionHeader -> (holder as SectionVH).label.text = item.label
            is Item.DateGroup     -> (holder as GroupVH).label.text = item.label
            is Item.Note      -> {
                val vh  = holder as NoteVH
                val obj = item.json

                // A missing or blank title shows as "Untitled".
                vh.titleView.text = obj.optString("title").ifBlank { "Untitled" }

                val body = obj.optString("description")
                // A blank description hides the body view entirely (GONE), so it takes no space
                // and the row gets shorter.
                if (body.isNotBlank()) {
                    vh.bodyView.visibility = View.VISIBLE
                    vh.bodyView.text = body
                } else {
                    vh.bodyView.visibility = View.GONE
                }

                val wId     = obj.optString("wrapper_id")
                // Linear search of wrappers on every bind. A missing wrapper_id, no match, or a
                // blank name all fall back to "Note".
                val wObj    = wrappers.firstOrNull { it.optString("id") == wId }
                val wName   = wObj?.optString("name")?.ifBlank { null } ?: "Note"
                vh.wrapperLabel.text = wName.uppercase()

                // Listeners are reassigned on every bind, so a recycled holder never acts on the
                // note it showed before.
                vh.root.setOnClickListener { onClick(obj) }

                // ✏ opens NoteEditorActivity
                vh.editBtn.setOnClickListener {
                    val intent = Intent(ctx, NoteEditorActivity::class.java)
                    // The whole note is sent as its JSON string under "bookmark_json"; the
                    // receiving activity has to parse it back.
                    intent.putExtra("bookmark_json", obj.toString())
                    ctx.startActivity(intent)
                }
                // ⇄ move to different wrapper
                vh.moveBtn.setOnClickListener {
                    // The popup has one entry per wrapper in list order, labelled with emoji and
                    // name, including the note's current wrapper. Choosing one only calls onMove
                    // with that wrapper's id; the adapter's own items stay unchanged.
                    AvanPopup.show(
                        vh.moveBtn,
                        wrappers.map { w ->
                            AvanPopup.Item(
                                "${w.optString("emoji")} ${w.optString("name")}",
                                onClick = { onMove(obj, w.optString("id")) }
                            )
                        },
                        AvanPopup.PopupGravity.BELOW_LEFT
                    )
                }

            }
        }
    }

    // Counts every row, including the pinned strip, the header and the date group rows.
    override fun getItemCount() = items.size

    /** Returns the JSONObject for the note at adapter position, or null if it's not a note row. */
    fun getNoteAt(position: Int): JSONObject? = (items.getOrNull(position) as? Item.Note)?.json

    // ── Card builders ─────────────────────────────────────────────────────

    private fun buildPinnedCard(ctx: Context, dp: (Int) -> Int, cr: Float, obj: JSONObject): LinearLayout {
        // Resolves the note's wrapper the same way the note rows do, with "Note" as the name
        // fallback.
        val wId   = obj.optString("wrapper_id")
        val wObj  = wrappers.firstOrNull { it.optString("id") == wId }
        val wName = wObj?.optString("name")?.ifBlank { null } ?: "Note"
        // Without a matching wrapper, the key is "others". A wrapper lacking preset_key gives an
        // empty string. Both reach the default branch of tintForKey.
        val presetKey = wObj?.optString("preset_key") ?: "others"

        // The tint becomes the card's background fill, rounded with the radius passed in.
        val tint = tintForKey(ctx, presetKey)

        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(tint); cornerRadius = cr }
            setPadding(dp(12), dp(10), dp(12), dp(10))
            // The card is raised by a 1dp elevation.
            elevation = dp(1).toFloat()

            // Header row: wrapper name + date
            val metaRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            TextView(ctx).apply {
                text = wName.uppercase()
                textSize = 9f; typeface = ThemeManager.getMonoTypeface(ctx)
                setTextColor(ThemeManager.colorSub(ctx))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                metaRow.addView(this)
            }
            TextView(ctx).apply {
                // Prefers the edit time and falls back to the creation time when updated_at is
                // blank or missing.
                val d = obj.optString("updated_at").ifBlank { obj.optString("created_at") }
                // Passing "Earlier" selects the day-and-month form in formatDate, so pinned cards
                // show a short date rather than a time. If parsing fails, the first 10 characters
                // of the raw value are shown instead.
                text = formatDate(d, "Earlier")
                textSize = 9f; typeface = ThemeManager.getMonoTypeface(ctx)
                setTextColor(ThemeManager.colorSub(ctx))
                metaRow.addView(this)
            }
            addView(metaRow)

            // Title
            TextView(ctx).apply {
                text = obj.optString("title").ifBlank { "Untitled" }
                textSize = 13f; typeface = ThemeManager.getTitleTypeface(ctx)
                setTextColor(ThemeManager.colorText(ctx))
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(6) }
                addView(this)
            }

            // Body preview
            obj.optString("description").takeIf { it.isNotBlank() }?.let { body ->
                TextView(ctx).apply {
                    text = body; textSize = 11f
                    setTextColor(ThemeManager.colorSub(ctx))
                    maxLines = 3; ellipsize = TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(4) }
                    addView(this)
                }
            }

            // Tapping anywhere on the card reports the note through the same onClick used by the
            // list rows.
            setOnClickListener { onClick(obj) }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun tintForKey(ctx: Context, key: String) = when (key) {
        "ideas"    -> ThemeManager.accentSoft(ctx)
        "learn"    -> ThemeManager.sageSoft(ctx)
        "work"     -> ThemeManager.butterSoft(ctx)
        "personal" -> ThemeManager.sageSoft(ctx)
        "plan"     -> ThemeManager.stoneSoft(ctx)
        else       -> ThemeManager.bgPage(ctx)
    }

    // Parses the first 19 characters as a UTC timestamp. "Today" and "Yesterday" give a clock time
    // in the "h:mm a" pattern; any other bucket gives the "d MMM" pattern. Both are formatted in
    // the device's locale and time zone.
    private fun formatDate(iso: String, bucket: String): String {
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // Falls back to the first 10 characters of the input, both when parse returns null
            // and, in the catch below, when it throws.
            val date = fmt.parse(iso.take(19)) ?: return iso.take(10)
            if (bucket == "Today" || bucket == "Yesterday")
                SimpleDateFormat("h:mm a", Locale.getDefault()).format(date)
            else
                SimpleDateFormat("d MMM", Locale.getDefault()).format(date)
        } catch (e: Exception) { iso.take(10) }
    }

    // ── ViewHolder types ──────────────────────────────────────────────────

    inner class PinnedVH(outer: LinearLayout) : RecyclerView.ViewHolder(outer) {
        // getChildAt(0)=label, [1]=HorizontalScrollView, scrollView.getChildAt(0)=chipRow LinearLayout
        val chipRow: LinearLayout = ((outer.getChildAt(1) as HorizontalScrollView).getChildAt(0)) as LinearLayout
    }
    // Holds its TextView as both the item view and the label. The text is set per bind from the
    // SectionHeader label.
    inner class SectionVH(val label: TextView) : RecyclerView.ViewHolder(label)
    // Same shape as SectionVH and filled from the DateGroup label. The small-caps mono styling
    // comes from onCreateViewHolder.
    inner class GroupVH(val label: TextView) : RecyclerView.ViewHolder(label)
    // Reads its children by position. It expects root to contain a title, a description, a row of
    // a date and a type label, and then a divider, in that order. Casts throw if the layout
    // differs.
    inner class VH(val root: LinearLayout) : RecyclerView.ViewHolder(root) {
        val title: TextView       = root.getChildAt(0) as TextView
        val description: TextView = root.getChildAt(1) as TextView
        val bottomRow: LinearLayout = root.getChildAt(2) as LinearLayout
        val date: TextView        = bottomRow.getChildAt(0) as TextView
        val typeLabel: TextView   = bottomRow.getChildAt(1) as TextView
        val divider: View         = root.getChildAt(3)
    }
    // Holds direct references to the card's views as built in the note branch of
    // onCreateViewHolder. root receives the row click, and editBtn and moveBtn get their own
    // listeners on each bind.
    inner class NoteVH(
        val root: LinearLayout,
        val tileView: TextView,
        val titleView: TextView,
        val bodyView: TextView,
        val wrapperLabel: TextView,
        val divider: View,
        val editBtn: TextView,
        val moveBtn: TextView
    ) : RecyclerView.ViewHolder(root)
}
