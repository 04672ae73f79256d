/*
 * Binds a list of JSON bookmark objects to a RecyclerView and adds a trailing "Load More" footer
 * row while hasMore is set. updateData swaps the list, lets DiffUtil dispatch the row changes, and
 * then inserts or removes the footer on its own. onBindViewHolder restyles each row on every bind
 * in one of two looks, chosen by whether ThemeManager's animation style is "editorial". From
 * source_platform and the URL it derives a content type, labels, the thumbnail size and the image
 * source. Selection mode is shared state: a long press enters it, taps toggle ids in selectedIds,
 * and removing the last id leaves it. Images load on background threads and are applied only while
 * the ImageView's tag still names the requested URL.
 */
package com.meltano.link

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * The three var parameters are replaced together by updateData. The three callbacks stay fixed for
 * the adapter's lifetime and are called on item taps, when selection mode changes, and when the
 * selected count changes.
 */
class BookmarkAdapter(
    private var bookmarks: List<JSONObject> = emptyList(),
    private var hasMore: Boolean = false,
    private var onLoadMore: (() -> Unit)? = null,
    private val onItemClick: (JSONObject) -> Unit,
    private val onSelectionModeChanged: (Boolean) -> Unit,
    private val onSelectionCountChanged: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows at positions below bookmarks.size use this type. The single position equal to
     * bookmarks.size uses TYPE_FOOTER.
     */
    private val TYPE_ITEM = 0
    private val TYPE_FOOTER = 1
    /**
     * Read only when the share button is clicked, so changing it needs no rebind.
     */
    private var userName = "You"

    /**
     * Turning the mode off clears selectedIds before rows rebind, so no highlight survives. The
     * callback fires on every assignment, even when the value does not change. Every row is
     * rebound because each row's click behaviour and background depend on this flag.
     */
    var isSelectionMode = false
        set(value) {
            field = value
            if (!value) selectedIds.clear()
            onSelectionModeChanged(value)
            notifyDataSetChanged()
        }
    /**
     * When true, rows are compacted (4dp vertical padding, one title line, 56dp square thumbnails)
     * and a pending reminder panel is shown.
     */
    private var showRemindersOnly = false
    /**
     * Holds bookmark "id" strings rather than positions, so a selection follows its item when
     * updateData reorders or inserts rows.
     */
    val selectedIds = mutableSetOf<String>()

    /**
     * Notifies only on a real change, which avoids a full rebind when the same filter state is set
     * again.
     */
    fun setShowRemindersOnly(active: Boolean) {
        if (showRemindersOnly != active) { showRemindersOnly = active; notifyDataSetChanged() }
    }

    /**
     * No notify is needed because the name is read inside the share click handler at click time.
     */
    fun setUserName(name: String) {
        userName = name
    }

    /**
     * The old list and the old footer flag are captured before the fields are replaced, because
     * the diff compares old rows with new ones. The footer is kept out of the diff and handled
     * afterwards. For example, going from 20 items with hasMore false to 20 items with hasMore
     * true inserts the footer at position 20, and the reverse change removes it there.
     */
    fun updateData(newBookmarks: List<JSONObject>, more: Boolean = false, loadMoreListener: (() -> Unit)? = null) {
        val old = bookmarks; val oldHasMore = hasMore
        bookmarks = newBookmarks; hasMore = more; onLoadMore = loadMoreListener
        // With -1, every row animates again as it binds after the data change.
        lastAnimatedPosition = -1 // reset so new items animate in
        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newBookmarks.size
            // optString yields an empty string for a missing id, so two bookmarks without ids are
            // treated as the same item.
            override fun areItemsTheSame(op: Int, np: Int) = old[op].optString("id") == newBookmarks[np].optString("id")
            // Contents match only when the whole JSON text is identical, so any changed field, or
            // a different key order, rebinds the row.
            override fun areContentsTheSame(op: Int, np: Int) = old[op].toString() == newBookmarks[np].toString()
        }
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this)
        if (!oldHasMore && more) notifyItemInserted(newBookmarks.size)
        else if (oldHasMore && !more) notifyItemRemoved(newBookmarks.size)
    }

    override fun getItemViewType(position: Int) = if (position < bookmarks.size) TYPE_ITEM else TYPE_FOOTER
    /**
     * One extra row for the footer only while more data is available.
     */
    override fun getItemCount() = bookmarks.size + if (hasMore) 1 else 0

    /**
     * Clearing frameRunnable ends a running frame loop, because the loop's runnable checks that it
     * is still the holder's current runnable before it loads the next frame and reschedules.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ItemViewHolder) {
            holder.frameRunnable?.let { Handler(Looper.getMainLooper()).removeCallbacks(it) }
            holder.frameRunnable = null
        }
    }

    // Track last animated position to avoid re-animating on scroll
    private var lastAnimatedPosition = -1

    /**
     * The footer is built in code and needs no layout file. Its padding is given in dp and
     * multiplied by density, so on a density of 2.0 the 60dp bottom padding becomes 120px and
     * leaves room below the last row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_FOOTER) {
            val ctx = parent.context
            val footer = TextView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                gravity = Gravity.CENTER; val d = resources.displayMetrics.density
                setPadding((16*d).toInt(), (20*d).toInt(), (16*d).toInt(), (60*d).toInt())
                setTextColor(0xFF6366F1.toInt()); textSize = 14f; setTypeface(null, Typeface.BOLD); text = "Load More"
            }
            return FooterViewHolder(footer)
        }
        // attachToRoot is false because RecyclerView attaches item views itself.
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bookmark, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer lambda reads onLoadMore when clicked, so it always calls the listener passed
        // to the latest updateData.
        if (getItemViewType(position) == TYPE_FOOTER) { holder.itemView.setOnClickListener { onLoadMore?.invoke() }; return }
        val vh = holder as ItemViewHolder
        val ctx = vh.itemView.context

        // This flag selects padding, backgrounds, typefaces, thumbnail sizes and overlays
        // throughout the rest of the bind.
        val isEditorial = ThemeManager.getAnimationStyle(ctx) == "editorial"

        // Animate only newly visible items, not every rebind on scroll
        if (position > lastAnimatedPosition) {
            // Each row animates once, the first time its position goes past the highest bound so
            // far. The start delay repeats every ten rows: position 7 waits 7 × 80 = 560ms, and
            // position 13 waits 3 × 80 = 240ms, or 180ms in the editorial look.
            lastAnimatedPosition = position
            val anim = android.view.animation.AnimationUtils.loadAnimation(ctx,
                if (isEditorial) R.anim.item_enter_editorial else R.anim.item_enter)
            anim.startOffset = (position % 10) * (if (isEditorial) 60L else 80L)
            vh.itemView.startAnimation(anim)
        }

        val obj = bookmarks[position]
        val id = obj.optString("id")
        val url = obj.optString("url", "")
        // With no "title" key the URL becomes the title. A blank title is also replaced by the URL
        // when the text is set below.
        val title = obj.optString("title", url)
        val d = ctx.resources.displayMetrics.density
        // The highlight is keyed by id, so it matches toggleSelection, which stores ids.
        val isSelected = selectedIds.contains(id)

        val accentColor = ThemeManager.getAccentColor(ctx)
        // The editorial look takes its side padding from ThemeManager in dp; the other look uses a
        // fixed 10dp.
        val hPad = if (isEditorial) (ThemeManager.pagePaddingDp(ctx)*d).toInt() else (10*d).toInt()
        val cardVPad = if (isEditorial) (12*d).toInt() else (6*d).toInt()
        // Reminders-only mode overrides the vertical padding with 4dp in both looks.
        val vPad = if (showRemindersOnly) (4*d).toInt() else cardVPad
        vh.tileContent.setPadding(hPad, vPad, hPad, vPad)

        // A new drawable is built on each bind, so a style set for one row never carries over to a
        // recycled holder. A selected card gets an accent fill at alpha 35 of 255 with a 2dp
        // accent stroke, and square corners in the editorial look.
        val cardBg = GradientDrawable()
        if (isSelected) {
            cardBg.setColor(Color.argb(35, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)))
            cardBg.setStroke((2*d).toInt(), accentColor)
            cardBg.cornerRadius = if (isEditorial) 0f else 12*d
            vh.tileContent.background = cardBg
        } else if (isEditorial) {
            // Unselected editorial rows have no card; the divider below separates them instead.
            vh.tileContent.setBackgroundColor(Color.TRANSPARENT)
        } else {
            cardBg.setColor(ThemeManager.bgCard(ctx))
            cardBg.setStroke((1*d).toInt(), ThemeManager.colorBorder(ctx))
            cardBg.cornerRadius = 12*d
            vh.tileContent.background = cardBg
        }

        // Both outer backgrounds are cleared so that only tileContent draws the card.
        vh.itemView.setBackgroundColor(Color.TRANSPARENT)
        vh.cardContent.setBackgroundColor(Color.TRANSPARENT)

        // The divider is shown only in the editorial look.
        vh.itemDivider.visibility = if (isEditorial) android.view.View.VISIBLE else android.view.View.GONE
        if (isEditorial) vh.itemDivider.setBackgroundColor(ThemeManager.colorRule(ctx))

        // Editorial rows have no bottom margin, so their dividers sit flush. The other look leaves
        // a 3dp gap between cards. If the params are not RecyclerView.LayoutParams, the margin is
        // left unchanged.
        vh.itemView.layoutParams?.let {
            val lp = it as? RecyclerView.LayoutParams
            lp?.bottomMargin = if (isEditorial) 0 else (3*d).toInt()
            vh.itemView.layoutParams = it
        }

        val bodyTypeface = ThemeManager.getTitleTypeface(ctx)
        val monoTypeface = ThemeManager.getMonoTypeface(ctx)

        // The editorial look uses a larger title with 1.2× line spacing and slightly tighter
        // letter spacing. The other branch restores the defaults for holders that an editorial
        // bind restyled earlier.
        vh.title.textSize = if (isEditorial) 16f else 14f
        vh.title.setTextColor(ThemeManager.colorText(ctx))
        if (isEditorial) {
            vh.title.setLineSpacing(0f, 1.2f)
            vh.title.letterSpacing = -0.013f
        } else {
            vh.title.setLineSpacing(0f, 1.0f)
            vh.title.letterSpacing = 0f
        }
        // Reset styles that editorial mode may have set previously
        vh.domain.setTypeface(null)
        // A holder can move between looks and content types, so these typefaces, sizes and colors
        // are set on every bind rather than only once.
        vh.timeAgo.setTypeface(null, Typeface.NORMAL)
        vh.timeAgo.setTextColor(ThemeManager.colorSub(ctx))
        vh.typeLabel.setTypeface(monoTypeface, Typeface.NORMAL)
        vh.typeLabel.textSize = 10f
        vh.typeTimestamp.setTypeface(monoTypeface, Typeface.NORMAL)
        vh.typeTimestamp.textSize = 10f

        // --- Text ---
        vh.title.text = if (title.isBlank()) url else title
        // One title line in reminders mode keeps the compact row short.
        vh.title.maxLines = if (showRemindersOnly) 1 else 2
        val source = obj.optString("source_platform", "").lowercase()
        val platformDomain = if (source == "gallery") "Gallery" else try { java.net.URL(url).host.removePrefix("www.") } catch (_: Exception) { "" }
        // recHint appears for the youtube source or any URL that contains those hosts, in both
        // looks.
        val isRec = source == "youtube" || url.contains("youtube.com") || url.contains("youtu.be")
        vh.recHint.visibility = if (isRec) View.VISIBLE else View.GONE
        vh.recHint.setTextColor(ThemeManager.getAccentColor(ctx))

        val contentType = resolveContentType(source, url)
        val tags = obj.optJSONArray("tags")
        // Takes the first tag whose type is "intent", strips the "intent-" prefix from its slug
        // and uppercases the rest, so a slug "intent-learn" becomes "LEARN". The result is null
        // when there are no tags or no intent tag.
        val intentLabel = if (tags != null) { (0 until tags.length()).map { tags.getJSONObject(it) }.firstOrNull { it.optString("type") == "intent" }?.optString("slug", "")?.removePrefix("intent-")?.uppercase() } else null
        val platformType = resolveTypeLabel(source, url)
        val platformName = resolvePlatformLabel(source, url)
        // With an intent, the label pairs it with the platform name, for example "LEARN ·
        // YOUTUBE", or uses the intent alone when the platform label is empty. Without an intent,
        // it falls back to the full type label such as "WATCH · YOUTUBE".
        val typeText = if (!intentLabel.isNullOrBlank()) {
            if (platformName.isNotBlank()) "$intentLabel · $platformName" else intentLabel
        } else platformType

        // Editorial type strip
        val isSocialType = contentType == "social"
        // Editorial titles are italic for social posts and normal otherwise. The other look always
        // uses bold titles.
        val effectiveTitleStyle = if (isEditorial && isSocialType) Typeface.ITALIC else Typeface.NORMAL
        vh.title.setTypeface(bodyTypeface, if (isEditorial) effectiveTitleStyle else Typeface.BOLD)

        // The editorial strip shows a colored dot for the content type, the type text and the
        // relative time. The relative time is also written to timeAgo.
        if (isEditorial) {
            vh.typeStrip.visibility = View.VISIBLE
            val dotColor = ThemeManager.colorTypeDot(ctx, contentType)
            val dotBg = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(dotColor) }
            vh.typeDot.background = dotBg
            vh.typeLabel.text = typeText
            vh.typeLabel.setTextColor(ThemeManager.colorSub(ctx))
            vh.typeTimestamp.setTextColor(ThemeManager.colorSub(ctx))
            val createdAt = obj.optString("created_at", "")
            // An empty created_at leaves the timestamp blank instead of calling timeAgo.
            vh.typeTimestamp.text = if (createdAt.isNotBlank()) timeAgo(createdAt) else ""
            vh.timeAgo.visibility = View.VISIBLE
            vh.timeAgo.text = if (createdAt.isNotBlank()) timeAgo(createdAt) else ""
            vh.timeAgo.setTextColor(ThemeManager.colorSub(ctx))
        } else {
            vh.typeStrip.visibility = View.GONE
            vh.timeAgo.visibility = View.VISIBLE
            val createdAt = obj.optString("created_at", "")
            vh.timeAgo.text = if (createdAt.isNotBlank()) timeAgo(createdAt) else ""
        }

        // --- Thumbnail ---
        val thumbDims = when {
            showRemindersOnly -> {
                val sz = (56 * d).toInt()
                Pair(sz, sz)
            }
            isEditorial -> thumbSizeForType(contentType, d, source, url)
            else -> {
                val sz = (72 * d).toInt()
                Pair(sz, sz)
            }
        }
        val (thumbW, thumbH) = thumbDims
        // PDF and note cards use 9:16 portrait thumbnails
        val effectiveThumbW = if (source == "pdf" || source == "note") (thumbH * 9f / 16f).toInt() else thumbW
        // These params replace any earlier ones each bind, so a size from a previous content type
        // never remains.
        val thumbParams = LinearLayout.LayoutParams(effectiveThumbW, thumbH).apply { marginEnd = (12*d).toInt() }
        vh.thumbnailContainer.layoutParams = thumbParams
        vh.thumbnail.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Thumbnail corner radius
        val cornerR = if (isEditorial) 6*d else 8*d
        // In the editorial look the type gradient is the backdrop while an image loads, or the
        // whole thumbnail when no image exists.
        val thumbBg = if (isEditorial) {
            // Gradient per content type for editorial
            thumbGradient(contentType, cornerR)
        } else {
            GradientDrawable().apply { setColor(ThemeManager.bgImage(ctx)); cornerRadius = cornerR }
        }
        vh.thumbnail.background = thumbBg
        // The BACKGROUND outline with clipToOutline clips the image to the rounded background, so
        // the corners apply to the picture as well.
        vh.thumbnail.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        vh.thumbnail.clipToOutline = true

        // Play overlay for video types (editorial only)
        val isPlayable = contentType in listOf("watch", "reel", "video")
        // Reels get a 20dp badge at the bottom-end corner with no background and an icon at 85%
        // alpha. Other playable types get a 26dp centered badge on play_overlay_bg.
        if (isEditorial && isPlayable) {
            vh.playOverlay.visibility = View.VISIBLE
            val playSize = if (contentType == "reel") (20*d).toInt() else (26*d).toInt()
            val iconSize = (10*d).toInt()
            val playLp = FrameLayout.LayoutParams(playSize, playSize)
            if (contentType == "reel") {
                playLp.gravity = Gravity.BOTTOM or Gravity.END
                playLp.bottomMargin = (4*d).toInt(); playLp.marginEnd = (4*d).toInt()
            } else { playLp.gravity = Gravity.CENTER }
            vh.playOverlay.layoutParams = playLp
            vh.playOverlay.background = if (contentType == "reel") null
                else ctx.getDrawable(R.drawable.play_overlay_bg)
            vh.playIcon.layoutParams = FrameLayout.LayoutParams(iconSize, iconSize).apply {
                gravity = Gravity.CENTER
            }
            vh.playIcon.alpha = if (contentType == "reel") 0.85f else 1f
        } else {
            vh.playOverlay.visibility = View.GONE
        }

        // Brand mark + editorial overlays inside thumbnail container
        if (isEditorial) {
            // Brand mark: tiny badge at the top-start corner
            var brandMark = vh.thumbnailContainer.findViewWithTag<TextView>("brandMark")
            // Overlays are created the first time a holder needs them and found later by tag. A
            // holder therefore gains each overlay at most once, and it is only hidden afterwards.
            if (brandMark == null) {
                brandMark = TextView(ctx).apply {
                    tag = "brandMark"
                    layoutParams = FrameLayout.LayoutParams(
                        (16*d).toInt(), (16*d).toInt()
                    ).apply {
                        gravity = Gravity.TOP or Gravity.START
                        topMargin = (3*d).toInt(); marginStart = (3*d).toInt()
                    }
                    gravity = Gravity.CENTER; textSize = 8f
                    includeFontPadding = false
                }
                vh.thumbnailContainer.addView(brandMark)
            }
            // Watch items get an 18dp mark and the others 16dp. The existing params object is
            // resized in place.
            val brandSize = if(contentType=="watch")(18*d).toInt() else (16*d).toInt()
            (brandMark.layoutParams as? FrameLayout.LayoutParams)?.width = brandSize
            (brandMark.layoutParams as? FrameLayout.LayoutParams)?.height = brandSize
            // Only watch, reel, social and shop items show a brand mark; other types hide any mark
            // left from an earlier bind.
            when(contentType) {
                "watch" -> { brandMark.visibility=View.VISIBLE; brandMark.text="▶"; brandMark.setTextColor(Color.WHITE); brandMark.background=GradientDrawable().apply{shape=GradientDrawable.OVAL;setColor(Color.parseColor("#E2412C"))} }
                "reel" -> { brandMark.visibility=View.VISIBLE; brandMark.text=""; brandMark.setTextColor(Color.TRANSPARENT); brandMark.background=GradientDrawable(GradientDrawable.Orientation.TR_BL,intArrayOf(0xFFFFDC80.toInt(),0xFFF56040.toInt(),0xFFE1306C.toInt(),0xFF833AB4.toInt())).apply{cornerRadius=4*d} }
                "social" -> { brandMark.visibility=View.VISIBLE; brandMark.text="f"; brandMark.setTextColor(Color.WHITE); brandMark.background=GradientDrawable().apply{setColor(Color.parseColor("#1A66E0"));cornerRadius=4*d} }
                "shop" -> { brandMark.visibility=View.VISIBLE; brandMark.text="a"; brandMark.setTextColor(Color.parseColor("#FF9F2D")); brandMark.background=GradientDrawable().apply{setColor(Color.parseColor("#221F1F"));cornerRadius=4*d} }
                else -> brandMark.visibility=View.GONE
            }
            // Quote mark overlay for social
            var quoteOverlay = vh.thumbnailContainer.findViewWithTag<TextView>("quoteOverlay")
            // The quote overlay is shown only for social items and hidden for every other type.
            if (contentType == "social") {
                if (quoteOverlay == null) {
                    quoteOverlay = TextView(ctx).apply {
                        tag = "quoteOverlay"
                        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                        gravity = Gravity.CENTER
                        text = "\u201C"; textSize = 28f; setTextColor(Color.parseColor("#5B7EAD")); alpha = 0.7f
                    }
                    vh.thumbnailContainer.addView(quoteOverlay)
                }
                // The view is non-null here because the block above created it if the tag lookup
                // failed.
                quoteOverlay!!.visibility = View.VISIBLE
            } else quoteOverlay?.visibility = View.GONE
            // Shopping bag overlay for shop
            var shopOverlay = vh.thumbnailContainer.findViewWithTag<TextView>("shopOverlay")
            // The shopping overlay follows the same pattern as the quote overlay, for shop items
            // only.
            if (contentType == "shop") {
                if (shopOverlay == null) {
                    shopOverlay = TextView(ctx).apply {
                        tag = "shopOverlay"
                        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                        gravity = Gravity.CENTER
                        text = "\uD83D\uDECD"; textSize = 20f; alpha = 0.5f
                    }
                    vh.thumbnailContainer.addView(shopOverlay)
                }
                shopOverlay!!.visibility = View.VISIBLE
            } else shopOverlay?.visibility = View.GONE
        } else {
            // In the other look, overlays left over from an editorial bind of this holder are
            // hidden.
            vh.thumbnailContainer.findViewWithTag<TextView>("brandMark")?.visibility = View.GONE
            vh.thumbnailContainer.findViewWithTag<TextView>("quoteOverlay")?.visibility = View.GONE
            vh.thumbnailContainer.findViewWithTag<TextView>("shopOverlay")?.visibility = View.GONE
        }

        // --- Domain/platform in meta zone ---
        if (isEditorial) {
            // The editorial look shows the domain only for read items, because the other types
            // already name their platform in the type strip.
            if (contentType == "read") {
                vh.domain.visibility = View.VISIBLE
                vh.domain.text = platformDomain
                vh.domain.setTextColor(ThemeManager.colorTextSoft(ctx))
                vh.domain.setTypeface(vh.domain.typeface, Typeface.NORMAL)
            } else {
                vh.domain.visibility = View.GONE
            }
        } else {
            vh.domain.visibility = View.VISIBLE
            vh.domain.text = platformDomain
            // Known sources get their own domain color, gallery uses the accent, and any other
            // source falls back to colorSub. The text is bold whenever a source is present.
            val domainColor = when (source.lowercase()) {
                "gallery" -> ThemeManager.getAccentColor(ctx)
                "instagram" -> 0xFFE1306C.toInt(); "facebook" -> 0xFF1877F2.toInt()
                "twitter" -> 0xFF1DA1F2.toInt(); "youtube" -> 0xFFFF0000.toInt()
                "reddit" -> 0xFFFF4500.toInt(); "linkedin" -> 0xFF0077B5.toInt()
                "amazon" -> 0xFFFF9900.toInt(); "flipkart" -> 0xFF2874F0.toInt()
                else -> ThemeManager.colorSub(ctx)
            }
            vh.domain.setTextColor(domainColor)
            vh.domain.setTypeface(vh.domain.typeface, if (source.isNotEmpty()) Typeface.BOLD else Typeface.NORMAL)
        }

        // Any frame loop from this holder's previous bind is dropped before the new image source
        // is chosen.
        vh.frameRunnable?.let { Handler(Looper.getMainLooper()).removeCallbacks(it) }
        vh.frameRunnable = null
        // An image still loading for an earlier bind is applied only while the tag names it.
        vh.thumbnail.tag = null

        // optString turns a JSON null into the text "null", so that value is treated as missing,
        // like a blank one. Without an og_image, a URL with an Instagram-style post path is used
        // if one can be built.
        val ogImage = obj.optString("og_image", "").let { if (it.isNullOrBlank() || it == "null") null else it }
        val displayImage = ogImage ?: instagramImageUrl(url)
        if (displayImage != null) {
            vh.thumbnail.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            vh.thumbnail.setPadding(0, 0, 0, 0)
            vh.thumbnail.setImageDrawable(null)
            // The placeholder is used only in the other look; the editorial look leaves its
            // gradient visible while loading.
            loadImageAsync(vh.thumbnail, displayImage, usePlaceholder = !isEditorial)
            // hide overlays for real images
            vh.thumbnailContainer.findViewWithTag<View>("quoteOverlay")?.visibility=View.GONE
            vh.thumbnailContainer.findViewWithTag<View>("shopOverlay")?.visibility=View.GONE
            // Animate through video frames for localvideo with multiple sidecar images
            if (source == "localvideo") {
                val frames = obj.optString("video_frames", "")
                if (frames.isNotBlank() && frames != "null") {
                    try {
                        val arr = org.json.JSONArray(frames)
                        if (arr.length() > 1) {
                            val frameUrls = (0 until arr.length()).map { arr.getString(it) }
                            var frameIndex = 0
                            val handler = Handler(Looper.getMainLooper())
                            val runnable = object : Runnable {
                                override fun run() {
                                    // The loop continues only while this runnable is still the
                                    // holder's frameRunnable. A rebind or recycle replaces or
                                    // clears it, which stops the next tick.
                                    if (vh.frameRunnable == this) {
                                        frameIndex = (frameIndex + 1) % frameUrls.size
                                        // Each frame load sets the tag to the frame URL, so a
                                        // slower earlier frame that arrives late is discarded.
                                        loadImageAsync(vh.thumbnail, frameUrls[frameIndex], usePlaceholder = false)
                                        handler.postDelayed(this, 800)
                                    }
                                }
                            }
                            vh.frameRunnable = runnable
                            handler.postDelayed(runnable, 800)
                        }
                    } catch (_: Exception) {}
                }
            }
        } else if (source == "note") {
            vh.thumbnail.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            vh.thumbnail.setPadding(0, 0, 0, 0)
            // The notes bitmap is drawn fresh on every bind, at the pixel size of the portrait
            // thumbnail.
            vh.thumbnail.setImageBitmap(buildNoteThumbnail(effectiveThumbW, thumbH))
        } else if (source == "pdf") {
            val noteId = obj.optString("id", "")
            // PDF thumbnails are looked up by bookmark id under the app's files directory. If no
            // file exists, an inset placeholder icon is shown instead.
            val thumbFile = File(ctx.filesDir, "thumbnails/$noteId.jpg")
            if (thumbFile.exists()) {
                vh.thumbnail.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                vh.thumbnail.setPadding(0, 0, 0, 0)
                // The decode runs off the main thread. The bitmap is set back through the
                // Activity, so a context that is not an Activity shows nothing, and only while
                // the view is still bound to this file.
                vh.thumbnail.tag = thumbFile.path
                thread {
                    // decodeFile gives null for unreadable data, and in that case no bitmap is
                    // set.
                    val bmp = BitmapFactory.decodeFile(thumbFile.absolutePath)
                    (ctx as? android.app.Activity)?.runOnUiThread { if (bmp != null && vh.thumbnail.tag == thumbFile.path) vh.thumbnail.setImageBitmap(bmp) }
                }
            } else {
                vh.thumbnail.scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
                vh.thumbnail.setPadding((14*d).toInt(), (14*d).toInt(), (14*d).toInt(), (14*d).toInt())
                vh.thumbnail.setImageResource(R.drawable.ic_pdf_placeholder)
            }
        } else if (isEditorial) {
            // No image: show gradient only (already set via thumbBg)
            vh.thumbnail.setImageDrawable(null)
            vh.thumbnail.setPadding(0, 0, 0, 0)
        } else {
            try {
                // An empty or malformed URL throws here, so the row shows the system gallery icon
                // instead of a favicon.
                val domain = java.net.URL(url).host
                // The favicon is fetched by host at size 128 and centered inside with 14dp
                // padding, so it sits small within the tile.
                val faviconUrl = "https://www.google.com/s2/favicons?domain=$domain&sz=128"
                vh.thumbnail.scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
                vh.thumbnail.setPadding((14*d).toInt(), (14*d).toInt(), (14*d).toInt(), (14*d).toInt())
                loadImageAsync(vh.thumbnail, faviconUrl)
            } catch (e: Exception) { vh.thumbnail.setImageResource(android.R.drawable.ic_menu_gallery) }
        }

        // Folder
        val folders = obj.optJSONArray("folders")
        // Only the first folder is shown, and its name is lowercased.
        val folderName = if (folders != null && folders.length() > 0) folders.getJSONObject(0).optString("name", "") else ""
        if (folderName.isNotBlank()) {
            vh.folder.visibility = View.VISIBLE
            vh.folder.text = folderName.lowercase()
            // The editorial chip uses fixed colors. The other look uses the accent color on
            // accentSoft. Both use the theme chip radius and 7dp by 2dp padding.
            if (isEditorial) {
                vh.folder.setTextColor(Color.parseColor("#5C3D11"))
                vh.folder.background = GradientDrawable().apply { setColor(Color.parseColor("#F5E7BD")); cornerRadius = ThemeManager.chipRadiusDp(ctx)*d }
                val padH=(7*d).toInt(); val padV=(2*d).toInt()
                vh.folder.setPadding(padH, padV, padH, padV)
                vh.folder.setTypeface(null, Typeface.NORMAL)
            } else {
                vh.folder.setTextColor(ThemeManager.getAccentColor(ctx))
                vh.folder.background = GradientDrawable().apply { setColor(ThemeManager.accentSoft(ctx)); cornerRadius = ThemeManager.chipRadiusDp(ctx)*d }
                val padH=(7*d).toInt(); val padV=(2*d).toInt()
                vh.folder.setPadding(padH, padV, padH, padV)
            }
        } else vh.folder.visibility = View.GONE

        // Share button
        val isPublic = obj.optBoolean("is_public", false)
        val shareSlug = obj.optString("share_slug", "")
        // A link counts as shared only if it is public and has a real slug. The strings "null" and
        // "undefined" are treated as no slug.
        val isShared = isPublic && shareSlug.isNotBlank() && shareSlug != "null" && shareSlug != "undefined"
        vh.btnShare.setImageResource(R.drawable.ic_share)
        val shareBg = GradientDrawable().apply { cornerRadius = 8*d }
        // Shared links show a white icon on the accent color at full alpha. Unshared links show a
        // muted icon at 0.8 alpha.
        if (isShared) {
            vh.btnShare.setColorFilter(Color.WHITE)
            shareBg.setColor(ThemeManager.getAccentColor(ctx)); vh.btnShare.alpha = 1f
        } else {
            vh.btnShare.setColorFilter(ThemeManager.colorSub(ctx))
            shareBg.setColor(if(isEditorial)ThemeManager.accentSoft(ctx) else 0xFFF3F4F6.toInt()); vh.btnShare.alpha = 0.8f
        }
        vh.btnShare.background = shareBg
        // Selection is shown through the card background, not through this overlay, which stays
        // hidden.
        vh.selectionOverlay.visibility = View.GONE

        // A long press outside selection mode enters the mode and selects this row. Returning true
        // consumes the press, so no click follows. A long press already inside the mode does
        // nothing.
        vh.itemView.setOnLongClickListener { if (!isSelectionMode) { isSelectionMode = true; toggleSelection(id) }; true }
        // Inside selection mode a tap toggles the row; otherwise it opens the item through
        // onItemClick.
        vh.itemView.setOnClickListener { if (isSelectionMode) toggleSelection(id) else onItemClick(obj) }
        vh.btnShare.setOnClickListener {
            // In selection mode the share button acts like a tap on the row instead of sharing.
            if (isSelectionMode) { toggleSelection(id); return@setOnClickListener }
            // Shared links send the public slug link. Otherwise the summary is the notes, then the
            // title, then the URL. With userName "You", no notes and the title "Guide", the text
            // is "You shared — Guide", a blank line, then the URL.
            val shareText = if (isShared) {
                "https://share.example/l/$shareSlug"
            } else {
                val t = obj.optString("title", "").let { if (it.isBlank() || it == "null") "" else it }
                val notes = obj.optString("notes", "").let { if (it.isBlank() || it == "null") null else it }
                val summary = notes ?: t.ifBlank { url }
                "$userName shared — $summary\n\n$url"
            }
            if (shareText.isNotBlank()) {
                ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"; putExtra(Intent.EXTRA_TEXT, shareText)
                }, "Share via"))
            }
        }

        // Reminder panel (only shown when filtering reminders)
        val cardContainer = vh.cardContent as LinearLayout
        val reminderPanelTag = "reminderPanel"
        var reminderPanel = cardContainer.findViewWithTag<LinearLayout>(reminderPanelTag)
        // Reminders come from the bookmark JSON; a missing is_fired counts as pending, and only
        // the first pending one is shown.
        val pendingReminders = obj.optJSONArray("reminders")

        val firstPending = if (pendingReminders != null && pendingReminders.length() > 0)
            (0 until pendingReminders.length()).map { pendingReminders.getJSONObject(it) }
                .firstOrNull { !it.optBoolean("is_fired", false) }
        else null

        // The panel appears only in reminders mode and only when a pending reminder exists. In
        // every other case a panel this holder created earlier is hidden.
        if (showRemindersOnly && firstPending != null) {
            val remNote = firstPending.optString("note", "")
            val remAt = firstPending.optString("remind_at", "")

            // Create panel if not yet present
            if (reminderPanel == null) {
                // Built once per holder and added as the last child of cardContent. Its two labels
                // are reached later through their own tags.
                reminderPanel = LinearLayout(ctx).apply {
                    tag = reminderPanelTag
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = (8*d).toInt() }
                    setPadding((12*d).toInt(), (8*d).toInt(), (12*d).toInt(), (8*d).toInt())
                    background = GradientDrawable().apply {
                        setColor(if (isEditorial) 0xFFF5EFEB.toInt() else 0xFFF3F4F6.toInt())
                        cornerRadius = 8*d
                    }
                }
                // Time label
                val timeLabel = TextView(ctx).apply {
                    tag = "reminderTimeText"
                    textSize = 12f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(ThemeManager.getAccentColor(ctx))
                }
                reminderPanel.addView(timeLabel)
                // Note label
                val noteLabel = TextView(ctx).apply {
                    tag = "reminderNoteText"
                    textSize = 12f
                    setTypeface(null, Typeface.ITALIC)
                    setTextColor(ThemeManager.colorText(ctx))
                    setPadding(0, (2*d).toInt(), 0, 0)
                }
                reminderPanel.addView(noteLabel)
                cardContainer.addView(reminderPanel)
            }

            // In this branch showRemindersOnly is true, so the compact values apply: 4dp vertical
            // padding, 10dp horizontal padding, a 4dp top margin and 11sp text.
            val panelVPad = if (showRemindersOnly) (4*d).toInt() else (8*d).toInt()
            val panelHPad = if (showRemindersOnly) (10*d).toInt() else (12*d).toInt()
            reminderPanel.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = if (showRemindersOnly) (4*d).toInt() else (8*d).toInt() }
            reminderPanel.setPadding(panelHPad, panelVPad, panelHPad, panelVPad)

            reminderPanel.findViewWithTag<TextView>("reminderTimeText")?.textSize = if (showRemindersOnly) 11f else 12f
            reminderPanel.findViewWithTag<TextView>("reminderNoteText")?.textSize = if (showRemindersOnly) 11f else 12f
            // The time uses formatReminderDate, which returns the raw remind_at text if it cannot
            // be parsed.
            reminderPanel.findViewWithTag<TextView>("reminderTimeText")?.text = "⏰ ${formatReminderDate(remAt)}"
            // Blank notes, and the "null" text from a JSON null, hide the note line.
            if (remNote.isNotBlank() && remNote != "null") {
                reminderPanel.findViewWithTag<TextView>("reminderNoteText")?.apply {
                    text = "\"$remNote\""; visibility = View.VISIBLE
                }
            } else {
                reminderPanel.findViewWithTag<TextView>("reminderNoteText")?.visibility = View.GONE
            }
            reminderPanel.visibility = View.VISIBLE
        } else {
            reminderPanel?.visibility = View.GONE
        }
    }

    /**
     * The text before the first "." and then before any "+" is parsed as a UTC timestamp in
     * seconds, which drops fractional seconds and a plus-sign offset. It is then formatted in the
     * device locale and time zone as month, day and 12-hour time. Any failure, or a null parse,
     * returns the input unchanged.
     */
    private fun formatReminderDate(dateStr: String): String {
        return try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val clean = dateStr.substringBefore(".").substringBefore("+")
            val date = sdf.parse(clean) ?: return dateStr
            java.text.SimpleDateFormat("MMM dd, hh:mm a", java.util.Locale.getDefault()).format(date)
        } catch (_: Exception) { dateStr }
    }

    // ── Editorial helpers ─────────────────────────────────────────────────────

    private fun resolveContentType(platform: String, url: String): String {
        val lower = url.lowercase()
        return when {
            platform == "localvideo" -> "watch"
            platform == "gallery" -> "view"
            lower.contains("youtube.com/shorts") ||
            lower.contains("instagram.com/reels") ||
            lower.contains("instagram.com/reel") ||
            platform == "instagram" || lower.contains("instagram.com") -> "reel"
            platform == "youtube" || lower.contains("youtube.com") || lower.contains("youtu.be") ||
            platform == "netflix" || lower.contains("netflix.com") ||
            platform == "primevideo" || lower.contains("primevideo.com") ||
            (lower.contains("amazon.") && lower.contains("/video")) -> "watch"
            platform in listOf("amazon", "flipkart") || lower.contains("amazon.") || lower.contains("flipkart.") -> "shop"
            platform in listOf("facebook", "twitter", "reddit", "linkedin") ||
            lower.contains("facebook.com") || lower.contains("twitter.com") || lower.contains("reddit.com") -> "social"
            else -> "read"
        }
    }

    private fun resolveTypeLabel(platform: String, url: String): String {
        val lower = url.lowercase()
        return when {
            platform == "localvideo" -> "WATCH · LOCAL"
            platform == "gallery" -> "VIEW · GALLERY"
            lower.contains("youtube.com/shorts") -> "SHORT · YOUTUBE"
            lower.contains("instagram.com/reels") || lower.contains("instagram.com/reel") -> "REEL · INSTAGRAM"
            platform == "youtube" || lower.contains("youtube.com") || lower.contains("youtu.be") -> "WATCH · YOUTUBE"
            platform == "instagram" || lower.contains("instagram.com") -> "REEL · INSTAGRAM"
            platform == "netflix" || lower.contains("netflix.com") -> "WATCH · NETFLIX"
            platform == "primevideo" || lower.contains("primevideo.com") ||
            (lower.contains("amazon.") && lower.contains("/video")) -> "WATCH · PRIME"
            platform == "amazon" || lower.contains("amazon.") -> "SHOP · AMAZON"
            platform == "flipkart" || lower.contains("flipkart.") -> "SHOP · FLIPKART"
            platform == "facebook" || lower.contains("facebook.com") -> "POST · FACEBOOK"
            platform == "twitter" || lower.contains("twitter.com") || Regex("(^|[/.])x\\.com").containsMatchIn(lower) -> "POST · X"
            platform == "reddit" || lower.contains("reddit.com") -> "POST · REDDIT"
            platform == "linkedin" || lower.contains("linkedin.com") -> "POST · LINKEDIN"
            else -> "READ"
        }
    }

    /**
     * Returns only the platform half of the type label, in the same order. Read items give an
     * empty string, which makes typeText show the intent alone.
     */
    private fun resolvePlatformLabel(platform: String, url: String): String {
        val lower = url.lowercase()
        return when {
            platform == "localvideo" -> "LOCAL"
            platform == "gallery" -> "GALLERY"
            lower.contains("youtube.com/shorts") -> "YOUTUBE"
            lower.contains("instagram.com/reels") || lower.contains("instagram.com/reel") -> "INSTAGRAM"
            platform == "youtube" || lower.contains("youtube.com") || lower.contains("youtu.be") -> "YOUTUBE"
            platform == "instagram" || lower.contains("instagram.com") -> "INSTAGRAM"
            platform == "netflix" || lower.contains("netflix.com") -> "NETFLIX"
            platform == "primevideo" || lower.contains("primevideo.com") ||
            (lower.contains("amazon.") && lower.contains("/video")) -> "PRIME"
            platform == "amazon" || lower.contains("amazon.") -> "AMAZON"
            platform == "flipkart" || lower.contains("flipkart.") -> "FLIPKART"
            platform == "facebook" || lower.contains("facebook.com") -> "FACEBOOK"
            platform == "twitter" || lower.contains("twitter.com") || Regex("(^|[/.])x\\.com").containsMatchIn(lower) -> "X"
            platform == "reddit" || lower.contains("reddit.com") -> "REDDIT"
            platform == "linkedin" || lower.contains("linkedin.com") -> "LINKEDIN"
            else -> ""
        }
    }

    /**
     * w and h must both be positive for createBitmap. Seven lines are spaced h / 9 apart starting
     * at the second step: with h = 166, the spacing is about 18.4px and the lines run from y ≈
     * 36.9 to y ≈ 147.6. Each line spans 10% to 90% of the width, and "Notes" is drawn centered at
     * 20% of the height with a text size of 12% of h.
     */
    private fun buildNoteThumbnail(w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.parseColor("#F5EFDC"))
        val linePaint = Paint().apply { color = Color.parseColor("#D6CCBA"); strokeWidth = 1f; style = Paint.Style.STROKE }
        val lineCount = 7
        val spacing = h / (lineCount + 2f)
        repeat(lineCount) { i ->
            val y = spacing * (i + 2)
            canvas.drawLine(w * 0.1f, y, w * 0.9f, y, linePaint)
        }
        val textPaint = Paint().apply {
            color = Color.parseColor("#8B6F52"); textSize = h * 0.12f
            textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        canvas.drawText("Notes", w / 2f, h * 0.2f, textPaint)
        return bmp
    }

    /**
     * Sizes are given in dp and converted with density d, so at d = 2 a reel becomes 124 × 208px.
     * Among watch items, regular YouTube links get a wider 125 × 75dp frame, and other watch
     * sources get 125 × 94dp.
     */
    private fun thumbSizeForType(contentType: String, d: Float, platform: String = "", url: String = ""): Pair<Int, Int> {
        return when (contentType) {
            "reel"   -> Pair((62 * d).toInt(),  (104 * d).toInt())
            "social", "shop" -> Pair((94 * d).toInt(), (94 * d).toInt())
            "watch"  -> {
                val lower = url.lowercase()
                val regularYoutube = platform == "youtube" ||
                        (lower.contains("youtube.com") && !lower.contains("/shorts")) ||
                        lower.contains("youtu.be")
                if (regularYoutube) Pair((125 * d).toInt(), (75 * d).toInt())
                else Pair((125 * d).toInt(), (94 * d).toInt())
            }
            "view"   -> Pair((125 * d).toInt(), (94 * d).toInt())
            else     -> Pair((104 * d).toInt(), (83 * d).toInt()) // "read"
        }
    }

    /**
     * Each content type gets its own fixed gradient direction and colors. Shop items get a plain
     * white fill with a 1px stroke. The corner radius is applied after the type is chosen, so
     * every type gets it.
     */
    private fun thumbGradient(contentType: String, cornerR: Float) = GradientDrawable().apply {
        when (contentType) {
            "reel"   -> { orientation = GradientDrawable.Orientation.BL_TR; colors = intArrayOf(0xFFD8336B.toInt(), 0xFF7B3FAA.toInt(), 0xFF293C66.toInt()) }
            "social" -> { orientation = GradientDrawable.Orientation.TOP_BOTTOM; colors = intArrayOf(0xFFDCE4EE.toInt(), 0xFFDCE4EE.toInt()) }
            "shop"   -> { orientation = GradientDrawable.Orientation.TOP_BOTTOM; colors = intArrayOf(0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt()); setStroke(1, 0xFFE8E2D8.toInt()) }
            "watch"  -> { orientation = GradientDrawable.Orientation.TL_BR; colors = intArrayOf(0xFF7A4419.toInt(), 0xFFC2542A.toInt(), 0xFFE9C77A.toInt()) }
            "view"   -> { orientation = GradientDrawable.Orientation.TOP_BOTTOM; colors = intArrayOf(0xFFEDE7DB.toInt(), 0xFFD6CFC4.toInt()) }
            else     -> { orientation = GradientDrawable.Orientation.TOP_BOTTOM; colors = intArrayOf(0xFFF5E7BD.toInt(), 0xFFDEE3D5.toInt()) }
        }
        cornerRadius = cornerR
    }

    /**
     * Adds or removes the id, reports the new count, and then either leaves selection mode when
     * nothing is left, where the setter clears, notifies and reports false, or rebinds all rows to
     * refresh their highlights.
     */
    private fun toggleSelection(id: String) {
        if (selectedIds.contains(id)) selectedIds.remove(id) else selectedIds.add(id)
        onSelectionCountChanged(selectedIds.size)
        if (selectedIds.isEmpty()) isSelectionMode = false else notifyDataSetChanged()
    }

    /**
     * Matches a /p/, /reel/, /reels/ or /tv/ path segment followed by a code and a trailing slash,
     * whatever the host. Without the trailing slash there is no match, and the result is null.
     */
    private fun instagramImageUrl(url: String): String? {
        val regex = Regex("""/(?:p|reels?|tv)/([A-Za-z0-9_-]+)/""")
        val match = regex.find(url) ?: return null
        return "https://www.instagram.com/p/${match.groupValues[1]}/media/?size=l"
    }

    /**
     * Setting the tag first claims the view for this URL, so later calls or binds invalidate loads
     * still in flight. A cache hit is applied at once. Otherwise the image is fetched on a new
     * thread with 5-second connect and read timeouts and redirects allowed. A bitmap is cached and
     * posted only if the tag still matches. A failure clears the image only when no placeholder
     * was shown, so a placeholder stays in place after an error.
     */
    fun loadImageAsync(imageView: ImageView, url: String, usePlaceholder: Boolean = true) {
        imageView.tag = url
        HubAdapter.imageCache[url]?.let { imageView.setImageBitmap(it); return }
        if (usePlaceholder) imageView.setImageResource(R.drawable.ic_link)
        Thread {
            try {
                val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 5000; conn.readTimeout = 5000; conn.instanceFollowRedirects = true
                val bitmap = conn.inputStream.use { BitmapFactory.decodeStream(it) }; conn.disconnect()
                if (bitmap != null && imageView.tag == url) {
                    HubAdapter.imageCache.put(url, bitmap)
                    imageView.post { imageView.setImageBitmap(bitmap) }
                } else if (imageView.tag == url && !usePlaceholder) {
                    imageView.post { imageView.setImageDrawable(null) }
                }
            } catch (_: Exception) {
                if (imageView.tag == url && !usePlaceholder) {
                    imageView.post { imageView.setImageDrawable(null) }
                }
            }
        }.start()
    }

    /**
     * Parses the timestamp the same way as formatReminderDate and buckets the age in seconds: 125
     * gives "2m", 7200 gives "2h", and 200000 gives "2d". Anything under 60 seconds, including a
     * future time, gives "just". An exception gives an empty string.
     */
    private fun timeAgo(dateStr: String): String {
        return try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val clean = dateStr.substringBefore(".").substringBefore("+")
            val date = sdf.parse(clean)
            val diff = (System.currentTimeMillis() - (date?.time ?: 0L)) / 1000
            when { diff < 60 -> "just"; diff < 3600 -> "${diff / 60}m"; diff < 86400 -> "${diff / 3600}h"; else -> "${diff / 86400}d" }
        } catch (e: Exception) { "" }
    }

    /**
     * The footer needs no view references, because its only binding is the click listener.
     */
    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * All child views are looked up once per holder. Binds then restyle them in place instead of
     * searching again.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tileContent: LinearLayout = view.findViewById(R.id.tileContent)
        val cardContent: View = view.findViewById(R.id.cardContent)
        val thumbnailContainer: FrameLayout = view.findViewById(R.id.thumbnailContainer)
        val thumbnail: ImageView = view.findViewById(R.id.favicon)
        val playOverlay: FrameLayout = view.findViewById(R.id.playOverlay)
        val playIcon: ImageView = view.findViewById(R.id.playIcon)
        val typeStrip: LinearLayout = view.findViewById(R.id.typeStrip)
        val typeDot: View = view.findViewById(R.id.typeDot)
        val typeLabel: TextView = view.findViewById(R.id.typeLabel)
        val typeTimestamp: TextView = view.findViewById(R.id.typeTimestamp)
        val title: TextView = view.findViewById(R.id.title)
        val domain: TextView = view.findViewById(R.id.domain)
        val timeAgo: TextView = view.findViewById(R.id.timeAgo)
        val folder: TextView = view.findViewById(R.id.folder)
        val btnShare: ImageView = view.findViewById(R.id.btnPublishList)
        val recHint: TextView = view.findViewById(R.id.recHint)
        val selectionOverlay: View = view.findViewById(R.id.selectionOverlay)
        val itemDivider: View = view.findViewById(R.id.itemDivider)
        /**
         * The frame loop currently allowed to run for this holder. Its run method compares itself
         * with this field to decide whether to continue, and null means no loop is active.
         */
        var frameRunnable: Runnable? = null
    }
}
