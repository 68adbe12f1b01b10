/*
 * Maps a membership tier name to a MembershipCardTheme, which holds every brush and color the card
 * draws with, plus flags for optional elements. The tier is matched case-insensitively against PRO
 * and VIP. Any other value, including an empty string, gets the standard look. Each branch builds
 * a complete theme from scratch, so a new field on MembershipCardTheme must be set in all three.
 * Every branch currently hides the CTA, leaves the grade chip unfilled on a transparent container,
 * turns on CTA check disks, turns off the hero breathing ring and passes no custom aura. VIP and
 * standard share identical literal CTA colors and differ there only in aura tint.
 */
package com.example.dymestyandroid.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Builds the membership card colors for a tier; unknown tiers fall back to the standard look. */
internal fun membershipCardTheme(displayTier: String): MembershipCardTheme {
    // The shared navy ink is the primary text color for every tier and the value text for PRO and
    // VIP. The standard tier also uses it for the add icon, the flat progress bar, both check
    // colors and the hero tint, while VIP ends its progress gradient on it.
    val ink = MembershipNavy
    // Kotlin's uppercase() is locale-independent, so "pro", "Pro" and "PRO" all pick the PRO
    // branch, while "gold" or "" fall to else. PRO and VIP use diagonal gradients from Offset.Zero
    // to Offset.Infinite, which Compose resolves to the drawn area's bottom-right corner. Their
    // middle stop sits at 0.6 and 0.55 respectively. The standard card uses a two-color
    // top-to-bottom gradient instead.
    return when (displayTier.uppercase()) {
        "PRO" -> MembershipCardTheme(
            background = Brush.linearGradient(
                colorStops = arrayOf(
                    0f to MembershipProBgTop,
                    0.6f to MembershipProBgMid,
                    1f to MembershipProBgBottom,
                ),
                start = Offset.Zero,
                end = Offset.Infinite,
            ),
            border = MembershipProBorder,
            primaryText = ink,
            addContainer = MembershipProAddGlass,
            addContent = MembershipProAddIcon,
            gradeChipFilled = false,
            gradeChipContainer = Color.Transparent,
            progressTrack = MembershipProProgressTrack,
            progressBrush = Brush.horizontalGradient(listOf(MembershipProProgressStart, MembershipProProgressEnd)),
            checkCircleFill = MembershipProCheck,
            checkGlyph = MembershipProFeature,
            valueText = ink,
            labelText = MembershipMuted,
            slotCaption = MembershipProExpires,
            ctaVisible = false,
            ctaContainer = Color.Transparent,
            ctaCheckDisks = true,
            ctaTextBrush = Brush.linearGradient(
                listOf(MembershipProCtaGradientStart, MembershipProCtaGradientEnd),
                start = Offset.Zero,
                end = Offset.Infinite,
            ),
            ctaArrow = MembershipProCtaText,
            ctaFill = MembershipProCtaGlass,
            ctaStroke = MembershipProCtaBorder,
            ctaTint = MembershipProCtaShadow,
            ctaAuraTint = MembershipProBadgeBg,
            heroTint = MembershipProAddIcon,
            showHeroBreathingRing = false,
            customAura = null,
        )

        "VIP" -> MembershipCardTheme(
            background = Brush.linearGradient(
                colorStops = arrayOf(
                    0f to MembershipVipBgTop,
                    0.55f to MembershipVipBgMid,
                    1f to MembershipVipBgBottom,
                ),
                start = Offset.Zero,
                end = Offset.Infinite,
            ),
            border = MembershipVipBorder,
            primaryText = ink,
            addContainer = MembershipVipAddGlass,
            addContent = MembershipVipAddIcon,
            gradeChipFilled = false,
            gradeChipContainer = Color.Transparent,
            progressTrack = MembershipVipProgressTrack,
            progressBrush = Brush.horizontalGradient(
                listOf(MembershipVipProgressStart, ink),
            ),
            checkCircleFill = MembershipVipCheck,
            checkGlyph = MembershipVipFeature,
            valueText = ink,
            labelText = MembershipMuted,
            slotCaption = MembershipSlate,
            ctaVisible = false,
            ctaContainer = Color.Transparent,
            ctaCheckDisks = true,
            ctaTextBrush = Brush.horizontalGradient(listOf(Color(0xFFC9E2F8), Color(0xFFC9E2F8))),
            ctaArrow = Color(0xFF051F3A),
            ctaFill = Color(0xFFC9E2F8),
            ctaStroke = Color(0xFF9CC7E8).copy(alpha = 0.6f),
            ctaTint = Color(0xFF6FA8D6),
            ctaAuraTint = MembershipVipBadgeBg,
            heroTint = MembershipVipAddIcon,
            showHeroBreathingRing = false,
            customAura = null,
        )

        else -> MembershipCardTheme(
            background = Brush.verticalGradient(
                listOf(MembershipStdBgTop, MembershipStdBgBottom),
            ),
            border = MembershipStdBorder,
            primaryText = ink,
            addContainer = MembershipStdAddGlass,
            addContent = ink,
            gradeChipFilled = false,
            gradeChipContainer = Color.Transparent,
            progressTrack = MembershipStdProgressTrack,
            progressBrush = Brush.horizontalGradient(listOf(ink, ink)),
            checkCircleFill = ink,
            checkGlyph = ink,
            valueText = MembershipSlate,
            labelText = MembershipSlate,
            slotCaption = MembershipSlate,
            ctaVisible = false,
            ctaContainer = Color.Transparent,
            ctaCheckDisks = true,
            ctaTextBrush = Brush.horizontalGradient(listOf(Color(0xFFC9E2F8), Color(0xFFC9E2F8))),
            ctaArrow = Color(0xFF051F3A),
            ctaFill = Color(0xFFC9E2F8),
            ctaStroke = Color(0xFF9CC7E8).copy(alpha = 0.6f),
            ctaTint = Color(0xFF6FA8D6),
            ctaAuraTint = MembershipStdBadgeBg,
            heroTint = ink,
            showHeroBreathingRing = false,
            customAura = null,
        )
    }
}
