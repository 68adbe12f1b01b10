/*
 * Colours and sizes of the user guide screens (list, article and step cards). The colours follow
 * the app palette: navy accents and text on white cards over the light page background.
 */
package com.example.dymestyandroid.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object UserGuideColors {
    /** Titles, active dots, selected chips and enabled arrows. */
    val primary = PrimaryBlue
    /** Body text of articles and cards. */
    val text = TextPrimary
    /** Secondary body text, a step lighter than [text] but still readable on [surface]. */
    val variant = Color4A5362
    /** Hints, empty and loading messages. */
    val muted = TextSecondary
    val error = Error
    /** Card and selected-chip-text fill. */
    val surface = Color.White
    val outline = BorderPrimary
    val dotInactive = PrimaryBlue.copy(alpha = 0.2f)
    val navDisabled = TextTertiary
    /** Fill of the floating close button and its ring. */
    val accent = PrimaryBlue
    val accentBright = PrimaryBlueLight
    /** The page colour, drawn on [accent] (e.g. the close cross). */
    val screenBackground = BackgroundPrimary

    val horizontalInset = 16.dp
    val cardRadius = AppDimens.cardCorner
    val cardMaxWidth = 420.dp
    val cardHeight = 460.dp
    val articleMaxWidth = 640.dp
    /** How far the neighbouring step cards peek in at the carousel edges. */
    val carouselEdgePeek = 12.dp
    val floatingCloseDiameter = 44.dp
}
