package com.meltano.link

import android.graphics.Color

/**
 * Link design tokens: colors, borders, type sizes, corner radii and popup elevation.
 */
object AvanTheme {
    // Colors.
    val paper: Int = 0xFFF4F0E8.toInt()         // warm cream
    val paperDeep: Int = 0xFFEDE7DB.toInt()
    val card: Int = 0xFFFFFFFF.toInt()
    val ink: Int = 0xFF1B1714.toInt()
    val inkSoft: Int = 0xFF3A332D.toInt()
    val muted: Int = 0xFF7A7268.toInt()
    /**
     * Text color for destructive popup rows.
     */
    val accent: Int = 0xFFC2542A.toInt()        // terracotta
    val accentSoft: Int = 0xFFF2DCCC.toInt()    // accent tint
    val sage: Int = 0xFF7C8B6F.toInt()
    val sageSoft: Int = 0xFFDEE3D5.toInt()      // sage tint
    val butter: Int = 0xFFE9C77A.toInt()
    val butterSoft: Int = 0xFFF5E7BD.toInt()    // butter tint

    // Borders: ink color at low alpha.
    val rule: Int get() = Color.argb((255 * 0.08f).toInt(), 0x1B, 0x17, 0x14)
    /**
     * Same RGB as ink. Alpha is 255 * 0.14 = 35.7, truncated to 35. For rule it is 20. Both are
     * getters, so the value is rebuilt on each read.
     */
    val ruleStrong: Int get() = Color.argb((255 * 0.14f).toInt(), 0x1B, 0x17, 0x14)

    // Typography scale (sp).
    const val textSm = 12f
    /**
     * Passed to TextView.textSize, which reads it as sp.
     */
    const val textBase = 14f
    const val textMd = 16f
    const val textLg = 18f

    // Corner radii (dp).
    const val radiusSm = 6
    /**
     * Popup card radius, converted from dp at use.
     */
    const val radiusMd = 8
    const val radiusLg = 12

    // Popup elevation (dp).
    const val elevationPopup = 8f
}
