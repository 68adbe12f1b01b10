/*
 * Defines the app's fixed Compose palette as top-level Color constants. Each one is built from a
 * 0xAARRGGBB literal whose first byte is alpha, so 0xFF is opaque and smaller leading bytes give
 * translucent scrims, blobs and glass fills. The constants are grouped by role: hex-named
 * swatches, glass and dialog tones, light and dark backgrounds, audio and chat tones, status
 * colors and per-tier membership colors. Every value is an independent immutable val, so editing
 * one never changes another, even where two hold the same number.
 */
package com.example.dymestyandroid.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Compose reads the literal as ARGB, so a six-digit literal without the FF prefix would have zero
 * alpha and draw invisibly.
 */
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val ColorBABABA = Color(0xFFBABABA)
val Color3DBDEE = Color(0xFF3DBDEE)
val ColorC9E1FE = Color(0xFFC9E1FE)
val ColorF9FAFC = Color(0xFFF9FAFC)
val ColorF1F4F9 = Color(0xFFF1F4F9)
val Color5E5F61 = Color(0xFF5E5F61)
val Color4483E0 = Color(0xFF4483E0)
val Color4A5362 = Color(0xFF4A5362)

val ColorF9F9FF = Color(0xFFF9F9FF)
val ColorF5E8FF = Color(0xFFF5E8FF)
val ColorE8EEFF = Color(0xFFE8EEFF)

val Color7B7B7B = Color(0xFF7B7B7B)
val ColorF7F7F7 = Color(0xFFF7F7F7)
val Color426bb8 = Color(0xFF426BB8)

val ColorE7E6EF = Color(0xFFE7E6EF)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

val PrimaryBlue = Color(0xFF0E2A47)
val PrimaryBlueLight = Color(0xFF1A3A5A)
val PrimaryBlueDark = Color(0xFF0A1F35)

/**
 * TemplateThemeColor, GlassThemeColor, BackgroundPrimaryDark, BackgroundGradientStartDark and
 * MembershipNavy all hold 0xFF051F3A separately, so a shared retheme must edit each of them.
 */
val TemplateThemeColor = Color(0xFF051F3A)

val GlassThemeColor = Color(0xFF051F3A)
val GlassPrimaryButtonTint = Color(0xFF0E2A47)
/**
 * The alpha byte 0xBF is 191 of 255, about 75 percent opacity; the scrim's 0x40 below is about 25
 * percent and the input fill's 0x0F about 6 percent.
 */
val GlassSelectedHighlight = Color(0xBFE1EBF9)
val GlassDialogScrim = Color(0x40000000)
val GlassInputFill = Color(0x0F000000)
val GlassSecondaryLabel = Color(0xFF262626)
val GlassDeleteRed = Color(0xFFFF3B30)

val RecordDetailDownloadGradientStart = Color(0xFF5249F0)
val RecordDetailDownloadGradientMid = Color(0xFF4243DB)
val RecordDetailDownloadGradientEnd = Color(0xFF2A67F5)

val BackgroundPrimary = Color(0xFFF5F8FC)
val BackgroundPrimaryDark = Color(0xFF051F3A)
val BackgroundGradientStart = Color(0xFFF5F8FC)
val BackgroundGradientEnd = Color(0xFFE6EEF7)
val BackgroundGradientStartDark = Color(0xFF051F3A)
val BackgroundGradientEndDark = Color(0xFF0B0F14)
/**
 * Blob alphas keep them translucent so they tint what lies beneath: 0x59 is 89 of 255, about 35
 * percent, while the dark variants run higher, with 0x8C at about 55 percent.
 */
val BackgroundBlobA = Color(0x597FA7D1)
val BackgroundBlobB = Color(0x66B9C8E8)
val BackgroundBlobC = Color(0x73CFE6F2)
val BackgroundBlobADark = Color(0x8C1E4D7A)
val BackgroundBlobBDark = Color(0x732A3F66)
val BackgroundBlobCDark = Color(0x80123B5C)
val BackgroundSecondary = Color.White
val BackgroundTertiary = Color(0xFFF0F0F0)
val BackgroundDialogOutside = Color(0x66000000)

val EditDialogConfirmHorizontalColors1 = Color(0xFFBEB0FF)
val EditDialogConfirmHorizontalColors2 = Color(0xFF7C5CFF)
val EditDialogConfirmHorizontalColors3 = Color(0xFF8769FF)

/**
 * Holds the three confirm colors in index order 1, 2, 3; anything that indexes or iterates this
 * list depends on that order and on its size of three.
 */
val colorList = listOf(
    EditDialogConfirmHorizontalColors1,
    EditDialogConfirmHorizontalColors2,
    EditDialogConfirmHorizontalColors3
)

