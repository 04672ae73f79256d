/*
 * Maps two stored preference strings, app_theme and accent_theme in avanlink_prefs, to concrete
 * colors, fonts, dp sizes and animation timings. Every getter reads the preference again through
 * getAppTheme or its own lookup, so nothing is cached and a changed setting takes effect on the
 * next call. Values are picked either by a when over all four theme names or by a simple
 * warm-versus-rest test. Some getters derive from others, and the Hex getters return string forms
 * that must match their Int twins.
 */
package com.meltano.link

import android.content.Context
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

/**
 * Resolves theme- and accent-dependent colors, fonts, sizes and animation values
 * from the stored preferences.
 *
 * Themes:  warm (default), dark, peach, turquoise.
 * Accent:  indigo (default), amber, emerald, terracotta, logo.
 */
object ThemeManager {

    /**
     * Reads accent_theme on every call; a null or unrecognized value falls to the else branch,
     * which is also the indigo default. The literals exceed Int.MAX_VALUE, so Kotlin types them as
     * Long, and toInt keeps the low 32 bits as the signed ARGB Int that Android color APIs use.
     */
    fun getAccentColor(context: Context): Int {
        return when (context.getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE).getString("accent_theme", "indigo")) {
            "emerald"     -> 0xFF10B981.toInt()
            "terracotta"  -> 0xFFC2542A.toInt()
            "logo"        -> 0xFFF43F5E.toInt()
            "amber"       -> 0xFFF59E0B.toInt()
            else          -> 0xFF6366F1.toInt()
        }
    }

    /**
     * String twin of getAccentColor in lowercase #rrggbb form; each branch must carry the same
     * color as its Int counterpart, or callers mixing the two will show different accents.
     */
    fun getAccentHex(context: Context): String {
        return when (context.getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE).getString("accent_theme", "indigo")) {
            "emerald"     -> "#10b981"
            "terracotta"  -> "#c2542a"
            "logo"        -> "#f43f5e"
            "amber"       -> "#f59e0b"
            else          -> "#6366f1"
        }
    }

    /**
     * getString is typed nullable, so the elvis keeps the result non-null; any name outside the
     * four themes still reaches the else branches below.
     */
    fun getAppTheme(context: Context): String =
        context.getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE)
            .getString("app_theme", "warm") ?: "warm"

    /**
     * The else color only appears for a stored theme name that none of the four branches handle.
     */
    fun bgPage(context: Context): Int = when (getAppTheme(context)) {
        "turquoise" -> 0xFFE0F7F7.toInt()
        "dark"      -> 0xFF0F0F14.toInt()
        "warm"      -> 0xFFF4F0E8.toInt()
        "peach"     -> 0xFFE8F2F8.toInt()
        else        -> 0xFFFFFFFF.toInt()
    }

    fun bgCard(context: Context): Int = when (getAppTheme(context)) {
        "turquoise", "warm", "peach" -> 0xFFFFFFFF.toInt()
        "dark"      -> 0xFF1E1E26.toInt()
        else        -> 0xFFF3F4F6.toInt()
    }

    fun bgCardHex(context: Context): String = when (getAppTheme(context)) {
        "turquoise", "warm", "peach" -> "#FFFFFF"
        "dark"      -> "#1e1e26"
        else        -> "#F3F4F6"
    }

    fun colorText(context: Context): Int = when (getAppTheme(context)) {
        "turquoise" -> 0xFF0D4D4D.toInt()
        "dark"      -> 0xFFFFFFFF.toInt()
        "warm"      -> 0xFF1B1714.toInt()
        "peach"     -> 0xFF1A3346.toInt()
        else        -> 0xFF111827.toInt()
    }

    fun colorSub(context: Context): Int = when (getAppTheme(context)) {
        "turquoise" -> 0xFF4A9494.toInt()
        "dark"      -> 0xFF888888.toInt()
        "warm"      -> 0xFF7A7268.toInt()
        "peach"     -> 0xFF4A6D82.toInt()
        else        -> 0xFF6B7280.toInt()
    }

    fun colorSubHex(context: Context): String = when (getAppTheme(context)) {
        "turquoise" -> "#4A9494"
        "dark"      -> "#888888"
        "warm"      -> "#7A7268"
        "peach"     -> "#4A6D82"
        else        -> "#6B7280"
    }

    fun colorBorder(context: Context): Int = when (getAppTheme(context)) {
        "turquoise" -> 0xFFB2DFDF.toInt()
        "dark"      -> 0xFF33333D.toInt()
        "warm"      -> 0xFFE8E2D8.toInt()
        "peach"     -> 0xFFC0D8E8.toInt()
        else        -> 0xFFE5E7EB.toInt()
    }

    fun bgImage(context: Context): Int = when (getAppTheme(context)) {
        "turquoise" -> 0xFFE0F7F7.toInt()
        "dark"      -> 0xFF16161D.toInt()
        "warm"      -> 0xFFEDE7DB.toInt()
        "peach"     -> 0xFFD8EBF5.toInt()
        else        -> 0xFFF3F4F6.toInt()
    }

    /**
     * Half-transparent scrim with alpha byte 0x80: black over the dark theme, white over all
     * others.
     */
    fun bgOverlay(context: Context): Int {
        val isDark = getAppTheme(context) == "dark"
        return if (isDark) 0x80000000.toInt() else 0x80FFFFFF.toInt()
    }

    /**
     * Shares the page background, so the nav bar follows every theme change through bgPage.
     */
    fun bgBottomNav(context: Context): Int = bgPage(context)

    fun colorNavActive(context: Context): Int = getAccentColor(context)

    /**
     * Warm reuses its own colorSub gray; every other theme, light ones included, gets the dark
     * theme's gray.
     */
    fun colorNavInactive(context: Context): Int =
        if (getAppTheme(context) == "warm") 0xFF7A7268.toInt() else 0xFF888888.toInt()

    fun accentSoft(context: Context): Int = when (getAppTheme(context)) {
        "turquoise" -> 0xFFB2DFDF.toInt()
        "dark"      -> 0xFF1E1E26.toInt()
        "warm"      -> 0xFFF2DCCC.toInt()
        "peach"     -> 0xFFB8D8EC.toInt()
        else        -> 0xFFEEF2FF.toInt()
    }

    /**
     * Matches the type case-insensitively, so "YouTube" and "youtube" both give the same dot as
     * the terracotta accent. Only the fallback for unlisted types depends on the theme, through
     * colorSub.
     */
    fun colorTypeDot(context: Context, type: String): Int = when (type.lowercase()) {
        "reel", "instagram", "video", "youtube", "watch", "view" -> 0xFFC2542A.toInt()
        "social", "twitter", "facebook", "linkedin", "post", "reddit" -> 0xFF5B7EAD.toInt()
        "shop", "shopping", "amazon", "flipkart" -> 0xFF7C8B6F.toInt()
        "article", "web", "read" -> 0xFFB89048.toInt()
        else -> colorSub(context)
    }

    /**
     * Warm inverts the page: the pill takes warm's text color as its background, and
     * pillActiveText returns warm's page color. Other themes fill with the accent and use white
     * text.
     */
    fun pillActiveBg(context: Context): Int =
        if (getAppTheme(context) == "warm") 0xFF1B1714.toInt() else getAccentColor(context)

    fun pillActiveText(context: Context): Int =
        if (getAppTheme(context) == "warm") 0xFFF4F0E8.toInt() else 0xFFFFFFFF.toInt()

    fun pillCornerDp(context: Context): Float =
        if (getAppTheme(context) == "warm") 100f else 12f

    fun getAnimationStyle(context: Context): String =
        if (getAppTheme(context) == "warm") "editorial" else "default"

    /**
     * Only warm loads the bundled serif. createFromAsset throws if the asset is missing or
     * unreadable, and the catch then falls back to the system serif so the screen still renders.
     * No Typeface is cached here, so each call repeats the load.
     */
    fun getTitleTypeface(context: Context): android.graphics.Typeface {
        if (getAppTheme(context) != "warm") return android.graphics.Typeface.DEFAULT_BOLD
        return try {
            android.graphics.Typeface.createFromAsset(context.assets, "fonts/InstrumentSerif-Regular.ttf")
        } catch (e: Exception) {
            android.graphics.Typeface.SERIF
        }
    }

    /**
     * Follows the same pattern as getTitleTypeface, but non-warm themes get the plain default
     * face, not a monospace one.
     */
    fun getMonoTypeface(context: Context): android.graphics.Typeface {
        if (getAppTheme(context) != "warm") return android.graphics.Typeface.DEFAULT
        return try {
            android.graphics.Typeface.createFromAsset(context.assets, "fonts/GeistMono-Regular.ttf")
        } catch (e: Exception) {
            android.graphics.Typeface.MONOSPACE
        }
    }

    /**
     * Durations are in milliseconds. Warm enters faster (540 vs 650) but opens sheets more slowly
     * (380 vs 300).
     */
    fun animDurationEnter(context: Context): Long =
        if (getAppTheme(context) == "warm") 540L else 650L

    fun animDurationSheet(context: Context): Long =
        if (getAppTheme(context) == "warm") 380L else 300L

    fun animDurationFast(context: Context): Long = 180L

    /**
     * Returns 0 outside warm, which turns staggering off.
     */
    fun animDurationStagger(context: Context): Long =
        if (getAppTheme(context) == "warm") 60L else 0L

    /**
     * Warm uses cubic Bezier curves given by two control points (x1, y1, x2, y2), while other
     * themes use the stock decelerate curve. Each call builds a new Interpolator.
     */
    fun animInterpolatorEnter(context: Context): Interpolator =
        if (getAppTheme(context) == "warm") PathInterpolator(0.2f, 0.7f, 0.2f, 1.0f)
        else DecelerateInterpolator()

    fun animInterpolatorSheet(context: Context): Interpolator =
        if (getAppTheme(context) == "warm") PathInterpolator(0.3f, 1.0f, 0.4f, 1.0f)
        else DecelerateInterpolator()

    fun animInterpolatorStandard(context: Context): Interpolator =
        if (getAppTheme(context) == "warm") PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f)
        else AccelerateDecelerateInterpolator()

    fun cardEnterTranslateDp(context: Context): Int =
        if (getAppTheme(context) == "warm") 40 else 0

    fun sage(context: Context): Int =
        if (getAppTheme(context) == "warm") 0xFF7C8B6F.toInt() else 0xFF6B7280.toInt()

    fun butter(context: Context): Int =
        if (getAppTheme(context) == "warm") 0xFFE9C77A.toInt() else 0xFFF59E0B.toInt()

    fun sageSoft(context: Context): Int =
        if (getAppTheme(context) == "warm") 0xFFDEE3D5.toInt() else 0xFFD1FAE5.toInt()

    fun butterSoft(context: Context): Int =
        if (getAppTheme(context) == "warm") 0xFFF5E7BD.toInt() else 0xFFFEF3C7.toInt()

    fun stoneSoft(context: Context): Int =
        if (getAppTheme(context) == "warm") 0xFFE3DFD7.toInt() else 0xFFE5E7EB.toInt()

    // Same color for every theme.
    fun butterText(context: Context): Int = 0xFF7A5C00.toInt()

    fun colorTextSoft(context: Context): Int =
        if (getAppTheme(context) == "warm") 0xFF3A332D.toInt() else colorText(context)

    /**
     * Warm gets a faint line in its text color, with top byte 0x14 as the alpha. This literal fits
     * in Int, so it needs no toInt; other themes reuse colorBorder.
     */
    fun colorRule(context: Context): Int =
        if (getAppTheme(context) == "warm") 0x141B1714 else colorBorder(context)

    fun colorFabAI(context: Context): Int =
        if (getAppTheme(context) == "warm") 0xFF8B5CF6.toInt() else 0xFF7C3AED.toInt()

    fun colorFabMusic(context: Context): Int =
        if (getAppTheme(context) == "warm") 0xFF5B7EAD.toInt() else 0xFF3B82F6.toInt()

    /**
     * Radii and padding are dp values; converting them to pixels happens outside this object.
     */
    fun cardRadiusDp(context: Context): Float =
        if (getAppTheme(context) == "warm") 12f else 16f

    fun chipRadiusDp(context: Context): Float =
        if (getAppTheme(context) == "warm") 10f else 8f

    fun pagePaddingDp(context: Context): Int =
        if (getAppTheme(context) == "warm") 24 else 16
}
