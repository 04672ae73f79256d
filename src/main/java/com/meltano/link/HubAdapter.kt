/*
 * Turns bookmark JSON objects into a grid of cards in a RecyclerView, with an optional "Load More"
 * footer after the last card. updateData swaps in a new list and pinned set and uses DiffUtil to
 * report item changes; the footer is added or removed by hand. onCreateViewHolder builds an empty
 * rounded card sized from the column count, and bind rebuilds every layer inside it on each bind:
 * image, gradient, selection overlay, badges, title, price and reminder. Selection mode and
 * selectedIds are shared by all holders and reported through the constructor callbacks. Images are
 * fetched on background threads into a shared LruCache.
 */
package com.meltano.link

import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

class HubAdapter(
    private val onItemClick: (JSONObject) -> Unit = {},
    private val onSelectionModeChanged: (Boolean) -> Unit = {},
    private val onSelectionCountChanged: (Int) -> Unit = {}
) : RecyclerView.Adapter<HubAdapter.HubViewHolder>() {

    // Positions 0 until bookmarks.size are cards; a footer, if present, sits at index
    // bookmarks.size.
    private var bookmarks: List<JSONObject> = emptyList()
    private var pinnedUrls: Set<String> = emptySet()
    // Setting this to false empties selectedIds before the callback runs, so a listener never sees
    // stale ids. Every row is rebound so each selection overlay shows or hides.
    var isSelectionMode = false
        set(value) {
            field = value
            if (!value) selectedIds.clear()
            onSelectionModeChanged(value)
            notifyDataSetChanged()
        }
    // Holds bookmark "id" strings, not positions, so a selection survives reordering by
    // updateData.
    val selectedIds = mutableSetOf<String>()
    private var showRemindersOnly = false
    private var hasMore = false
    // Stored on each updateData call, so the footer always runs the callback given with the latest
    // page.
    private var onLoadMore: (() -> Unit)? = null

    fun setShowRemindersOnly(active: Boolean) {
        if (showRemindersOnly != active) {
            showRemindersOnly = active
            notifyDataSetChanged()
        }
    }

    // The old list, pinned set and footer flag are kept locally because the diff callback compares
    // them against the new values after the fields are replaced.
    fun updateData(data: List<JSONObject>, pinned: Set<String> = emptySet(), hasMore: Boolean = false, onLoadMore: (() -> Unit)? = null) {
        val oldList = bookmarks
        val oldPinned = pinnedUrls
        val oldHasMore = this.hasMore
        
        bookmarks = data
        pinnedUrls = pinned
        this.hasMore = hasMore
        this.onLoadMore = onLoadMore
        // Resetting this lets the entrance animation play again for every card after new data
        // arrives.
        lastAnimatedPosition = -1

        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldList.size
            override fun getNewListSize() = data.size
            override fun areItemsTheSame(oldItem: Int, newItem: Int): Boolean {
                return oldList[oldItem].optString("id") == data[newItem].optString("id")
            }
            override fun areContentsTheSame(oldItem: Int, newItem: Int): Boolean {
                val oldUrl = oldList[oldItem].optString("url")
                // Comparing the whole JSON text catches any field change. The pinned check makes a
                // card rebind when only its pin state flips.
                return oldList[oldItem].toString() == data[newItem].toString() && 
                       oldPinned.contains(oldUrl) == pinned.contains(oldUrl)
            }
        })
        // The diff covers only card positions. The footer changes below are reported at index
        // data.size, which follows every card in the new list.
        diffResult.dispatchUpdatesTo(this)
        // Handle hasMore flag for the extra footer item (not part of diff)
        if (!oldHasMore && hasMore) {
            notifyItemInserted(data.size)
        } else if (oldHasMore && !hasMore) {
            notifyItemRemoved(data.size)
        }
    }

    // For example, with 5 bookmarks and hasMore true, positions 0 to 4 are cards and position 5 is
    // the footer.
    override fun getItemViewType(position: Int) = if (position < bookmarks.size) TYPE_ITEM else TYPE_FOOTER

    override fun getItemCount() = bookmarks.size + if (hasMore) 1 else 0

    private var lastAnimatedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HubViewHolder {
        val dp = parent.context.resources.displayMetrics.density
        
        if (viewType == TYPE_FOOTER) {
            val footer = TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                gravity = Gravity.CENTER
                setPadding((16 * dp).toInt(), (20 * dp).toInt(), (16 * dp).toInt(), (60 * dp).toInt())
                setTextColor(0xFF6366F1.toInt())
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                text = "Load More"
            }
            return HubViewHolder(footer, dp, isFooter = true)
        }

        val screenWidth = parent.context.resources.displayMetrics.widthPixels
        // Card width: screen width minus a 16dp gutter around and between the columns
        val cardWidth = (screenWidth - ((columnCount + 1) * 16 * dp).toInt()) / columnCount
        // Two or fewer columns give taller cards. In the example above, 468 * 1.1 = 514 px high;
        // three or more columns give square cards.
        val cardHeight = if (columnCount <= 2) (cardWidth * 1.1).toInt() else cardWidth

        val item = FrameLayout(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, cardHeight
            ).apply { 
                val hm = (1 * dp).toInt()
                val vm = (4 * dp).toInt()
                setMargins(hm, vm, hm, vm) 
            }
            
            setClipChildren(true)
            setClipToPadding(true)
            // The card is clipped to the rounded background outline, so the full-bleed image gets
            // the same corners.
            clipToOutline = true
            
            val shadowBg = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.parseColor("#E8E8EC"))
                setStroke((1 * dp).toInt(), android.graphics.Color.parseColor("#e0e0e0"))
                // bind later casts this background to GradientDrawable and changes its stroke, so
                // the background must stay this type.
                cornerRadius = com.meltano.link.ThemeManager.cardRadiusDp(parent.context) * dp
            }
            background = shadowBg
            
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        }
        return HubViewHolder(item, dp, isFooter = false)
    }

    override fun onBindViewHolder(holder: HubViewHolder, position: Int) {
        // The footer's click listener is set again on every bind so that it calls the latest
        // onLoadMore.
        if (getItemViewType(position) == TYPE_FOOTER) {
            holder.itemView.setOnClickListener { onLoadMore?.invoke() }
        } else {
            holder.bind(bookmarks[position], pinnedUrls)
            // Staggered Entrance Preset Animation
            if (position > lastAnimatedPosition) {
                val anim = android.view.animation.AnimationUtils.loadAnimation(
                    holder.itemView.context, 
                    if (com.meltano.link.ThemeManager.getAnimationStyle(holder.itemView.context) == "editorial") R.anim.item_enter_editorial else R.anim.item_enter
                )
                lastAnimatedPosition = position
                // Delays repeat in groups of ten. For position 13 the offset is 3*60 = 180 ms with
                // the editorial style, or 3*80 = 240 ms otherwise.
                anim.startOffset = (position % 10) * (if (com.meltano.link.ThemeManager.getAnimationStyle(holder.itemView.context) == "editorial") 60L else 80L)
                holder.itemView.startAnimation(anim)
            }
        }
    }

    // The footer holder never calls bind from onBindViewHolder; the isFooter check is a second
    // guard against that.
    inner class HubViewHolder(private val view: View, private val dp: Float, private val isFooter: Boolean) : RecyclerView.ViewHolder(view) {
        fun bind(bm: JSONObject, pinnedUrls: Set<String>) {
            if (isFooter) return
            val container = view as FrameLayout
            val ctx = container.context
            // A recycled card still holds the previous bookmark's views and listeners, so every
            // layer is built again from scratch.
            container.removeAllViews()

            val url = bm.optString("url", "")
            val title = bm.optString("title", "Untitled")
            var imgUrl: String? = bm.optString("og_image", "")
            val platform = bm.optString("source_platform", "")
            val pLow = platform.lowercase()
            val isPinned = pinnedUrls.contains(url)

            val priceTrack = bm.optJSONObject("price_track")
            // -1.0 marks "no price", both when price_track is absent and when it has no
            // current_price.
            val price = if (priceTrack != null) priceTrack.optDouble("current_price", -1.0) else -1.0

            // Product images from these shopping platforms are letterboxed on white with padding
            // instead of being cropped.
            val isSquare = pLow in listOf("amazon", "flipkart", "myntra", "meesho", "ajio", "shopify", "etsy")

            // Grid border line
            val bg = container.background as android.graphics.drawable.GradientDrawable
            // The border is set on every bind because a recycled card may still carry a pinned
            // stroke.
            if (isPinned) {
                bg.setStroke((2 * dp).toInt(), android.graphics.Color.parseColor("#6366f1"))
            } else {
                val isEditorial = com.meltano.link.ThemeManager.getAnimationStyle(ctx) == "editorial"
                val borderColor = if (isEditorial) com.meltano.link.ThemeManager.colorRule(ctx) else android.graphics.Color.parseColor("#2a2a3a")
                bg.setStroke((1 * dp).toInt(), borderColor)
            }

            // ── 1. Background image ───────────────────────────────
            val imgView = ImageView(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = if (isSquare) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                if (isSquare) {
                    setBackgroundColor(android.graphics.Color.WHITE)
                    val pad = (15 * dp).toInt()
                    setPadding(pad, pad, pad, pad)
                }
            }
            // Views are added back to front: image, then gradient, selection overlay, top badges
            // and bottom text.
            container.addView(imgView)

            // ── 2. Dark gradient ─────────────────────────────────
            val gradOverlay = View(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                val grad = android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(android.graphics.Color.TRANSPARENT, 0x80000000.toInt())
                )
                background = grad
            }
            container.addView(gradOverlay)

            // ── Selection Overlay ──────────────────────────────
            val isActuallySelected = selectedIds.contains(bm.optString("id"))
            val selectionOverlay = FrameLayout(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(0x806366F1.toInt())
                visibility = if (isActuallySelected) View.VISIBLE else View.GONE
            }
            val checkIcon = ImageView(ctx).apply {
                val size = (32 * dp).toInt()
                layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
                setImageResource(R.drawable.ic_check)
                setColorFilter(android.graphics.Color.WHITE)
            }
            selectionOverlay.addView(checkIcon)
            container.addView(selectionOverlay)

            // ── 3. Image source ──────────────────────────────────

            if (imgUrl.isNullOrBlank() || imgUrl == "null") imgUrl = null
            // When a bookmark has no og_image, an image URL is derived from an Instagram post
            // path, if the link has one.
            if (imgUrl == null) imgUrl = instagramImageUrl(url)

            if (imgUrl != null) {
                loadImageAsync(imgView, imgUrl)

                // Real video frames
                if (platform.lowercase() == "localvideo") {
                    val framesJson = bm.optString("video_frames", "")
                    if (framesJson.isNotBlank() && framesJson != "null") {
                        try {
                            // video_frames is a JSON array of image URLs stored as a string; parse
                            // failures are ignored and the single image stays.
                            val frames = JSONArray(framesJson)
                            if (frames.length() > 1) {
                                val frameList = (0 until frames.length()).map { frames.getString(it) }
                                val handler = android.os.Handler(android.os.Looper.getMainLooper())
                                var frameIdx = 0
                                val rotateFrame = object : Runnable {
                                    override fun run() {
                                        // After a rebind, removeAllViews detaches this ImageView
                                        // from its parent, which stops the loop for the old card.
                                        if (imgView.parent == null) return
                                        // Off the window (a card in the pool, a closed screen)
                                        // the next tick waits in the view's queue for its return.
                                        if (imgView.isAttachedToWindow) {
                                            // The index wraps around. With 3 frames, the frames
                                            // shown are 1, 2, 0, 1, and so on, every 800 ms.
                                            frameIdx = (frameIdx + 1) % frameList.size
                                            loadImageAsync(imgView, frameList[frameIdx])
                                        }
                                        // After the first tick, later ticks are posted on the view
                                        // itself rather than on the main-thread handler.
                                        imgView.postDelayed(this, 800)
                                    }
                                }
                                handler.postDelayed(rotateFrame, 800)
                            }
                        } catch(e: Exception) {}
                    }
                }
            } else if (platform.lowercase() == "pdf") {
                // Cached PDF thumbnail
                val id = bm.optString("id", "")
                // A PDF thumbnail is looked up as filesDir/thumbnails/<id>.jpg. A missing file
                // shows the placeholder instead.
                val thumbFile = java.io.File(ctx.filesDir, "thumbnails/$id.jpg")
                if (thumbFile.exists()) {
                    kotlin.concurrent.thread {
                        // The file is decoded off the main thread. The bitmap is only applied when
                        // the context is an Activity, through runOnUiThread.
                        val b = android.graphics.BitmapFactory.decodeFile(thumbFile.absolutePath)
                        (ctx as? android.app.Activity)?.runOnUiThread {
                            if (b != null) imgView.setImageBitmap(b)
                        }
                    }
                } else {
                    imgView.setImageResource(R.drawable.ic_pdf_placeholder)
                }
            }

            // ── 4. Overlays ──────────────────────────────────────
            val overlay = FrameLayout(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding((8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt(), 0)
            }
            container.addView(overlay)

            val badgeContainer = LinearLayout(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.TOP)
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(0x80000000.toInt())
                    cornerRadius = com.meltano.link.ThemeManager.chipRadiusDp(ctx) * dp
                }
                setPadding((6 * dp).toInt(), (6 * dp).toInt(), (6 * dp).toInt(), (6 * dp).toInt())
            }
            
            val platIcon = ImageView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams((18 * dp).toInt(), (18 * dp).toInt())
            }
            badgeContainer.addView(platIcon)
            
            // Site favicon from the URL host
            if (url.isNotBlank()) {
                try {
                    val uri = android.net.Uri.parse(url)
                    val domain = uri.host ?: ""
                    // The favicon is fetched from a public favicon service keyed by the URL's
                    // host. An unparsable URL leaves the icon empty.
                    loadImageAsync(platIcon, "https://www.google.com/s2/favicons?sz=64&domain=$domain")
                } catch (e: Exception) {}
            }
            overlay.addView(badgeContainer)

            // Favorite Pin Selection Badge
            val actionIcons = LinearLayout(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP)
                orientation = LinearLayout.HORIZONTAL
            }
            val iconGap = (6 * dp).toInt()

            if (isPinned) {
                val pinBadge = ImageView(ctx).apply {
                    val bgShape = android.graphics.drawable.GradientDrawable().apply {
                        setColor(0xCC6366f1.toInt())
                        cornerRadius = 8 * dp
                    }
                    background = bgShape
                    val sz = (26 * dp).toInt()
                    layoutParams = LinearLayout.LayoutParams(sz, sz).apply { marginEnd = iconGap }
                    setImageResource(R.drawable.ic_bookmarks)
                    setColorFilter(0xFFFFFFFF.toInt())
                    setPadding((5 * dp).toInt(), (5 * dp).toInt(), (5 * dp).toInt(), (5 * dp).toInt())
                }
                actionIcons.addView(pinBadge)
            }

            val isPublicFlag = bm.optBoolean("is_public", false)
            val shareSlug = bm.optString("share_slug", "")
            // Literal "null" and "undefined" strings are treated as a missing slug, so only a real
            // slug with the public flag counts as shared.
            val isReallyPublic = isPublicFlag && shareSlug.isNotBlank() && shareSlug != "null" && shareSlug != "undefined"

            overlay.addView(actionIcons)

            // ── 5. Bottom text area ──────
            val textArea = LinearLayout(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.BOTTOM
                setPadding((12 * dp).toInt(), (24 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt())
            }
            val pad = (12 * dp).toInt()
            // This padding replaces the padding set a few lines above.
            textArea.setPadding(pad, pad, pad, pad)
            textArea.background = null

            // Bottom Row: Text + Share
            val titleRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            
            // 2 lines max
            val titleText = TextView(ctx).apply {
                text = title
                setTextColor(android.graphics.Color.parseColor("#1a1a22"))
                textSize = 12f
                maxLines = 2
                setLineSpacing(0f, 1.2f)
                setTypeface(null, Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            
            val shareBtn = ImageView(ctx).apply {
                val sizePx = (32 * dp).toInt()
                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                    marginStart = (8 * dp).toInt()
                }
                setImageResource(R.drawable.ic_share)
                val pad = (6 * dp).toInt()
                setPadding(pad, pad, pad, pad)
                
                val bgDrawable = android.graphics.drawable.GradientDrawable().apply {
                    setColor(if (isReallyPublic) com.meltano.link.ThemeManager.getAccentColor(ctx) else android.graphics.Color.parseColor("#F3F4F6"))
                    cornerRadius = com.meltano.link.ThemeManager.chipRadiusDp(ctx) * dp
                }
                background = bgDrawable
                
                setColorFilter(if (isReallyPublic) 0xFFFFFFFF.toInt() else android.graphics.Color.parseColor("#9CA3AF"))
                // In selection mode, tapping share toggles the card's selection like a tap on the
                // card does.
                setOnClickListener { v ->
                    if (this@HubAdapter.isSelectionMode) {
                        toggleSelection(bm.optString("id"))
                    } else {
                        // Share the public link, or the description + URL
                        var dynamicSharedText = if (isReallyPublic) "https://share.example/l/$shareSlug" 
                                                else {
                                                    val rawTitle = bm.optString("title", "").let { if (it.isNotBlank() && it != "null") it else "" }
                                                    val rawNotes = bm.optString("notes", "").let { if (it.isNotBlank() && it != "null") it else null }
                                                    // Notes come first, then the title, then the bare
                                                    // URL when both are empty or the literal "null".
                                                    val description = rawNotes ?: rawTitle.ifBlank { url }
                                                    "${userName} shared — ${description}\n\n${url}"
                                                }
                        if (dynamicSharedText.isNotBlank()) {
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, dynamicSharedText)
                            }
                            val shareIntent = Intent.createChooser(intent, "Share via")
                            
                            val resInfo = v.context.packageManager.queryIntentActivities(intent, 0)
                            // Activities in this app's own package that accept ACTION_SEND are
                            // excluded from the chooser.
                            val filtered = resInfo.filter { it.activityInfo.packageName == v.context.packageName }
                            val excluded = filtered.map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
                            shareIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded.toTypedArray())
                            
                            v.context.startActivity(shareIntent)
                        }
                    }
                }
            }
            titleRow.addView(titleText)
            titleRow.addView(shareBtn)
            textArea.addView(titleRow)

            // A tracked item with no positive price still gets a line, reading "Actively Tracking"
            // instead of an amount.
            if (price > 0 || priceTrack != null) {
                val priceView = TextView(ctx).apply {
                    textSize = 12f
                    setTypeface(null, Typeface.BOLD)
                    setPadding(0, (4 * dp).toInt(), 0, 0)
                    if (price > 0) {
                        text = "₹${formatPrice(price.toLong())}"
                        setTextColor(android.graphics.Color.parseColor("#1a1a22"))
                    } else {
                        text = "Actively Tracking"
                        setTextColor(android.graphics.Color.parseColor("#6366f1"))
                    }
                }
                textArea.addView(priceView)
            }

            // Handle reminders: first one not yet fired
            val remindersArr = bm.optJSONArray("reminders")
            // The array is scanned in its own order. The first entry with is_fired false is
            // chosen, whether or not it is the earliest in time.
            val nearestReminder = if (remindersArr != null && remindersArr.length() > 0) {
                (0 until remindersArr.length())
                    .mapNotNull { remindersArr.getJSONObject(it) }
                    .firstOrNull { !it.optBoolean("is_fired", false) }
            } else null

            // Reminder lines appear only while the reminders-only view is active.
            if (showRemindersOnly && nearestReminder != null) {
                val remText = TextView(ctx).apply {
                    textSize = 10f
                    setTextColor(android.graphics.Color.parseColor("#6366f1"))
                    setTypeface(null, Typeface.BOLD)
                    setPadding(0, (4 * dp).toInt(), 0, 0)
                    val dateStr = nearestReminder.optString("remind_at")
                    text = "⏰ ${formatReminderDate(dateStr)}"
                }
                textArea.addView(remText)
            }

            container.addView(textArea)

            // ── Long click for Selection ─────────────────────
            container.setOnLongClickListener {
                if (!this@HubAdapter.isSelectionMode) {
                    // A long press turns selection mode on, and the pressed card becomes the first
                    // selected item. A long press during selection mode does nothing more.
                    this@HubAdapter.isSelectionMode = true
                    toggleSelection(bm.optString("id"))
                }
                true
            }

            container.setOnClickListener {
                if (this@HubAdapter.isSelectionMode) {
                    toggleSelection(bm.optString("id"))
                } else {
                    onItemClick(bm)
                }
            }
        }

        private fun toggleSelection(id: String) {
            // Toggling the same id twice returns the set to its earlier state.
            if (selectedIds.contains(id)) selectedIds.remove(id) else selectedIds.add(id)
            onSelectionCountChanged(selectedIds.size)
            // Removing the last id ends selection mode; that setter already refreshes every row,
            // so a second notify is skipped.
            if (selectedIds.isEmpty()) this@HubAdapter.isSelectionMode = false
            else notifyDataSetChanged()
        }

        private fun getBrandColor(platform: String): String? = when (platform) {
            "instagram" -> "#e1306c"
            "twitter"   -> "#1da1f2"
            "youtube"   -> "#ff0000"
            "reddit"    -> "#ff4500"
            "amazon"    -> "#ff9900"
            "linkedin"  -> "#0077b5"
            "flipkart"  -> "#2874f0"
            else        -> null
        }

        private fun formatPrice(price: Long): String {
            return try {
                // Digits are grouped in threes from the right by reversing, chunking and reversing
                // back. 1234567 becomes "765", "432", "1", which gives "1,234,567".
                price.toString().reversed().chunked(3).joinToString(",").reversed()
            } catch (e: Exception) { price.toString() }
        }

        private fun formatReminderDate(dateStr: String): String {
            return try {
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                // Fractional seconds and any "+" offset are cut off, and the rest is parsed as
                // UTC. On a parse failure, the raw string is returned.
                val date = sdf.parse(dateStr.substringBefore(".").substringBefore("+"))
                java.text.SimpleDateFormat("MMM dd, hh:mm a", java.util.Locale.getDefault()).format(date)
            } catch (e: Exception) { dateStr }
        }

        private fun instagramImageUrl(url: String): String? {
            // The shortcode is the path segment after /p/, /reel/, /reels/ or /tv/. For example,
            // ".../reel/Abc_1/" gives "Abc_1"; a link without the trailing slash does not match.
            val match = Regex("""/(?:p|reels?|tv)/([A-Za-z0-9_-]+)/""").find(url) ?: return null
            val shortcode = match.groupValues[1]
            return "https://www.instagram.com/p/$shortcode/media/?size=l"
        }

        private fun loadImageAsync(imageView: ImageView, url: String) {
            // The tag records the last URL asked for this view. A download that finishes after the
            // view has been reused for another URL is then not shown.
            imageView.tag = url
            // A cache hit is applied at once on the calling thread, with no network access.
            imageCache.get(url)?.let { imageView.setImageBitmap(it); return }
            thread {
                try {
                    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 5000
                        readTimeout = 5000
                        instanceFollowRedirects = true
                        setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                    }
                    val bitmap = conn.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }
                    conn.disconnect()
                    bitmap?.let {
                        imageCache.put(url, it)
                        imageView.post { if (imageView.tag == url) imageView.setImageBitmap(it) }
                    }
                } catch (_: Exception) {}
            }
        }
    }

    companion object {
        /**
         * sizeOf is not overridden, so the cache holds up to 40 bitmaps whatever their size. It is
         * shared by every adapter instance.
         */
        val imageCache = LruCache<String, android.graphics.Bitmap>(40)
        private const val TYPE_ITEM = 0
        private const val TYPE_FOOTER = 1
    }

    private var columnCount = 2

    // Only holders created after this call use the new count; existing cards keep the height
    // computed when they were built.
    fun setColumnCount(count: Int) {
        columnCount = count
    }

    // Used as the sender name in the shared text of bookmarks that are not public.
    private var userName: String = "You"
    fun setUserName(name: String) { userName = name }
}