val switchOffColor = Color(0xFF8C8C8C)

val AudioColor1 = Color(0xFFC8BCFF)
val AudioColor2 = Color(0xFF9D85FF)
val AudioColor3 = Color(0xFF8769FF)
val AudioColorPass = Color(0xFFD9D9D9)

val ColorEBEBEB = Color(0xFFEBEBEB)

val MutiSpeedColor = Color(0xFFBEB0FF)

val checkBoxTextColor = Color(0xFF595959)

val TextPrimary = Color(0xFF141822)
val TextSecondary = Color(0xFF9AA6B2)
val TextTertiary = Color(0xFFB8B8B8)
val TextDisabled = Color(0xFFD0D0D0)

val progressTextColor = Color(0xFF1264C1)
val unProgressTextColor = Color.Black

val BorderPrimary = Color(0xFFE0E0E0)
val BorderSecondary = Color(0xFFF0F0F0)

val DividerColor = Color(0xFFE5E5E5)

val ColorECEBFF = Color(0xFFECEBFF)

val Success = Color(0xFF4CAF50)
val Error = Color(0xFFE53935)
val Warning = Color(0xFFFF9800)
val Info = Color(0xFF2196F3)

val RippleColor = Color(0x1A000000)
val OverlayColor = Color(0x80000000)

val CardBackground = Color.White
val CardElevation = Color(0x0A000000)

val DividerLight = Color(0x11000000)

/**
 * copy keeps black's RGB and replaces only alpha; 0.25f matches the 0x40 alpha byte of
 * GlassDialogScrim closely (64/255 ≈ 0.251).
 */
val OverlayLight = Color.Black.copy(alpha = 0.25f)

val SuccessLight = Color(0xFF22C55E)
val InfoLight = Color(0xFF93C5FD)
val InfoDark = Color(0xFF2563EB)

val TextDark = Color(0xFF081C33)
val TextDarkGray = Color(0xFF111827)

val BackgroundPurple = Color(0xFFECEBFF)
val BackgroundPurpleLight = Color(0xFFECEDFE)

val AssistantPageBgTop = Color(0xFFFFFFFF)
val AssistantPageBgMid = Color(0xFFF9F9FF)
val AssistantPageBgBottom = Color(0xFFE5E7FD)

val AssistantBubbleBg = Color(0xFFF3F2FF)
val UserBubbleBg = Color(0xFFF2F3F5)
val InputBackground = Color(0xFFF2F3F5)
val InputBackgroundAlt = Color(0xFFEEECEC)
val SelectedBackground = Color(0xFFE7F0FF)

/**
 * The same copy approach applies here; 0.2f, 0.3f and 0.9f correspond to roughly 51, 77 and 230 on
 * the 0–255 alpha scale.
 */
val TextBlack20 = Color.Black.copy(alpha = 0.2f)
val TextBlack30 = Color.Black.copy(alpha = 0.3f)
val TextBlack90 = Color.Black.copy(alpha = 0.9f)
val TextGray = Color(0xFF9E9E9E)
val TextGrayLight = Color(0xFFB0B0B0)

val BackgroundGray = Color(0xFFF2F2F2)
val ButtonGray = Color(0xFF757575)

/**
 * The overlay ladder steps by alpha byte: 0x33 is 20 percent, 0x66 is 40 percent and 0x99 is 60
 * percent black; BackgroundDialogOutside repeats the 0x66 value.
 */
val OverlayMedium = Color(0x33000000)
val OverlaySemi = Color(0x66000000)
val OverlayHeavy = Color(0x99000000)

val Color1264C1 = Color(0xFF1264C1)

val DividerMedium = Color(0x1F000000)

val AccentPurple = Color(0xFF635BFF)
val AccentPurpleLight = Color(0xFF7E57C2)

val AccentBlue = Color(0xFF6773A5)
val AccentBlueLight = Color(0xFF6A6FEA)
val AccentBlueLighter = Color(0xFF8F95BB)

val AccentBackground = Color(0xFFE7EAFF)

val ColorE83E8C = Color(0xFFE83E8C)
val Color009688 = Color(0xFF009688)
val Color3949AB = Color(0xFF3949AB)
val Color6A1B9A = Color(0xFF6A1B9A)
val Color00ACC1 = Color(0xFF00ACC1)
val Color558B2F = Color(0xFF558B2F)
val Color1d9e75 = Color(0xFF1d9e75)
val ColorA1A1A5 = Color(0xFFA1A1A5)
val ColorD84315 = Color(0xFFD84315)

