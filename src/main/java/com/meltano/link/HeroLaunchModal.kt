/*
 * Fetches a highlight payload on a background thread, downloads each slide's image on its own
 * thread and turns the JSON into a list of HeroSlideData. It then builds a centred overlay card on
 * the UI thread. The card holds a ViewPager2 whose first page is a digest of library stats and
 * whose other pages are content slides filled in by bindContentSlide. Three pieces of state are
 * shared: `shown` lets a modal open once per instance, digestSlideRef lets refreshDigest redraw
 * the stats, and slideHandler drives auto-rotation until dismiss clears it. The adapter, page
 * callback and rotation runnable reach back through the internal members. User actions leave
 * through the constructor lambdas.
 */
package com.meltano.link

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Launch modal that fetches highlights from /api/bookmarks/highlight and shows
 * them in a ViewPager2 of a digest slide followed by the content slides.
 */
class HeroLaunchModal(
    private val activity: Activity,
    private val apiBase: String,
    private val onOpenBookmark: (JSONObject) -> Unit,
    private val onMarkDone: (String) -> Unit,
    private val heroDomainGradient: (String, Float) -> GradientDrawable,
    private val heroRelativeDate: (String) -> String,
    private val regularBookmarks: () -> List<JSONObject>,
    private val pinnedBookmarks: () -> List<JSONObject>,
    private val getDigestData: () -> JSONObject?,
    private val onShowMore: (JSONObject, String?) -> Unit,
    private val onOpenSharedLink: (String) -> Unit
) {
    /**
     * Fixed ARGB accent rather than a theme value. It colours the current pagination dot, the
     * digest subtitle, the UNREAD label, the More link, the CTA text and the check mark in the
     * Done hint.
     */
    private val colorAccent = 0xFFC2542A.toInt()

    /**
     * These are getters, not cached values, so each access rereads the display metrics or the
     * ThemeManager colour at the moment a view is built.
     */
    private val density get() = activity.resources.displayMetrics.density
    private val colorText get() = ThemeManager.colorText(activity)
    private val colorSub get() = ThemeManager.colorSub(activity)
    private val bgCard get() = ThemeManager.bgCard(activity)
    private val bgPage get() = ThemeManager.bgPage(activity)

    /**
     * Set before the request starts and never reset. A failed fetch therefore still blocks any
     * later show call on this instance.
     */
    private var shown = false
    /**
     * Stays null until buildAndShow runs, which makes refreshDigest a no-op before the modal
     * exists.
     */
    private var digestSlideRef: View? = null
    /**
     * Bound to the main looper, so posted runnables touch views on the UI thread. dismiss removes
     * every callback and message on it.
     */
    internal val slideHandler = Handler(Looper.getMainLooper())

    /**
     * Runs entirely on a worker thread inside one try/catch that swallows every exception. A
     * network, parse or decode failure shows nothing and reports nothing.
     */
    fun show(token: String) {
        if (shown) return
        shown = true
        thread {
            try {
                val url = URL("$apiBase/api/bookmarks/highlight")
                val conn = url.openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $token")
                // Any status other than 200 ends the thread without UI.
                if (conn.responseCode != 200) { conn.disconnect(); return@thread }
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                conn.disconnect()
                // Without a "bookmark" object nothing is shown. This object is also the fallback
                // single slide and the fallback share_slug for every slide.
                val bookmark = json.optJSONObject("bookmark") ?: return@thread
                val heroType = json.optString("hero_type", "")
                val ctaLabel = json.optString("cta_label", "Open")
                val platformLabel = json.optString("platform_label", "")
                val showMore = json.optBoolean("show_more", false)
                // Becomes null when the JSON value is null, blank or the literal text "null".
                // Otherwise it keeps the raw string for the first slide.
                val youtubeId = if (json.isNull("youtube_id")) null
                    else json.optString("youtube_id", "").takeIf { it.isNotBlank() && it != "null" }
                // Build slides list
                val slidesArr = json.optJSONArray("slides")
                // Keeps the server's slide order. getJSONObject throws on a non-object element,
                // and the outer catch then drops the whole modal.
                val slideData = mutableListOf<JSONObject>()
                if (slidesArr != null) {
                    for (i in 0 until slidesArr.length()) slideData.add(slidesArr.getJSONObject(i))
                }
                // A missing or empty "slides" array still yields exactly one slide, built from the
                // bookmark.
                if (slideData.isEmpty()) slideData.add(bookmark)
                // Download OG image bitmaps
                val bitmaps = arrayOfNulls<Bitmap>(slideData.size)
                // Starts one thread per slide, then joins them all. The modal waits for the
                // slowest image, and each request is capped by 8 s connect and 8 s read timeouts.
                // A failed or non-200 download leaves its slot null.
                slideData.mapIndexed { idx, s ->
                    val ogUrl = s.optString("og_image", "")
                    thread {
                        // A blank og_image starts a thread that does nothing, leaving the slot
                        // null.
                        if (ogUrl.isNotBlank()) {
                            try {
                                val c = URL(ogUrl).openConnection() as HttpURLConnection
                                c.connectTimeout = 8000; c.readTimeout = 8000
                                c.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)")
                                // decodeStream yields null for bytes it cannot decode, which
                                // leaves the slot null just like a failed download.
                                if (c.responseCode == 200) bitmaps[idx] = c.inputStream.use { BitmapFactory.decodeStream(it) }
                                c.disconnect()
                            } catch (_: Exception) {}
                        }
                    }
                }.forEach { it.join() }
                // Build HeroSlideData list
                val slides = slideData.mapIndexed { idx, s ->
                    val url = s.optString("url", "")
                    val isFirst = idx == 0
                    val isYt = isYouTubeUrl(url)
                    HeroSlideData(
                        id = s.optString("id", ""), title = s.optString("title", ""),
                        url = url, shareSlug = s.optString("share_slug", bookmark.optString("share_slug", "")),
                        bitmap = bitmaps[idx],
                        platformLabel = if (isFirst) platformLabel else if (s.optString("share_slug").isNotBlank()) "COMMUNITY PICK" else derivePlatformLabel(url),
                        ctaLabel = if (isFirst) ctaLabel else if (isYt) "Continue Watching" else if (url.contains("amazon")||url.contains("flipkart")||url.contains("myntra")) "Continue Shopping" else "Open",
                        showMore = if (isFirst) showMore else isYt,
                        heroType = if (isFirst) heroType else if (s.optString("share_slug").isNotBlank()) "public" else "unread",
                        youTubeId = if (isFirst) youtubeId else if (isYt) getYouTubeIdFromUrl(url) else null,
                        curatorName = s.optString("curator_name", ""),
                        viewCount = s.optInt("view_count", 0),
                        likesCount = s.optInt("likes_count", 0),
                        createdAt = s.optString("created_at", ""),
                        description = s.optString("description", "")
                    )
                }
                // View creation must happen on the UI thread. It starts only after every image
                // thread has joined.
                activity.runOnUiThread { buildAndShow(slides) }
            } catch (_: Exception) {}
        }
    }

    /** Refreshes the digest slide with the latest data. */
    fun refreshDigest() {
        // Captures the reference first and returns when no modal was built. The redraw is posted
        // to the UI thread, so any thread may call this.
        val ds = digestSlideRef ?: return
        activity.runOnUiThread { refreshDigestSlide(ds, density) }
    }

    /**
     * One slide's ready-to-bind values. heroType "public" selects the shared-link layout and click
     * path in bindContentSlide. The defaulted fields feed only that shared layout's description
     * and meta row.
     */
    data class HeroSlideData(
        val id: String, val title: String, val url: String, val shareSlug: String,
        val bitmap: Bitmap?, val platformLabel: String, val ctaLabel: String, val showMore: Boolean,
        val heroType: String, val youTubeId: String?,
        val curatorName: String = "", val viewCount: Int = 0, val likesCount: Int = 0,
        val createdAt: String = "", val description: String = ""
    )

    /**
     * Builds scrim, card, header, pager and dots, then attaches the overlay above the activity
     * content with addContentView. Scrim and card start invisible, so nothing flashes before the
     * entry animations run.
     */
    private fun buildAndShow(slides: List<HeroSlideData>) {
        val d = density

        // ── Root overlay ──────────────────────────────────────────────────
        val overlay = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        val scrim = View(activity).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            // Half-transparent black. Alpha 0 here is raised to 1 by the entry animation.
            setBackgroundColor(0x80000000.toInt()); alpha = 0f
        }
        overlay.addView(scrim)

        // ── Card ──────────────────────────────────────────────────────────
        val cardW = (activity.resources.displayMetrics.widthPixels * 0.88f).toInt()
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; alpha = 0f; scaleX = 0.92f; scaleY = 0.92f
            // A fixed cream fill, not a theme colour. With clipToOutline and the BACKGROUND
            // provider, children are clipped to the 20dp rounded corners.
            background = GradientDrawable().apply { setColor(0xFFF7F2E8.toInt()); cornerRadius = 20 * d }
            elevation = 24 * d; clipToOutline = true
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        }
        overlay.addView(card, FrameLayout.LayoutParams(cardW, WRAP_CONTENT, Gravity.CENTER))

        // ── Header ────────────────────────────────────────────────────────
        card.addView(FrameLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setPadding((16*d).toInt(),(14*d).toInt(),(12*d).toInt(),(8*d).toInt())
            addView(TextView(activity).apply {
                text = "Your Highlights"; textSize = 13f; setTextColor(colorSub)
                typeface = ThemeManager.getMonoTypeface(activity)
                layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL)
            })
            addView(TextView(activity).apply {
                text = "×"; textSize = 22f; setTextColor(colorSub); gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams((36*d).toInt(),(36*d).toInt(), Gravity.END or Gravity.CENTER_VERTICAL)
                // The header close button takes the same fade-out path as a scrim tap.
                setOnClickListener { dismiss(card, scrim, overlay) }
            })
        })

        // ── ViewPager2 ────────────────────────────────────────────────────
        val pager = ViewPager2(activity).apply {
            // Fixed 192dp height, so every page, digest included, fits within that box.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, (192*d).toInt()).apply {
                marginStart = (12*d).toInt(); marginEnd = (12*d).toInt()
            }
            // Keeps one page on each side built, so swiping or auto-rotation never shows an empty
            // page.
            offscreenPageLimit = 1
        }

        // ── Digest slide (the first page, before the content slides) ──────
        val digestSlideView = createDigestSlide(d)
        /**
         * ViewPager2 hosts pages in a RecyclerView, which needs its own LayoutParams type on item
         * views. MATCH_PARENT makes the digest fill the page.
         */
        digestSlideView.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        digestSlideRef = digestSlideView

        // ── Adapter ───────────────────────────────────────────────────────
        val adapter = HeroSlideAdapter(slides, digestSlideView, this, card, scrim, overlay)
        pager.adapter = adapter
        card.addView(pager)

        // ── Pagination dots ───────────────────────────────────────────────
        val dotsView = TextView(activity).apply {
            textSize = 8f; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = (6*d).toInt(); bottomMargin = (14*d).toInt()
            }
        }
        card.addView(dotsView)

        /**
         * The callback gets the same adapter, pager and dots view that refreshDots takes.
         */
        pager.registerOnPageChangeCallback(DotsPageCallback(adapter, pager, this, dotsView))
        /**
         * Deferred until the pager has been laid out, so the first draw uses the settled itemCount
         * and currentItem.
         */
        pager.post { refreshDots(adapter, pager, dotsView) }
        /**
         * Fills the "—" placeholders right away with whatever getDigestData currently returns.
         */
        refreshDigestSlide(digestSlideView, d)

        // ── Auto-rotation timer ───────────────────────────────────────────
        val totalPages = slides.size + 1
        if (slides.size > 1) slideHandler.postDelayed(SlideRunnable(pager, totalPages, this), 10000)

        // ── Dismiss ───────────────────────────────────────────────────────
        scrim.setOnClickListener { dismiss(card, scrim, overlay) }

        // ── Show ──────────────────────────────────────────────────────────
        activity.addContentView(overlay, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        /**
         * The scrim fades in over 260 ms. The card fades and grows from 0.92 to full size over 320
         * ms, with a slight overshoot.
         */
        scrim.animate().alpha(1f).setDuration(260).setInterpolator(DecelerateInterpolator()).start()
        card.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(320).setInterpolator(OvershootInterpolator(1.1f)).start()
    }

    /**
     * Fades the card and scrim out, then removes the overlay. Clearing the handler stops the
     * auto-rotation runnable after the overlay is gone. The close button, a slide tap and a scrim
     * tap all end here.
     */
    internal fun dismiss(card: LinearLayout, scrim: View, overlay: FrameLayout) {
        // The card shrinks back to its entry scale. Removal waits for the slightly longer 220 ms
        // scrim fade.
        card.animate().alpha(0f).scaleX(0.92f).scaleY(0.92f).setDuration(200).start()
        scrim.animate().alpha(0f).setDuration(220).withEndAction {
            (overlay.parent as? ViewGroup)?.removeView(overlay)
            slideHandler.removeCallbacksAndMessages(null)
        }.start()
    }

    /**
     * Rebuilds the whole dot string on each call. For 4 pages with page 1 current it produces "○
     * ●  ○  ○": the filled dot is accent-coloured, the rest translucent black. Each dot's span
     * starts at the builder length just before that dot was appended.
     */
    internal fun refreshDots(adapter: HeroSlideAdapter, pager: ViewPager2, dotsView: TextView) {
        val total = adapter.itemCount; val cur = pager.currentItem
        val sb = SpannableStringBuilder()
        for (i in 0 until total) {
            if (i > 0) sb.append("  ")
            val dot = if (i == cur) "●" else "○"
            val s = sb.length; sb.append(dot)
            sb.setSpan(ForegroundColorSpan(if (i == cur) colorAccent else 0x60000000), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        dotsView.text = sb
    }

    // ── Digest Slide ──────────────────────────────────────────────────────

    private fun createDigestSlide(d: Float): View {
        // Builds the digest skeleton with "—" placeholders. refreshDigestSlide finds its parts
        // only by these tag strings, so renaming a tag makes the refresh silently skip that part
        // because the lookups use ?.
        val root = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
                0xFFF4F1E8.toInt(), 0xFFECE8DB.toInt(), 0xFFE4E8D8.toInt()
            )).apply { cornerRadius = 18*d; setStroke((1*d).toInt(), 0x0F000000.toInt()) }
            clipToOutline = true
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            elevation = 2 * d
        }

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setPadding((12*d).toInt(),(10*d).toInt(),(12*d).toInt(),(10*d).toInt())
        }

        // Title
        content.addView(TextView(activity).apply {
            tag = "digestSummary"
            text = "Your internet memory is getting smarter"
            setTextColor(0xFF1F1A17.toInt()); setTypeface(ThemeManager.getTitleTypeface(activity), Typeface.BOLD); textSize = 18f
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (1*d).toInt() }
        })
        // Subtext
        content.addView(TextView(activity).apply {
            tag = "digestSubText"
            setTextColor(colorAccent); setTypeface(ThemeManager.getTitleTypeface(activity), Typeface.ITALIC); maxLines = 1
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (10*d).toInt() }
        })

        // A weighted zero-height spacer pushes the stats row to the bottom of the page.
        content.addView(View(activity).apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f) })

        // Stats row — cells share the width evenly
        content.addView(LinearLayout(activity).apply {
            tag = "digestStatsRow"
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            val cells = listOf(
                Triple("—", "TUCKED", 0xFF1F1A17.toInt()),
                Triple("—", "UNREAD", colorAccent),
                Triple("—", "₹ TRACKED", 0xFFD49A1F.toInt()),
                Triple("—", "SHARED", 0xFF5E8B55.toInt())
            )
            // A divider goes before every cell except the first and shares that cell's index.
            // Dividers 1 to 3 exist and are shown or hidden together with cells 1 to 3.
            cells.forEachIndexed { i, (num, label, color) ->
                if (i > 0) addView(View(activity).apply {
                    tag = "digestDivider_$i"
                    layoutParams = LinearLayout.LayoutParams(1, (28*d).toInt()).apply {
                        marginStart = (4*d).toInt(); marginEnd = (4*d).toInt()
                    }
                    setBackgroundColor(0x14000000)
                })
                addView(LinearLayout(activity).apply {
                    tag = "digestCell_$i"
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    // Zero width with weight 1 gives the four cells equal shares of the row.
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                    addView(TextView(activity).apply {
                        tag = "digestNum_$i"
                        text = num; textSize = 18f; setTextColor(0xFF1F1A17.toInt())
                        setTypeface(null, Typeface.BOLD)
                    })
                    addView(TextView(activity).apply {
                        tag = "digestLabel_$i"
                        text = label; textSize = 9f; setTextColor(color)
                        typeface = ThemeManager.getMonoTypeface(activity)
                        letterSpacing = 0.08f; isAllCaps = true
                    })
                })
            }
        })

        root.addView(content)
        return root
    }

    /**
     * Does nothing when getDigestData returns null. The tier comes from total_count: 0 gives tier
     * 1, 1 to 15 gives 2, 16 to 50 gives 3, above 50 gives 4. For example, total 20 gives tier 3,
     * four cells and the subtitle "20 saved links organized for you".
     */
    private fun refreshDigestSlide(slide: View, d: Float) {
        val data = getDigestData() ?: return
        val total = data.optInt("total_count", 0)
        val unv = data.optInt("unvisited_count", 0)
        val track = data.optInt("tracked_count", 0)
        val shared = data.optInt("shared_link_count", 0)
        val views = data.optInt("shared_views", 0)
        val newC = data.optInt("new_count", 0)
        val tier = when { total == 0 -> 1; total <= 15 -> 2; total <= 50 -> 3; else -> 4 }

        val summary = when {
            tier == 1 -> "Start saving links and build your library."
            else -> "$total saved links organized for you"
        }

        // Stat cells for the current tier
        data class SC(val n: String, val l: String, val c: Int)
        // Tier 2 shows two cells. Tier 4 swaps the shared-link count for shared_views under
        // "PEOPLE REACHED".
        val st = when (tier) {
            1 -> emptyList<SC>()
            2 -> listOf(SC(newC.toString(), "NEW", 0xFF1F1A17.toInt()), SC(unv.toString(), "UNOPENED", colorAccent))
            3 -> listOf(SC(newC.toString(), "NEW", 0xFF1F1A17.toInt()), SC(unv.toString(), "UNOPENED", colorAccent), SC(track.toString(), "₹ TRACKING", 0xFFD49A1F.toInt()), SC(shared.toString(), "SHARED", 0xFF5E8B55.toInt()))
            else -> listOf(SC(newC.toString(), "NEW", 0xFF1F1A17.toInt()), SC(unv.toString(), "UNOPENED", colorAccent), SC(track.toString(), "₹ TRACKING", 0xFFD49A1F.toInt()), SC(views.toString(), "PEOPLE REACHED", 0xFF5E8B55.toInt()))
        }

        // Subtitle with the total count highlighted
        slide.findViewWithTag<TextView>("digestSubText")?.let { sub ->
            if (tier != 1 && total > 0) {
                // The summary starts with the number, so indexOf finds it at 0. For total 20 the
                // span covers 0 to 2, colouring "20" dark while the rest keeps the accent colour.
                val numStr = total.toString(); val idx = summary.indexOf(numStr)
                if (idx >= 0) {
                    val sp = SpannableString(summary)
                    sp.setSpan(ForegroundColorSpan(0xFF1F1A17.toInt()), idx, idx+numStr.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sub.text = sp
                } else sub.text = summary
            } else sub.text = summary
        }

        val statsRow = slide.findViewWithTag<LinearLayout>("digestStatsRow")
        // Tier 1 hides the whole row rather than showing zeros.
        if (tier == 1) { statsRow?.visibility = View.GONE } else {
            statsRow?.visibility = View.VISIBLE
            // Fixed at 4 to match the four cells built in createDigestSlide. Indices past st's
            // size hide both the cell and its divider. In tier 2, cells 0 and 1 and divider 1
            // stay, and cells 2 and 3 and dividers 2 and 3 are hidden. No divider carries tag 0,
            // so that lookup returns null and is skipped.
            for (i in 0 until 4) {
                val cell = slide.findViewWithTag<LinearLayout>("digestCell_$i")
                val divider = slide.findViewWithTag<View>("digestDivider_$i")
                val num = slide.findViewWithTag<TextView>("digestNum_$i")
                val label = slide.findViewWithTag<TextView>("digestLabel_$i")
                val s = st.getOrNull(i)
                if (s != null) {
                    // The number colour is set on every refresh, so each visible number ends up
                    // dark whatever it was before.
                    num?.text = s.n; num?.setTextColor(0xFF1F1A17.toInt())
                    label?.text = s.l; label?.setTextColor(s.c)
                    cell?.visibility = View.VISIBLE; divider?.visibility = View.VISIBLE
                } else { cell?.visibility = View.GONE; divider?.visibility = View.GONE }
            }
        }
    }

    // ── Content Slide ─────────────────────────────────────────────────────

    internal fun createContentSlideView(): View {
        // Builds an unbound slide with every optional part hidden, or the image transparent.
        // bindContentSlide finds parts by tag and switches them on, so tag strings here and there
        // must stay identical. Theme colours and the corner radius are read once, at creation.
        val d = density
        val cardRad = ThemeManager.cardRadiusDp(activity) * d

        val root = FrameLayout(activity).apply {
            background = GradientDrawable().apply { setColor(bgCard); cornerRadius = cardRad }
            clipToOutline = true
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        }

        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        // Left: image panel (30% of the width)
        row.addView(FrameLayout(activity).apply {
            tag = "slideImagePanel"
            // Both panels have zero width, so weights 30 and 70 split the row in that ratio.
            layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 30f)
            addView(ImageView(activity).apply {
                tag = "slideImage"
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                // Starts transparent and is faded in by bindContentSlide only when a bitmap
                // exists.
                scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f
            })
        })

        // Right: text content (70% of the width)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 70f)
            setPadding((14*d).toInt(),(12*d).toInt(),(12*d).toInt(),(12*d).toInt())
        }

        // ── Platform tag + spacer + More link row (top) ───────────────────
        val topRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                bottomMargin = (6*d).toInt()
            }
        }
        topRow.addView(TextView(activity).apply {
            tag = "slidePlatformLabel"; textSize = 8f; setTypeface(ThemeManager.getMonoTypeface(activity), Typeface.BOLD)
            letterSpacing = 0.10f; isAllCaps = true
            setPadding((7*d).toInt(),(3*d).toInt(),(7*d).toInt(),(3*d).toInt())
            background = GradientDrawable().apply {
                setColor(ThemeManager.accentSoft(activity)); cornerRadius = 100f * d
            }
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        })
        // Expand spacer
        topRow.addView(View(activity).apply {
            // The weighted spacer pushes the More link to the far end of the top row.
            layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
        })
        // More link
        topRow.addView(TextView(activity).apply {
                tag = "slideMoreLink"; text = "More like this ›"; textSize = 10f
                setTextColor(colorAccent); typeface = ThemeManager.getMonoTypeface(activity); visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            })
        content.addView(topRow)

        // Title — 2 lines
        content.addView(TextView(activity).apply {
            tag = "slideTitle"; textSize = 13f
            setTextColor(colorText); setTypeface(ThemeManager.getTitleTypeface(activity), Typeface.ITALIC)
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        })

        // Description (shared links only)
        content.addView(TextView(activity).apply {
            tag = "slideDescription"; textSize = 9f
            setTextColor(colorSub); setTypeface(ThemeManager.getMonoTypeface(activity), Typeface.ITALIC)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = (3*d).toInt() }
        })

        // Shared-link divider line (visible only for shared slides)
        content.addView(View(activity).apply {
            tag = "slideMetaDivider"
            visibility = View.GONE
            setBackgroundColor(ThemeManager.colorBorder(activity))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                topMargin = (6*d).toInt(); bottomMargin = (5*d).toInt()
            }
        })

        // Shared-link meta row (visible only for shared slides)
        content.addView(TextView(activity).apply {
            tag = "slideMetaRow"; textSize = 8f
            setTextColor(colorSub); typeface = ThemeManager.getMonoTypeface(activity)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        })

        // Done hint text — shown only for non-shared
        content.addView(TextView(activity).apply {
            tag = "slideDoneHint"; textSize = 9f
            setTypeface(ThemeManager.getMonoTypeface(activity), Typeface.NORMAL)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = (6*d).toInt() }
            val doneHintText = "Tap ✓ Done when finished — keeps your feed fresh"
            val hintSpan = SpannableString(doneHintText)
            // Index 4 is the check mark after "Tap ", so only that character gets the accent
            // colour. The spans before and after it cover the rest in the sub colour.
            hintSpan.setSpan(ForegroundColorSpan(colorAccent), 4, 5, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
            hintSpan.setSpan(ForegroundColorSpan(ThemeManager.colorSub(activity)), 0, 4, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
            hintSpan.setSpan(ForegroundColorSpan(ThemeManager.colorSub(activity)), 5, doneHintText.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = hintSpan; visibility = View.GONE
        })
        // Expand spacer
        content.addView(View(activity).apply {
            // The weighted spacer keeps the action row pinned to the slide's bottom.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        })

        // ── Bottom action row ─────────────────────────────────────────────
        val actionRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        // CTA button — mono bold, accent
        actionRow.addView(TextView(activity).apply {
                tag = "slideCtaBtn"; textSize = 10f
                setTextColor(colorAccent); setTypeface(ThemeManager.getMonoTypeface(activity), Typeface.BOLD)
                setPadding((10*d).toInt(),(5*d).toInt(),(10*d).toInt(),(5*d).toInt())
                background = GradientDrawable().apply {
                    setColor(ThemeManager.accentSoft(activity)); cornerRadius = 100f * d
                }
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            })
        // Done button — mono bold, card bg
        actionRow.addView(TextView(activity).apply {
                tag = "slideDoneBtn"; text = "✓ Done"; textSize = 10f
                setTextColor(ThemeManager.colorText(activity)); setTypeface(ThemeManager.getMonoTypeface(activity), Typeface.BOLD)
                setPadding((10*d).toInt(),(5*d).toInt(),(10*d).toInt(),(5*d).toInt())
                background = GradientDrawable().apply {
                    setColor(ThemeManager.bgCard(activity)); cornerRadius = 100f * d
                    setStroke((1*d).toInt(), ThemeManager.colorBorder(activity))
                }
                // Hidden by default. Only the non-public branch of bindContentSlide shows it and
                // attaches the touch handler.
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = (6*d).toInt() }
            })
        // Shared label — mono italic
        actionRow.addView(TextView(activity).apply {
                tag = "slideSharedLabel"; text = "Shared link you might like"
                textSize = 9f
                setTextColor(colorSub); setTypeface(ThemeManager.getMonoTypeface(activity), Typeface.ITALIC)
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            })
        content.addView(actionRow)

        row.addView(content)
        root.addView(row)
        return root
    }

    // ── Bind Slide ────────────────────────────────────────────────────────

    internal fun bindContentSlide(view: View, slide: HeroSlideData, dismiss: () -> Unit) {
        // Binding can run again on a reused page view for a different slide. Each branch below
        // therefore sets visibility for every optional part rather than relying on creation
        // defaults.
        val d = density

        val imgEl = view.findViewWithTag<ImageView?>("slideImage")
        val imgPanel = view.findViewWithTag<FrameLayout?>("slideImagePanel")
        val platEl = view.findViewWithTag<TextView?>("slidePlatformLabel")
        val titleEl = view.findViewWithTag<TextView?>("slideTitle")
        val descEl = view.findViewWithTag<TextView?>("slideDescription")
        val metaDiv = view.findViewWithTag<View?>("slideMetaDivider")
        val metaRow = view.findViewWithTag<TextView?>("slideMetaRow")
        val ctaBtn = view.findViewWithTag<TextView?>("slideCtaBtn")
        val sharedLabel = view.findViewWithTag<TextView?>("slideSharedLabel")
        val moreLink = view.findViewWithTag<TextView?>("slideMoreLink")

        // Platform label
        platEl?.text = slide.platformLabel

        // Platform label — adjust color based on content type using ThemeManager
        val (labelBg, labelColor) = when {
            // Prefix matching on the label text. "REEL · …" and "COMMUNITY PICK" get sage,
            // "WATCH"/"READ" get butter with dark-gold text, "SHOP"/"CODE" get sage, and anything
            // else gets sage fill with sub-coloured text.
            slide.platformLabel.startsWith("REEL") || slide.platformLabel == "COMMUNITY PICK"
                -> ThemeManager.sageSoft(activity) to ThemeManager.sage(activity)
            slide.platformLabel.startsWith("WATCH") || slide.platformLabel.startsWith("READ")
                -> ThemeManager.butterSoft(activity) to 0xFF7A5C00.toInt()
            slide.platformLabel.startsWith("SHOP") || slide.platformLabel.startsWith("CODE")
                -> ThemeManager.sageSoft(activity) to ThemeManager.sage(activity)
            else -> ThemeManager.sageSoft(activity) to ThemeManager.colorSub(activity)
        }
        (platEl?.background as? GradientDrawable)?.setColor(labelBg)
        platEl?.setTextColor(labelColor)

        // Title
        titleEl?.text = slide.title

        // With a bitmap, the panel's fallback background is cleared and the image fades in.
        // Without one, the image is gone and heroDomainGradient paints the panel from the url.
        if (slide.bitmap != null) {
            imgEl?.visibility = View.VISIBLE; imgPanel?.background = null
            imgEl?.setImageBitmap(slide.bitmap)
            imgEl?.animate()?.alpha(1f)?.setDuration(300)?.start()
        } else {
            imgEl?.visibility = View.GONE
            imgPanel?.background = heroDomainGradient(slide.url, d)
        }

        // Card click → open (local bookmark or shared link depending on type)
        view.setOnClickListener {
            if (slide.heroType == "public" && slide.shareSlug.isNotBlank()) {
                onOpenSharedLink(slide.shareSlug)
            } else {
                val bm = regularBookmarks().firstOrNull { it.optString("id") == slide.id }
                    ?: pinnedBookmarks().firstOrNull { it.optString("id") == slide.id }
                    ?: JSONObject().apply { put("id", slide.id); put("title", slide.title); put("url", slide.url) }
                onOpenBookmark(bm)
            }
            dismiss()
        }

        val doneBtn = view.findViewWithTag<TextView?>("slideDoneBtn")

        // Shared slides swap the CTA and Done controls for the static shared label, and show
        // description and meta only when those have data.
        if (slide.heroType == "public") {
            // Shared links: no CTA and no "Done" button
            ctaBtn?.visibility = View.GONE
            sharedLabel?.visibility = View.VISIBLE
            view.findViewWithTag<TextView?>("slideDoneHint")?.visibility = View.GONE
            doneBtn?.visibility = View.GONE

            // Show description if available
            if (slide.description.isNotBlank()) {
                descEl?.text = slide.description; descEl?.visibility = View.VISIBLE
            } else {
                descEl?.visibility = View.GONE
            }
            // Show meta row (only if has data)
            val parts = mutableListOf<Pair<String, Int>>()
            // Empty parts are skipped. For example, 3 likes, 0 views and a non-blank createdAt
            // give "♥ 3  ·  <relative date>" with the heart in red.
            if (slide.likesCount > 0) parts.add("♥ ${slide.likesCount}" to 0xFFE06B6B.toInt())
            if (slide.viewCount > 0) parts.add("● ${slide.viewCount} views" to colorSub)
            if (slide.createdAt.isNotBlank()) parts.add(heroRelativeDate(slide.createdAt) to colorSub)
            if (parts.isNotEmpty()) {
                val sb = SpannableStringBuilder()
                parts.forEachIndexed { i, (text, color) ->
                    if (i > 0) sb.append("  ·  ")
                    val start = sb.length; sb.append(text)
                    // Each part's colour span covers only that part's text, from the start
                    // recorded before appending. The separators stay the TextView's sub colour.
                    sb.setSpan(ForegroundColorSpan(color), start, sb.length, 0)
                }
                metaRow?.text = sb; metaRow?.visibility = View.VISIBLE
                metaDiv?.visibility = View.VISIBLE
            } else {
                metaRow?.visibility = View.GONE; metaDiv?.visibility = View.GONE
            }
        } else {
            // Regular content bookmarks: CTA + "Done" button
            ctaBtn?.visibility = View.VISIBLE
            ctaBtn?.text = slide.ctaLabel
            sharedLabel?.visibility = View.GONE
            descEl?.visibility = View.GONE
            metaRow?.visibility = View.GONE; metaDiv?.visibility = View.GONE
            view.findViewWithTag<TextView?>("slideDoneHint")?.visibility = View.VISIBLE
            doneBtn?.visibility = View.VISIBLE
            // Returning true consumes every touch on the button. The root click listener never
            // sees these touches, so Done calls onMarkDone on ACTION_UP without opening the
            // bookmark or dismissing the modal.
            doneBtn?.isClickable = true; doneBtn?.isFocusable = true
            doneBtn?.setOnTouchListener { _, ev ->
                if (ev.action == android.view.MotionEvent.ACTION_UP) onMarkDone(slide.id)
                true // consume the touch
            }
        }

        // Show More link
        if (slide.showMore) {
            moreLink?.visibility = View.VISIBLE
            moreLink?.setOnClickListener {
                val bookmark = JSONObject().apply { put("id", slide.id); put("url", slide.url) }
                onShowMore(bookmark, slide.youTubeId)
            }
        } else moreLink?.visibility = View.GONE
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun derivePlatformLabel(url: String): String {
        val lower = url.lowercase()
        return when {
            lower.contains("youtube.com/shorts") -> "REEL · YOUTUBE"; lower.contains("youtube.com") || lower.contains("youtu.be") -> "WATCH · YOUTUBE"
            lower.contains("instagram.com/reel") -> "REEL · INSTAGRAM"; lower.contains("instagram.com") -> "VIEW · INSTAGRAM"
            lower.contains("tiktok.com") -> "REEL · TIKTOK"; lower.contains("facebook.com") && lower.contains("reel") -> "REEL · FACEBOOK"
            lower.contains("amazon") -> "SHOP · AMAZON"; lower.contains("flipkart") -> "SHOP · FLIPKART"; lower.contains("myntra") -> "SHOP · MYNTRA"
            lower.contains("twitter.com") || Regex("(^|[/.])x\\.com").containsMatchIn(lower) -> "READ · X"; lower.contains("reddit.com") -> "READ · REDDIT"
            lower.contains("medium.com") -> "READ · MEDIUM"; lower.contains("github.com") -> "CODE · GITHUB"
            lower.contains("netflix.com") -> "WATCH · NETFLIX"; lower.contains("spotify.com") -> "LISTEN · SPOTIFY"
            lower.contains("linkedin.com") -> "READ · LINKEDIN"; lower.contains("pinterest.com") -> "VIEW · PINTEREST"
            else -> { try { URI(url).host?.removePrefix("www.")?.split(".")?.firstOrNull()?.uppercase()?.takeIf { it.isNotBlank() }?.let { "WEB · $it" } ?: "SAVED LINK" } catch (_: Exception) { "SAVED LINK" } }
        }
    }

    /**
     * For short links, the id is the path without its leading slash, e.g. "/abc123" gives
     * "abc123". Otherwise it is the value of the "v=" query parameter, or null when there is none.
     * Any parse exception also yields null.
     */
    private fun getYouTubeIdFromUrl(url: String): String? {
        return try { val u = URI(url); if (url.contains("youtu.be")) u.path.trimStart('/').split("?")[0]
            else u.query?.split("&")?.find { it.startsWith("v=") }?.substringAfter("v=") } catch (_: Exception) { null }
    }

    /**
     * A case-sensitive substring test. The same rule decides the CTA text, the showMore flag and
     * whether an id is extracted for later slides.
     */
    private fun isYouTubeUrl(url: String) = url.contains("youtube.com") || url.contains("youtu.be")
}
