/*
 * Maps a membership tier name to a MembershipCardTheme: one set of colors and brushes for each
 * part of a membership card. The tier match ignores letter case. "PRO" and "VIP" get their own
 * palettes, and every other value gets a default palette. The function keeps no state and builds
 * new Brush objects on each call.
 */
@file:JvmName("MembershipCardThemeKt")

package com.example.dymestyandroid.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Callers pass the tier label they display. An empty or unknown label does not fail; it falls
 * through to the default theme.
 */
fun membershipCardTheme(displayTier: String): MembershipCardTheme {
    // The name rose is just an alias for TemplateThemeColor, so the VIP branch, which names
    // TemplateThemeColor directly, uses the same color. The default branch leans on it for the
    // title, icon, checks, feature text, progress fill and CTA.
    val rose = TemplateThemeColor
    // Only the PRO branch uses this gradient, for both its CTA and its badge, but it is built on
    // every call whichever branch is chosen.
    val templateGradient = Brush.horizontalGradient(
        listOf(Color(0xFFF5E5C9), Color(0xFFE6C894))
    )
    // This text color is paired with templateGradient wherever that gradient is used as a
    // background, so the CTA and badge text in PRO share one color.
    val templateText = Color(0xFF2C1E08)
    // String.uppercase() does not depend on the locale, so "pro" and "Pro" both select the PRO
    // theme. Whitespace is not trimmed, so " VIP" falls to the default. Some fields hold a Brush
    // but should show one solid color. They get a two-stop gradient of the same color, such as
    // listOf(rose, rose), which paints evenly.
    return when (displayTier.uppercase()) {
        "PRO" -> MembershipCardTheme(
            cardBackground = Brush.linearGradient(
                listOf(Color.White, Color(0xFFFDFBF7), Color(0xFFFCF6E9))
            ),
            borderColor = Color(0xFFC59B27).copy(alpha = 0.35f),
            titleColor = rose,
            addButtonBg = Color(0xFFFFFBEB),
            addButtonBorder = Color(0xFFFDE68A),
            addButtonIcon = Color(0xFF92400E),
            progressTrack = Color(0xFFFEF3C7).copy(alpha = 0.9f),
            progressFill = Brush.horizontalGradient(
                listOf(Color(0xFFE6C894), Color(0xFFC59B27))
            ),
            checkColor = Color(0xFFD97706),
            featureTextColor = Color(0xFF0F172A),
            mutedTextColor = Color(0xFF94A3B8),
            expiresTextColor = Color(0xFF78350F).copy(alpha = 0.8f),
            quotaBoxBg = Color.White.copy(alpha = 0.9f),
            quotaBoxBorder = Color(0xFFFDE68A).copy(alpha = 0.7f),
            ctaBackground = templateGradient,
            ctaTextColor = templateText,
            badgeBackground = templateGradient,
            badgeTextColor = templateText
        )

        "VIP" -> MembershipCardTheme(
            cardBackground = Brush.linearGradient(
                listOf(Color.White, Color(0xFFF6FAFD), Color(0xFFEDF6FC))
            ),
            borderColor = Color(0xFF0284C7).copy(alpha = 0.28f),
            titleColor = TemplateThemeColor,
            addButtonBg = Color(0xFFF0F9FF),
            addButtonBorder = Color(0xFFBAE6FD).copy(alpha = 0.6f),
            addButtonIcon = Color(0xFF0369A1),
            progressTrack = Color(0xFFE0F2FE),
            progressFill = Brush.horizontalGradient(
                listOf(Color(0xFF0EA5E9), TemplateThemeColor)
            ),
            checkColor = Color(0xFF0284C7),
            featureTextColor = Color(0xFF1E293B),
            mutedTextColor = Color(0xFF94A3B8),
            expiresTextColor = Color(0xFF64748B),
            quotaBoxBg = Color.White.copy(alpha = 0.9f),
            quotaBoxBorder = Color(0xFFE0F2FE).copy(alpha = 0.8f),
            ctaBackground = Brush.horizontalGradient(
                listOf(TemplateThemeColor, TemplateThemeColor)
            ),
            ctaTextColor = Color.White,
            badgeBackground = Brush.horizontalGradient(
                listOf(Color(0xFFE0F2FE), Color(0xFFBAE6FD))
            ),
            badgeTextColor = Color(0xFF0369A1)
        )

        else -> MembershipCardTheme(
            cardBackground = Brush.verticalGradient(
                listOf(Color.White, Color(0xFFF8FAFC))
            ),
            borderColor = Color(0xFFE2E8F0),
            titleColor = rose,
            addButtonBg = Color(0xFFF1F5F9),
            addButtonBorder = Color(0xFFE2E8F0),
            addButtonIcon = rose,
            progressTrack = Color(0xFFE2E8F0),
            progressFill = Brush.horizontalGradient(
                listOf(rose, rose)
            ),
            checkColor = rose,
            featureTextColor = rose,
            mutedTextColor = Color(0xFF64748B),
            expiresTextColor = Color(0xFF64748B),
            quotaBoxBg = Color.White,
            quotaBoxBorder = Color(0xFFE2E8F0),
            ctaBackground = Brush.horizontalGradient(
                listOf(rose, rose)
            ),
            ctaTextColor = Color.White,
            badgeBackground = Brush.horizontalGradient(
                listOf(Color(0xFFF1F5F9), Color(0xFFE2E8F0))
            ),
            badgeTextColor = rose
        )
    }
}