val SearchHighlightYellow = Color(0xFFFDEB71)
val SearchHighlightYellowText = Color(0xFFC8960C)

// 会员等级主题色
val MembershipNavy = Color(0xFF051F3A)
val MembershipSlate = Color(0xFF64748B)
val MembershipMuted = Color(0xFF94A3B8)
val MembershipShineWhite = Color(0x59FFFFFF)
val MembershipCheckMark = Color(0xFFFFFFFF)

/**
 * Each tier (Std, Vip, Pro) names its background, border, progress, badge and glass colors with
 * the same suffixes. The Std border's 0xF2 alpha is about 95 percent.
 */
val MembershipStdBgTop = Color(0xFFFFFFFF)
val MembershipStdBgBottom = Color(0xFFF8FAFC)
val MembershipStdBorder = Color(0xF2E2E8F0)
val MembershipStdProgressTrack = Color(0xFFE2E8F0)
val MembershipStdBadgeBg = Color(0xFFF1F5F9)
val MembershipStdAddGlass = Color(0xFFF1F5F9)

val MembershipVipBgTop = Color(0xFFFFFFFF)
val MembershipVipBgMid = Color(0xFFF6FAFD)
val MembershipVipBgBottom = Color(0xFFEDF6FC)
/**
 * Alpha 0x47 is 71 of 255, about 28 percent, so the VIP border shows as a faint tint of its blue.
 */
val MembershipVipBorder = Color(0x470284C7)
val MembershipVipAddIcon = Color(0xFF0369A1)
val MembershipVipProgressTrack = Color(0xFFE0F2FE)
val MembershipVipProgressStart = Color(0xFF0EA5E9)
val MembershipVipCheck = Color(0xFF0284C7)
val MembershipVipFeature = Color(0xFF1E293B)
val MembershipVipBadgeBg = Color(0xFFE0F2FE)
val MembershipVipAddGlass = Color(0xFFF0F9FF)

val MembershipProBgTop = Color(0xFFFEFCFB)
val MembershipProBgMid = Color(0xFFFCFBF7)
val MembershipProBgBottom = Color(0xFFFBF8F1)
val MembershipProBorder = Color(0x59C59B27)
val MembershipProAddIcon = Color(0xFF92400E)
val MembershipProProgressTrack = Color(0xE6FEF3C7)
val MembershipProProgressStart = Color(0xFFF59E0B)
val MembershipProProgressEnd = Color(0xFFD97706)
val MembershipProCheck = Color(0xFFD97706)
val MembershipProFeature = Color(0xFF0F172A)
/**
 * Uses the same RGB as MembershipProAddIcon but with alpha 0xCC, which is 204 of 255, or 80
 * percent.
 */
val MembershipProExpires = Color(0xCC92400E)
val MembershipProBadgeBg = Color(0xFFFFF5D9)
val MembershipProCtaText = Color(0xFF2C1E08)
val MembershipProCtaBorder = Color(0x80E6CE9F)
val MembershipProCtaShadow = Color(0x73B8860B)
val MembershipProCtaGradientStart = Color(0xFFE6CE9F)
val MembershipProCtaGradientEnd = Color(0xFFE6CE9F)
val MembershipProAddGlass = Color(0xFFFFF5D9)
val MembershipProCtaGlass = Color(0xFFE6CE9F)

/**
 * Alpha 0x52 is 82 of 255, about 32 percent white, which is slightly fainter than
 * MembershipShineWhite's 0x59 at about 35 percent.
 */
val MembershipCtaShineHighlight = Color(0x52FFFFFF)

/** Accent for tinted icons and focus borders on light surfaces. */
val primary = PrimaryBlue
val PrimaryColor = PrimaryBlue
/** Primary text colour; the misspelt name is the one the callers import. */
val priamryText = TextPrimary
/** Page and sheet surface behind cards. */
val backgroundColor = BackgroundPrimary
/** Light grey disc behind small icon buttons such as a sheet's close button. */
val iconButtonBackground = InputBackground
/** Fill of list rows and cards that sit on the page background. */
val secondaryBg = BackgroundSecondary
/**
 * Text on the light glass panels that float over a dark scrim (e.g. the side sheets' "See all"
 * capsule); the primary text colour, so it reads on the glass.
 */
val textOnDarkBackground = TextPrimary
/** Text drawn on top of the glass demo surfaces, over a strong gradient. */
val DynamicTopColor = Color.White

/** Gradient stops of the studio hero band behind glass surfaces. */
object StudioColor {
    val Color1 = RecordDetailDownloadGradientStart
    val Color2 = RecordDetailDownloadGradientEnd
    val Color4 = RecordDetailDownloadGradientMid
}
