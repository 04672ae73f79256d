/*
 * Builds one code-made player card per entry in queue for a RecyclerView, and routes every control
 * on the card to the PlayerController passed in as ctrl. onCreateViewHolder assembles a
 * full-screen FrameLayout holding a rounded card (artwork with a title and artist overlay, a seek
 * row, transport buttons and Add/Share actions) and a hidden peek overlay on top. References are
 * kept in a VH and in a CardViews object stored on the container's tag. onBindViewHolder only
 * fills the track text, resets the heart, clears old images and starts the thumbnail loads. Apart
 * from the per-view colors, the only mutable state is isScrubbing, which is shared by all holders.
 */
package com.meltano.link.music

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meltano.link.ThemeManager
import com.meltano.link.music.model.AudioTrack

/**
 * queue is indexed directly by the adapter position during binding. The color ints become text,
 * tint and stroke colors. dp is applied to every size, margin and padding before it reaches a
 * layout param or drawable.
 */
class TrackPagerAdapter(
    val queue: List<AudioTrack>,
    private val context: Context,
    private val ink: Int,
    private val muted: Int,
    private val border: Int,
    private val accent: Int,
    private val accentSoft: Int,
    private val dp: (Int) -> Int,
    private val ctrl: PlayerController
) : RecyclerView.Adapter<TrackPagerAdapter.VH>() {

    /**
     * Holds direct references to the children that binding and outside code update, so nothing has
     * to be looked up again. root is the outer container FrameLayout, and its tag carries the
     * CardViews.
     */
    class VH(
        root: View,
        val seekBar: SeekBar,
        val btnPlay: TextView,
        val tvTime: TextView,
        val tvTotal: TextView,
        val thumbView: ImageView,
        val tvTitle: TextView,
        val tvArtist: TextView,
        val initials: TextView,
        val peekThumb: ImageView,
        val peekTitle: TextView,
        val heartBtn: TextView
    ) : RecyclerView.ViewHolder(root)

    /**
     * Set true in onStartTrackingTouch and false in onStopTrackingTouch of whichever holder's bar
     * is being dragged. It is public so code outside the listener can tell that a drag is in
     * progress.
     */
    var isScrubbing = false

    /**
     * viewType is ignored because every page has the same layout. Children are added in order, so
     * later siblings in a FrameLayout draw over earlier ones.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Theme colors are read once per holder. Binding reapplies the page background, but the
        // card fill and border keep the values read here.
        val bgPageColor = ThemeManager.bgPage(context)
        val bgCardColor = ThemeManager.bgCard(context)
        val container = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setBackgroundColor(bgPageColor)
        }

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                setMargins(dp(8), dp(12), dp(8), dp(12))
            }
            background = GradientDrawable().apply {
                setColor(bgCardColor); cornerRadius = dp(24).toFloat(); setStroke(dp(1), ThemeManager.colorBorder(context))
            }
            // clipToOutline trims the artwork to the rounded outline of the GradientDrawable
            // background.
            clipToOutline = true; elevation = dp(4).toFloat()
        }

        // Stacks thumbnail, initials, gradient, text overlay and heart, with each layer drawing
        // over the previous one.
        val artRoot = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(260))
        }
        val thumbView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        val initialsView = TextView(context).apply {
            textSize = 56f; gravity = Gravity.CENTER
            setTextColor(ThemeManager.colorSub(context)); typeface = ThemeManager.getTitleTypeface(context)
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        val gradOverlay = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, dp(140)).apply { gravity = Gravity.BOTTOM }
            // Fades from transparent to the card color at alpha 245 over the bottom 140dp, so the
            // title and artist stay readable over any artwork.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.TRANSPARENT, Color.argb(245,
                    Color.red(bgCardColor), Color.green(bgCardColor), Color.blue(bgCardColor)))
            )
        }
        val titleView = TextView(context).apply {
            textSize = 19f; setTextColor(ink)
            typeface = ThemeManager.getTitleTypeface(context)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.MARQUEE
            isSelected = true          // required for marquee
            marqueeRepeatLimit = -1    // loop forever
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setPadding(dp(20), 0, dp(56), 0)
        }
        val artistView = TextView(context).apply {
            textSize = 12f; setTextColor(muted)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(3); bottomMargin = dp(14) }
            setPadding(dp(20), 0, dp(20), 0)
        }
        val infoOverlay = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM }
            addView(titleView); addView(artistView)
        }
        val heartBtn = TextView(context).apply {
            text = "♥︎"; textSize = 22f; setTextColor(muted)
            setPadding(dp(12), dp(12), dp(14), dp(12))
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.TOP or Gravity.END }
            setOnClickListener {
                // Like state is read back from the heart's own text color. If it already has the
                // liked color it returns to muted, otherwise it takes the liked color.
                // ctrl.onLike() runs on every click in both directions.
                val liked = currentTextColor == 0xFFE53935.toInt()
                setTextColor(if (liked) muted else 0xFFE53935.toInt())
                ctrl.onLike()
            }
        }
        artRoot.addView(thumbView); artRoot.addView(initialsView)
        artRoot.addView(gradOverlay); artRoot.addView(infoOverlay); artRoot.addView(heartBtn)
        card.addView(artRoot)

        // ── Progress Bar ──────────────────────────────────────────
        val accentTint = ColorStateList.valueOf(accent)
        val trackColor = ColorStateList.valueOf(border)
        val tvTime = TextView(context).apply {
            text = "0:00"; textSize = 10f; setTextColor(muted)
            typeface = ThemeManager.getMonoTypeface(context)
            layoutParams = LinearLayout.LayoutParams(dp(40), WRAP_CONTENT)
        }
        val tvTotal = TextView(context).apply {
            text = "0:00"; textSize = 10f; setTextColor(muted)
            typeface = ThemeManager.getMonoTypeface(context); gravity = Gravity.END
            layoutParams = LinearLayout.LayoutParams(dp(40), WRAP_CONTENT)
        }

        // A max of 1000 makes progress a per-mille fraction of the duration. For example, progress
        // 250 with a seek duration of 200000 gives 0.25 × 200000 = 50000, in whatever unit
        // getSeekDuration uses.
        val seekBar = SeekBar(context).apply {
            max = 1000; progress = 0
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            thumbTintList = accentTint; progressTintList = accentTint; progressBackgroundTintList = trackColor
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(sb: SeekBar) { isScrubbing = true }
                override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                    // Only user drags rewrite the time label, and only when a duration is known.
                    // Progress set from code leaves tvTime to whoever set it.
                    if (fromUser && ctrl.getSeekDuration() > 0) tvTime.text = fmtTime((p / 1000f * ctrl.getSeekDuration()).toInt())
                }
                override fun onStopTrackingTouch(sb: SeekBar) {
                    isScrubbing = false
                    if (ctrl.isPlayerReady() && ctrl.getSeekDuration() > 0) {
                        // The seek is sent once, on release, rather than per step while dragging.
                        // If the player is not ready or the duration is 0, the bar keeps the
                        // dragged position but no seek is issued.
                        ctrl.seekTo((sb.progress / 1000f * ctrl.getSeekDuration()).toInt())
                    }
                }
            })
        }

        card.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) }
            setPadding(dp(20), dp(4), dp(20), 0)
            addView(tvTime); addView(seekBar); addView(tvTotal)
        })

        // ── Controls ───────────────────────────────────────
        val btnShuffle = context.iconBtn("⇄", 20, if (ctrl.isShuffle()) accent else muted)
        val btnPrev    = context.iconBtn("⏮", 22, ink)
        // Starts with the pause glyph on an accent-filled oval. VH exposes btnPlay so its glyph
        // can be changed from outside.
        val btnPlay    = context.iconBtn("⏸︎", 26, 0xFFFFFFFF.toInt()).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accent) }
            elevation = dp(6).toFloat()
        }
        val btnNext    = context.iconBtn("⏭", 22, ink)
        val btnRepeat  = context.iconBtn("↻", 20, if (ctrl.isRepeat()) accent else muted)

        btnShuffle.setOnClickListener {
            // The color is chosen by reading isShuffle() back after setting it, so it follows the
            // controller's value rather than the requested one. The repeat button does the same.
            ctrl.setIsShuffle(!ctrl.isShuffle()); btnShuffle.setTextColor(if (ctrl.isShuffle()) accent else muted)
        }
        btnPrev.setOnClickListener { ctrl.swipeToPrev() }
        btnPlay.setOnClickListener  { ctrl.togglePlayPause() }
        btnNext.setOnClickListener { ctrl.swipeToNext() }
        btnRepeat.setOnClickListener {
            ctrl.setIsRepeat(!ctrl.isRepeat()); btnRepeat.setTextColor(if (ctrl.isRepeat()) accent else muted)
        }

        // cell of size w x h with the button centered at innerW x innerH
        fun ctrlCell(v: View, w: Int, h: Int, innerW: Int, innerH: Int) = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(w, h)
            // The button is centered inside a slightly larger fixed cell, so it gets a small
            // margin inside the row.
            addView(v, FrameLayout.LayoutParams(innerW, innerH, Gravity.CENTER))
        }

        card.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(76)).apply { topMargin = dp(2) }
            setPadding(dp(20), 0, dp(20), 0)
            addView(ctrlCell(btnShuffle, dp(40), dp(40), dp(36), dp(36)))
            // Zero-width weighted spacers push shuffle and repeat to the row edges and keep
            // previous, play and next grouped in the middle.
            addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) })
            addView(ctrlCell(btnPrev,    dp(44), dp(44), dp(38), dp(38)))
            addView(ctrlCell(btnPlay,    dp(62), dp(62), dp(60), dp(60)).apply {
                // Replaces the params ctrlCell set in order to add 8dp side margins around the
                // play button.
                layoutParams = LinearLayout.LayoutParams(dp(62), dp(62)).apply { setMargins(dp(8), 0, dp(8), 0) }
            })
            addView(ctrlCell(btnNext,    dp(44), dp(44), dp(38), dp(38)))
            addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) })
            addView(ctrlCell(btnRepeat,  dp(40), dp(40), dp(36), dp(36)))
        })

        // Pairs an icon resource, a label and an action. Each pair becomes an equal-weight column
        // whose whole area is the click target.
        data class ActionButton(val iconRes: Int, val label: String, val click: () -> Unit)
        card.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(2) }
            setPadding(dp(48), dp(4), dp(48), dp(16))
            val tintList = ColorStateList.valueOf(muted)
            listOf(
                ActionButton(com.meltano.link.R.drawable.ic_add,   "Add",   { ctrl.onSave() }),
                ActionButton(com.meltano.link.R.drawable.ic_share, "Share", { ctrl.onShare() })
            ).forEach { ac ->
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                    setOnClickListener { ac.click() }
                    addView(ImageView(context).apply {
                        setImageResource(ac.iconRes)
                        imageTintList = tintList
                        layoutParams = LinearLayout.LayoutParams(dp(22), dp(22)).apply { gravity = Gravity.CENTER_HORIZONTAL }
                    })
                    addView(TextView(context).apply {
                        text = ac.label; textSize = 10f; gravity = Gravity.CENTER; setTextColor(muted)
                        typeface = ThemeManager.getMonoTypeface(context)
                        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) }
                    })
                })
            }
        })

        container.addView(card)

        // ── Swipe Peek ──────────────────────────────────────────
        val peekOverlay = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            // Starts GONE. Its views are reachable through the CardViews stored on the container's
            // tag.
            visibility = View.GONE
        }
        val peekThumb = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(100))
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val peekTitle = TextView(context).apply {
            textSize = 12f; setTextColor(ink)
            typeface = ThemeManager.getTitleTypeface(context)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) }
        }
        val peekBox = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val sw = context.resources.displayMetrics.widthPixels
            // The peek box is 60% of the screen width in pixels, so a 1080px-wide display gives
            // 648px.
            layoutParams = FrameLayout.LayoutParams((sw * 0.6f).toInt(), FrameLayout.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL }
            setPadding(0, dp(10), 0, dp(10))
            addView(peekThumb); addView(peekTitle)
        }
        peekOverlay.addView(peekBox)
        container.addView(peekOverlay)

        // Store card and peek refs in the container's tag
        container.tag = CardViews(card, peekOverlay, peekBox, peekThumb, peekTitle)

        // Arguments must follow the VH constructor order. initialsView is passed as initials.
        return VH(container, seekBar, btnPlay, tvTime, tvTotal, thumbView, titleView, artistView, initialsView, peekThumb, peekTitle, heartBtn)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val track = queue[position]
        // The title is parsed as HTML, so entities and tags render. The initial below uses the raw
        // string, so a title beginning "&amp;" shows "&". An empty title falls back to the note
        // glyph.
        holder.tvTitle.text  = Html.fromHtml(track.title, Html.FROM_HTML_MODE_LEGACY)
        holder.tvArtist.text = track.artistName
        holder.peekTitle.text = Html.fromHtml(track.title, Html.FROM_HTML_MODE_LEGACY)

        // initials placeholder
        holder.initials.text = track.title.firstOrNull()?.toString()?.uppercase() ?: "♪"

        // reset heart
        holder.heartBtn.setTextColor(muted)

        // Clearing both bitmaps and showing the initials keeps a recycled holder from showing the
        // previous track's art until the new load completes.
        holder.thumbView.setImageBitmap(null)
        holder.peekThumb.setImageBitmap(null)
        holder.initials.visibility = View.VISIBLE

        // restore adapter's theme-aware bg
        holder.itemView.background = ColorDrawable(ThemeManager.bgPage(context))

        // Only the main artwork load gets the initials view and a callback, here empty. The peek
        // thumbnail load gets neither.
        loadThumb(track.thumbnailUrl, holder.thumbView, holder.initials) { }
        loadThumb(track.thumbnailUrl, holder.peekThumb)
    }

    /**
     * The count always tracks the current size of queue, which binding indexes directly.
     */
    override fun getItemCount() = queue.size
}
