package com.example.dymestyandroid.ui.theme

/*
 * The screens and the theme's own files import these colours under camelCase names. Each name is
 * the same colour as the constant in Color.kt whose name it shares apart from the first letter, so the
 * two spellings can never drift apart.
 * They stand in a file of their own because a getter of each spelling has the same JVM name.
 */
val accentBlueLighter = AccentBlueLighter
val accentPurple = AccentPurple
val accentPurpleLight = AccentPurpleLight
val audioColor3 = AudioColor3
val backgroundBlobA = BackgroundBlobA
val backgroundBlobADark = BackgroundBlobADark
val backgroundBlobB = BackgroundBlobB
val backgroundBlobBDark = BackgroundBlobBDark
val backgroundBlobC = BackgroundBlobC
val backgroundBlobCDark = BackgroundBlobCDark
val backgroundDialogOutside = BackgroundDialogOutside
val backgroundGradientEnd = BackgroundGradientEnd
val backgroundGradientEndDark = BackgroundGradientEndDark
val backgroundGradientStart = BackgroundGradientStart
val backgroundGradientStartDark = BackgroundGradientStartDark
val backgroundPrimary = BackgroundPrimary
val backgroundPrimaryDark = BackgroundPrimaryDark
val backgroundPurple = BackgroundPurple
val backgroundPurpleLight = BackgroundPurpleLight
val backgroundTertiary = BackgroundTertiary
val borderPrimary = BorderPrimary
val buttonGray = ButtonGray
val cardBackground = CardBackground
val color009688 = Color009688
val color00ACC1 = Color00ACC1
val color1264C1 = Color1264C1
val color3949AB = Color3949AB
val color3DBDEE = Color3DBDEE
val color426bb8 = Color426bb8
val color4483E0 = Color4483E0
val color558B2F = Color558B2F
val color5E5F61 = Color5E5F61
val color6A1B9A = Color6A1B9A
val color7B7B7B = Color7B7B7B
val colorA1A1A5 = ColorA1A1A5
val colorC9E1FE = ColorC9E1FE
val colorD84315 = ColorD84315
val colorE83E8C = ColorE83E8C
val colorF1F4F9 = ColorF1F4F9
val colorF9FAFC = ColorF9FAFC
val dividerColor = DividerColor
val dividerLight = DividerLight
val error = Error
val glassDialogScrim = GlassDialogScrim
val glassInputFill = GlassInputFill
val glassSecondaryLabel = GlassSecondaryLabel
val glassSelectedHighlight = GlassSelectedHighlight
val glassThemeColor = GlassThemeColor
val info = Info
val infoDark = InfoDark
val infoLight = InfoLight
val inputBackground = InputBackground
val inputBackgroundAlt = InputBackgroundAlt
val overlayHeavy = OverlayHeavy
val overlaySemi = OverlaySemi
val primaryBlue = PrimaryBlue
val primaryBlueDark = PrimaryBlueDark
val rippleColor = RippleColor
val searchHighlightYellowText = SearchHighlightYellowText
val selectedBackground = SelectedBackground
val success = Success
val templateThemeColor = TemplateThemeColor
val textBlack20 = TextBlack20
val textBlack30 = TextBlack30
val textBlack90 = TextBlack90
val textDark = TextDark
val textDarkGray = TextDarkGray
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textTertiary = TextTertiary
val warning = Warning
val SwitchOffColor = switchOffColor
val ProgressTextColor = progressTextColor
val UnProgressTextColor = unProgressTextColor
