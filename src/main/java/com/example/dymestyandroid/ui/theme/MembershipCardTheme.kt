package com.example.dymestyandroid.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Theme values used to draw a membership card.
 */
data class MembershipCardTheme(
    // Card surface
    val cardBackground: Brush,
    val borderColor: Color,
    val titleColor: Color,

    // Add button
    val addButtonBg: Color,
    val addGlassTint: Color = addButtonBg,
    val addButtonIcon: Color,
    val drawAddBorder: Boolean = true,
    val addButtonBorder: Color,

    // Usage section
    val progressTrack: Color,
    val progressFill: Brush,
    val checkColor: Color,
    val featureTextColor: Color,
    val quotaTextColor: Color = featureTextColor,
    val mutedTextColor: Color,
    val expiresTextColor: Color,
    val drawQuotaBorder: Boolean = true,
    val quotaBoxBg: Color,
    val quotaBoxBorder: Color,

    // CTA
    val ctaUseGradient: Boolean = true,
    val ctaBackground: Brush,
    val ctaTextColor: Color,
    val ctaGlassTint: Color = Color.Transparent,
    val ctaBorderColor: Color = Color.Transparent,
    val ctaShadowColor: Color = Color.Transparent,

    // Badge
    val badgeBackground: Brush,
    val badgeTextColor: Color,

    // Shine toggle
    val shineEnabled: Boolean = false
)
