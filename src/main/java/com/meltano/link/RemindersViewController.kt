/*
 * Drives a reminders screen made of five horizontally scrolling sections and a seven-day week
 * strip. Each section has its own mutable list of JSON items and a ReminderSectionAdapter.
 * initialize must run first, because it creates the per-section lists, offsets and loading flags
 * and the lateinit adapters map that every other method reads. loadAllSections then resets each
 * section and fetches it: the request runs on a background thread, and the page returns on the UI
 * thread to be filtered, deduplicated by bookmark id, appended, and fed into the week-strip dot
 * counts. Card actions from the adapters go through handleAction, which sends the server update in
 * the background and moves or removes the item locally at once.
 */
package com.meltano.link

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class RemindersViewController(
    private val activity: HomeActivity,
    private val rootView: View
) {
    // ── Section data store
    private val sectionData   = mutableMapOf<String, MutableList<JSONObject>>()
    /**
     * Offset for the next page request. It is reset to 0 on reload and afterwards set to the
     * section list's size, so it counts only items kept after filtering and deduplication, not
     * rows the server returned.
     */
    private val sectionOffsets = mutableMapOf<String, Int>()
    private val sectionLoading = mutableMapOf<String, Boolean>()

    /**
     * Filled once at the end of initialize. Its key set is what loadAllSections and
     * handleDoneDismissAction iterate, so a section whose view is missing gets no adapter and is
     * never loaded.
     */
    private lateinit var adapters: Map<String, ReminderSectionAdapter>

    /**
     * Index 0..6 stands for Monday..Sunday of the current week. initWeekStrip fills both arrays
     * and updateWeekDots reads them, skipping any null slot.
     */
    private val weekDayCells   = arrayOfNulls<LinearLayout>(7)
    private val weekCellDates  = arrayOfNulls<Calendar>(7)

    // ── Setup
    fun initialize() {
        // Pairs of section key and header title. The key is the string used in every map, in the
        // request query and in the adapter callbacks.
        val sections = listOf(
            "upcoming" to "⏰ Upcoming Today",
            "missed"   to "⚠️ Missed Recently",
            "later"    to "📅 Later",
            "attended" to "✅ Attended Today",
            "pending"  to "📋 All Pending"
        )

        val sectionIds = mapOf(
            "upcoming" to R.id.sectionUpcoming,
            "missed"   to R.id.sectionMissed,
            "later"    to R.id.sectionLater,
            "attended" to R.id.sectionAttended,
            "pending"  to R.id.sectionPending
        )

        val newAdapters = mutableMapOf<String, ReminderSectionAdapter>()

        // The three maps are seeded before the view lookup, so sectionData holds an empty list for
        // every key even when its view is absent.
        for ((key, title) in sections) {
            sectionData[key]   = mutableListOf()
            sectionOffsets[key] = 0
            sectionLoading[key] = false

            // sectionIds has an entry for every key here. A missing view skips the title, adapter
            // and RecyclerView setup for that key only.
            val sectionView = rootView.findViewById<View>(sectionIds[key] ?: continue) ?: continue

            // The missed and attended titles get their own colors; the other sections use the
            // theme text color.
            sectionView.findViewById<TextView>(R.id.sectionTitle).apply {
                text      = title
                setTextColor(
                    if (key == "missed") 0xFFC2542A.toInt()
                    else if (key == "attended") ThemeManager.butter(activity)
                    else ThemeManager.colorText(activity)
                )
            }

            // The adapter receives the same list instance that sectionData holds, so changes made
            // there are what it shows once notified. Both callbacks capture key, so actions and
            // load-more requests come back tagged with this section.
            val adapter = ReminderSectionAdapter(
                items            = sectionData[key]!!,
                sectionKey       = key,
                onAction         = { action, bm, param -> handleAction(action, bm, param, key) },
                onLoadMore       = { loadSection(key) }
            )
            newAdapters[key] = adapter

            sectionView.findViewById<RecyclerView>(R.id.sectionRecyclerView).apply {
                // Sections scroll sideways. Pages after the first arrive only through the
                // adapter's onLoadMore callback.
                layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                this.adapter  = adapter
            }
        }

        // Assigned after the loop. Calling loadAllSections before initialize therefore throws,
        // because the lateinit property is still unset.
        adapters = newAdapters
        // The strip is built last. Until it runs, weekCellDates holds nulls and updateWeekDots
        // draws nothing.
        initWeekStrip()
    }

    // ── Load all sections
    fun loadAllSections() {
        // Each list is cleared and its adapter notified before any fetch starts. Resetting the
        // loading flag lets the reload below start at once, even while an earlier request for that
        // section is still running.
        for (key in adapters.keys) {
            sectionData[key]?.clear()
            sectionOffsets[key] = 0
            sectionLoading[key] = false
            adapters[key]?.notifyDataSetChanged()
        }
        // Each call starts its own thread, so the sections load in parallel and can finish in any
        // order.
        for (key in adapters.keys) loadSection(key)
    }

    // ── Load one section
    private fun loadSection(section: String) {
        // Stops a second fetch for the same section, since onLoadMore can fire repeatedly while a
        // page is in flight. The flag is cleared on the UI thread once the page is applied or
        // fails.
        if (sectionLoading[section] == true) return
        sectionLoading[section] = true
        val offset = sectionOffsets[section] ?: 0
        // With no stored token, or no section view, the method returns with the loading flag still
        // set. Later calls for that section then return early until loadAllSections resets the
        // flag.
        val token  = getToken() ?: return
        val sectionView = getSectionView(section) ?: return
        val recyclerView = sectionView.findViewById<RecyclerView>(R.id.sectionRecyclerView)
        val emptyState   = sectionView.findViewById<TextView>(R.id.sectionEmptyState)
        val loading      = sectionView.findViewById<ProgressBar>(R.id.sectionLoading)

        // Only the first page hides the list behind the spinner. Later pages leave the visible
        // list as it is and are appended.
        if (offset == 0) {
            loading.visibility   = View.VISIBLE
            emptyState.visibility = View.GONE
            recyclerView.visibility = View.GONE
        }

        // Network work and parsing run off the main thread. Every view, map and adapter update
        // below is posted back with runOnUiThread.
        thread {
            try {
                // The page size of 10 pairs with the hasMore check further down: a page that keeps
                // at least 10 items is taken to have more after it.
                val url = URL(
                    "https://www.app-backend.example/api/reminders" +
                    "?section=$section&limit=10&offset=$offset"
                )
                val conn = url.openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $token")

                // Any status other than 200 counts as an error, including other 2xx codes. Only a
                // first-page failure shows a message; a later-page failure just clears the flag.
                if (conn.responseCode != 200) {
                    val code = conn.responseCode
                    activity.runOnUiThread {
                        if (offset == 0) {
                            loading.visibility    = View.GONE
                            emptyState.visibility = View.VISIBLE
                            emptyState.text       = "Error: $code"
                        }
                        sectionLoading[section] = false
                    }
                    return@thread
                }

                val response = conn.inputStream.bufferedReader().use { it.readText() }
                
                // The response is either a bare array or an object wrapping one
                val trimmed = response.trim()
                // A body starting with [ is parsed as an array. A body starting with { falls
                // through to the object lookup, which tries reminders, data, bookmarks and items
                // in that order and takes the first array present.
                var data: JSONArray? = if (trimmed.startsWith("[")) {
                    try { JSONArray(response) } catch (e: Exception) { null }
                } else null

                if (data == null) {
                    try {
                        val json = JSONObject(response)
                        data = json.optJSONArray("reminders")
                            ?: json.optJSONArray("data")
                            ?: json.optJSONArray("bookmarks")
                            ?: json.optJSONArray("items")
                    } catch (e: Exception) {}
                }
                
                // An unparseable or unrecognised body becomes an empty page. On the first page
                // this leads to the empty state and sets hasMore to false.
                if (data == null) data = JSONArray()

                val newItems = mutableListOf<JSONObject>()
                // getJSONObject throws if an element is not an object. That sends the whole page
                // to the catch block and its Network Error message.
                for (i in 0 until data.length()) {
                    newItems.add(data.getJSONObject(i))
                }

                activity.runOnUiThread {
                    // The !! holds because loadSection is only reached for keys that have an
                    // adapter, both from loadAllSections and from each adapter's onLoadMore.
                    val adapter = adapters[section]!!
                    val list    = sectionData[section]!!
                    // Saved before appending, so notifyItemRangeInserted gets the right start
                    // position.
                    val oldSize = list.size

                    // Attended only keeps items reminded today (UTC)
                    if (section == "attended") {
                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                        val todayUtc = sdf.format(Calendar.getInstance().time)
                        // Items are kept only if reminded_at begins with the UTC yyyy-MM-dd date;
                        // a missing reminded_at reads as empty and is dropped. This filter runs
                        // before hasMore is computed, so an attended page of 10 rows with 4 from
                        // other days counts as 6 and sets hasMore to false.
                        newItems.retainAll { it.optString("reminded_at").startsWith(todayUtc) }
                    }

                    // Deduplication
                    val toAdd = mutableListOf<JSONObject>()
                    for (json in newItems) {
                        // The id comes from the nested bookmark object when present, otherwise
                        // from bookmark_id. Items with a blank id are skipped entirely.
                        val bmId = json.optJSONObject("bookmark")?.optString("id") ?: json.optString("bookmark_id")
                        if (bmId.isNullOrBlank()) continue

                        // Each item is checked against both the list already shown and this page's
                        // earlier items, so a repeat across pages or within one page appears once.
                        // Both checks are linear scans.
                        val existsInList = list.any { 
                            val id = it.optJSONObject("bookmark")?.optString("id") ?: it.optString("bookmark_id")
                            id == bmId 
                        }
                        val existsInToAdd = toAdd.any {
                            val id = it.optJSONObject("bookmark")?.optString("id") ?: it.optString("bookmark_id")
                            id == bmId
                        }
                        if (!existsInList && !existsInToAdd) toAdd.add(json)
                    }

                    list.addAll(toAdd)
                    // The offset follows kept items. For example, 10 rows with 2 duplicates leave
                    // 8 in the list, so the next request asks for offset=8.
                    sectionOffsets[section] = list.size
                    adapter.hasMore = newItems.size >= 10

                    // On the first page the section view is shown again and either the list or the
                    // empty state is chosen. A full notifyDataSetChanged is used because the list
                    // was cleared earlier.
                    if (offset == 0) {
                        loading.visibility = View.GONE
                        if (list.isEmpty()) {
                            getSectionView(section)?.visibility       = View.VISIBLE
                            recyclerView.visibility   = View.GONE
                            emptyState.visibility = View.VISIBLE
                        } else {
                            getSectionView(section)?.visibility       = View.VISIBLE
                            recyclerView.visibility   = View.VISIBLE
                            emptyState.visibility = View.GONE
                            adapter.notifyDataSetChanged()
                        }
                    } else {
                        // Later pages report only the inserted range, and only when something
                        // survived deduplication.
                        if (toAdd.isNotEmpty()) {
                            adapter.notifyItemRangeInserted(oldSize, toAdd.size)
                        }
                    }
                    // Dots are recounted after every page, since upcoming and later items feed the
                    // week strip.
                    updateWeekDots()
                    // The flag is cleared last, after the list and offset are updated, so the next
                    // onLoadMore reads the new offset.
                    sectionLoading[section] = false
                }

            } catch (e: Exception) {
                // This also covers read failures and array elements that are not objects.
                // First-page failures show Network Error instead of a status code.
                activity.runOnUiThread {
                    if (offset == 0) {
                        loading.visibility    = View.GONE
                        emptyState.visibility = View.VISIBLE
                        emptyState.text       = "Network Error"
                    }
                    sectionLoading[section] = false
                }
            }
        }
    }

    // ── Handle card action
    private fun handleAction(action: String, bm: JSONObject, param: String?, sectionKey: String) {
        // The id sent to the server is the nested bookmark's id when present, otherwise the item's
        // own id.
        val id = bm.optJSONObject("bookmark")?.optString("id") ?: bm.optString("id")

        when (action) {
            "open" -> {
                // open passes the nested bookmark if there is one, else the whole item.
                val bookmark = bm.optJSONObject("bookmark") ?: bm
                activity.openBookmarkDetail(bookmark)
            }
            "dismissed" -> {
                // The server call swallows every outcome, and the item moves to attended locally
                // at once whether or not the request succeeds.
                patchReminderAction(id, action)
                handleDoneDismissAction(bm, action, sectionKey)
                Toast.makeText(activity, "Reminder dismissed", Toast.LENGTH_SHORT).show()
            }
            "done" -> {
                patchReminderAction(id, action)
                handleDoneDismissAction(bm, action, sectionKey)
                Toast.makeText(activity, "Removed from feed", Toast.LENGTH_SHORT).show()
            }
            "reschedule" -> {
                // For example, tomorrow gives tomorrow at 09:00 local time and next_week gives
                // seven days ahead at 09:00. Any other param keeps today and sets 21:00.
                val days = when (param) { "tomorrow" -> 1; "next_week" -> 7; else -> 0 }
                val cal  = Calendar.getInstance().apply {
                    add(Calendar.DAY_OF_YEAR, days)
                    set(Calendar.HOUR_OF_DAY, if (days == 0) 21 else 9)
                    set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }
                // Local time is converted to UTC and sent with a literal Z. For example, 09:00 in
                // a UTC+2 zone is sent as 07:00:00Z.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                val remindAt = sdf.format(cal.time)
                rescheduleReminder(id, remindAt)
                // The item leaves only the section it was in and is not placed anywhere else
                // locally. The result toast comes later from rescheduleReminder.
                removeItemFromSection(bm, sectionKey)
            }
        }
        // Moving or removing an item can change the upcoming and later counts, so the dots are
        // redrawn after every action.
        updateWeekDots()
    }

    /**
     * Matches an item whose bookmark_id or nested bookmark id equals the given object's own id
     * field, and removes only the first such item.
     */
    private fun removeItemFromSection(bm: JSONObject, section: String) {
        val list    = sectionData[section] ?: return
        val targetId = bm.optString("id")
        val index   = list.indexOfFirst {
            it.optString("bookmark_id") == targetId ||
            it.optJSONObject("bookmark")?.optString("id") == targetId
        }
        if (index != -1) {
            list.removeAt(index)
            adapters[section]?.notifyItemRemoved(index)
            // An emptied section switches to its empty state but stays visible.
            if (list.isEmpty()) {
                val sv = getSectionView(section)
                sv?.findViewById<RecyclerView>(R.id.sectionRecyclerView)?.visibility  = View.GONE
                sv?.findViewById<TextView>(R.id.sectionEmptyState)?.visibility = View.VISIBLE
            }
        }
    }

    // ── Move a done/dismissed item out of every section into "attended"
    private fun handleDoneDismissAction(bm: JSONObject, action: String, sectionKey: String) {
        // The match key is bm's own id field, compared against each item's bookmark_id and its
        // nested bookmark id.
        val targetId = bm.optString("id")
        fun matches(item: JSONObject): Boolean =
            item.optString("bookmark_id") == targetId ||
            item.optJSONObject("bookmark")?.optString("id") == targetId

        // Look in the acting section first, then in all sections
        var item = sectionData[sectionKey]?.firstOrNull { matches(it) }
        if (item == null) {
            for (key in sectionData.keys) {
                val found = sectionData[key]?.firstOrNull { matches(it) } ?: continue
                item = found
                break
            }
        }
        // When no section holds a match, a wrapper is built around bm so that attended still
        // receives an entry.
        if (item == null) {
            item = JSONObject().apply {
                put("bookmark_id", targetId)
                put("bookmark", bm)
                put("user_action", action)
            }
        }
        // The action is written onto the found object itself, so the same instance moved into
        // attended carries user_action.
        item.put("user_action", action)

        // Every section except attended loses its first matching item, so an item listed in
        // several sections disappears from all of them.
        for (key in adapters.keys) {
            if (key == "attended") continue
            val list = sectionData[key] ?: continue
            val index = list.indexOfFirst { matches(it) }
            if (index != -1) {
                list.removeAt(index)
                adapters[key]?.notifyItemRemoved(index)
                if (list.isEmpty()) {
                    val sv = getSectionView(key)
                    sv?.findViewById<RecyclerView>(R.id.sectionRecyclerView)?.visibility = View.GONE
                    sv?.findViewById<TextView>(R.id.sectionEmptyState)?.visibility = View.VISIBLE
                }
            }
        }

        val attended = sectionData["attended"] ?: return
        // If attended already holds a match, nothing is inserted, so repeated actions do not
        // duplicate the entry.
        if (attended.any { matches(it) }) return
        attended.add(0, item)
        adapters["attended"]?.notifyItemInserted(0)
        val sv = getSectionView("attended")
        // Attended is made visible and taken out of its empty state, since it now holds at least
        // one item.
        sv?.visibility = View.VISIBLE
        sv?.findViewById<RecyclerView>(R.id.sectionRecyclerView)?.visibility = View.VISIBLE
        sv?.findViewById<TextView>(R.id.sectionEmptyState)?.visibility = View.GONE
    }

    // ── Helpers


    private fun dpToPx(dp: Int): Int =
        (dp * activity.resources.displayMetrics.density + 0.5f).toInt()

    // ── Week strip — day cells with reminder dots
    private fun initWeekStrip() {
        // Without the strip container nothing is built, and both week arrays stay null.
        val daysContainer = rootView.findViewById<LinearLayout>(R.id.weekStripDays) ?: return
        val tvWeekRange   = rootView.findViewById<TextView>(R.id.tvWeekRange)
        val tvWeekLabel   = rootView.findViewById<TextView>(R.id.tvWeekLabel)

        // Apply theme text colour to the week label
        tvWeekLabel?.setTextColor(ThemeManager.colorText(activity))

        // Build Monday of the current week
        val today = Calendar.getInstance()
        val monday = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // Setting DAY_OF_WEEK moves within the calendar's current week, whose first day
            // depends on the locale. On a Sunday in a Sunday-first locale, Monday resolves to the
            // next day, so one week is subtracted to reach the Monday before.
            if (after(today)) add(Calendar.WEEK_OF_YEAR, -1)
        }
        val sunday = (monday.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 6) }
        val fmt = SimpleDateFormat("MMM d", Locale.US)
        // Only Monday carries a month name. Sunday contributes just its day of month, even when it
        // falls in the next month.
        tvWeekRange?.text = "${fmt.format(monday.time)} – ${sunday.get(Calendar.DAY_OF_MONTH)}"
        tvWeekRange?.setTextColor(0xFF9E9E9E.toInt())

        val dowLabels = listOf("M", "T", "W", "T", "F", "S", "S")
        // Midnight today, so every earlier day counts as past while today does not.
        val todayStart = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY,0); set(Calendar.MINUTE,0)
            set(Calendar.SECOND,0); set(Calendar.MILLISECOND,0)
        }
        daysContainer.removeAllViews()

        for (i in 0 until 7) {
            val cal    = (monday.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, i) }
            weekCellDates[i] = cal
            // Comparing year and day of year ignores the time of day, which differs between these
            // calendars.
            val isToday = cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                       && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
            val isPast  = cal.before(todayStart)

            // Day cell
            val cell = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    setMargins(dpToPx(3), 0, dpToPx(3), 0)
                }
                setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(6))
                // Past days are drawn faded; today stays fully opaque.
                alpha = if (isPast && !isToday) 0.55f else 1f

                // Rounded-rect background
                val shape = GradientDrawable().apply {
                    cornerRadius = dpToPx(10).toFloat()
                    if (isToday) {
                        setColor(0xFF141414.toInt())
                    } else {
                        setColor(0xFFFFFFFF.toInt())
                        setStroke(dpToPx(1), 0x14141414)
                    }
                }
                background = shape
            }

            // DOW label (M, T, W…)
            cell.addView(TextView(activity).apply {
                text = dowLabels[i]
                textSize = 9f
                setTextColor(if (isToday) 0x99FFFFFF.toInt() else 0xFF9E9E9E.toInt())
                gravity = Gravity.CENTER
            })

            // Date number
            cell.addView(TextView(activity).apply {
                text = cal.get(Calendar.DAY_OF_MONTH).toString()
                textSize = 15f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(if (isToday) Color.WHITE else 0xFF141414.toInt())
                gravity = Gravity.CENTER
                letterSpacing = -0.02f
            })

            // Dots row — tagged for updateWeekDots()
            cell.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    dpToPx(8)
                ).apply { topMargin = dpToPx(4) }
                // updateWeekDots finds this row through its tag, and the index suffix makes each
                // cell's tag distinct.
                tag = "dots_$i"
            })

            weekDayCells[i] = cell
            daysContainer.addView(cell)
        }
    }

    /**
     * Rebuilds every cell's dots from the current section lists, counting only the upcoming and
     * later sections.
     */
    fun updateWeekDots() {
        val today = Calendar.getInstance()

        // Count upcoming + later items per week day (0..6 = Mon..Sun)
        val dotCounts = IntArray(7)
        // Timestamps are read as UTC from their first 19 characters, so fractional seconds and
        // zone suffixes are ignored. The parsed instant is then placed on the device calendar, so
        // a value at 23:30:00 UTC lands on the next local day in a zone more than 30 minutes ahead
        // of UTC.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        for ((section, items) in sectionData) {
            if (section != "upcoming" && section != "later") continue
            for (json in items) {
                // remind_at is preferred; reminded_at is used only when remind_at is blank.
                val ts = json.optString("remind_at").ifBlank { json.optString("reminded_at") }
                if (ts.isBlank()) continue
                try {
                    val parsed = df.parse(ts.take(19)) ?: continue
                    val cal = Calendar.getInstance().apply { time = parsed }
                    // Each item counts toward at most one day, and items outside this week add
                    // nothing.
                    for (i in 0 until 7) {
                        val cellCal = weekCellDates[i] ?: continue
                        if (cal.get(Calendar.YEAR) == cellCal.get(Calendar.YEAR)
                         && cal.get(Calendar.DAY_OF_YEAR) == cellCal.get(Calendar.DAY_OF_YEAR)) {
                            dotCounts[i]++
                            break
                        }
                    }
                } catch (_: Exception) {}
            }
        }

        // Update dot containers for each cell (at most 3 dots)
        for (i in 0 until 7) {
            val cell      = weekDayCells[i] ?: continue
            val cal       = weekCellDates[i] ?: continue
            val isToday   = cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                         && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
            val container = cell.findViewWithTag<LinearLayout>("dots_$i") ?: continue
            container.removeAllViews()
            // For example, 5 items on one day draw 3 dots.
            val count = dotCounts[i].coerceAtMost(3)
            for (d in 0 until count) {
                container.addView(
                    View(activity).apply {
                        layoutParams = LinearLayout.LayoutParams(dpToPx(6), dpToPx(6)).apply {
                            // Margin goes only between dots, not before the first.
                            if (d > 0) marginStart = dpToPx(3)
                        }
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(if (isToday) Color.WHITE else 0xFF6C5CE7.toInt())
                        }
                    }
                )
            }
        }
    }

    /**
     * Unknown keys fall back to the upcoming section view.
     */
    private fun getSectionView(section: String): View? = when (section) {
        "upcoming" -> rootView.findViewById(R.id.sectionUpcoming)
        "missed"   -> rootView.findViewById(R.id.sectionMissed)
        "later"    -> rootView.findViewById(R.id.sectionLater)
        "attended" -> rootView.findViewById(R.id.sectionAttended)
        "pending"  -> rootView.findViewById(R.id.sectionPending)
        else       -> rootView.findViewById(R.id.sectionUpcoming)
    }

    // ── API calls
    private fun patchReminderAction(bookmarkId: String, action: String) {
        // A blank id or a missing token skips the request without any feedback.
        if (bookmarkId.isBlank()) return
        val token = getToken() ?: return
        thread {
            try {
                val conn = URL("https://www.app-backend.example/api/reminders")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "PATCH"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type",  "application/json")
                // Only the connect timeout is set; the read timeout is left at the connection's
                // default.
                conn.doOutput = true; conn.connectTimeout = 10000
                OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject()
                        .put("bookmark_id",  bookmarkId)
                        .put("user_action",  action)
                        .toString())
                }
                // Reading responseCode completes the exchange before disconnecting. The code
                // itself and any exception are discarded.
                conn.responseCode; conn.disconnect()
            } catch (_: Exception) {}
        }
    }

    private fun rescheduleReminder(bookmarkId: String, remindAt: String) {
        if (bookmarkId.isBlank()) return
        val token = getToken() ?: return
        thread {
            try {
                val conn = URL("https://www.app-backend.example/api/reminders")
                    .openConnection() as HttpURLConnection
                // Rescheduling is sent as a POST carrying the new remind_at, unlike the PATCH used
                // for done and dismissed.
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type",  "application/json")
                conn.doOutput = true; conn.connectTimeout = 10000
                OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject()
                        .put("bookmark_id", bookmarkId)
                        .put("remind_at",   remindAt)
                        .toString())
                }
                // Any 2xx counts as success. A thrown exception shows the failure toast too.
                val code = conn.responseCode; conn.disconnect()
                activity.runOnUiThread {
                    if (code in 200..299)
                        Toast.makeText(activity, "Reminder rescheduled", Toast.LENGTH_SHORT).show()
                    else
                        Toast.makeText(activity, "Failed to reschedule", Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                activity.runOnUiThread { Toast.makeText(activity, "Failed to reschedule", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * The token is read on every call, so a changed token applies to the next request. A null
     * token makes callers return early.
     */
    private fun getToken(): String? =
        activity.getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE)
            .getString("auth_token", null)
}
