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
    val addGlassTint: Color,
    val addButtonIcon: Color,
    val drawAddBorder: Boolean,
    val addButtonBorder: Color,

    // Usage section
    val progressTrack: Color,
    val progressFill: Brush,
    val checkColor: Color,
    val featureTextColor: Color,
    val quotaTextColor: Color,
    val mutedTextColor: Color,
    val expiresTextColor: Color,
    val drawQuotaBorder: Boolean,
    val quotaBoxBorder: Color,

    // CTA
    val ctaUseGradient: Boolean,
    val ctaBackground: Brush,
    val ctaTextColor: Color,
    val ctaGlassTint: Color,
    val ctaBorderColor: Color,
    val ctaShadowColor: Color,

    // Badge
    val badgeBackground: Color,
    val badgeTextColor: Color,

    // Shine toggle
    val shineEnabled: Boolean
)
