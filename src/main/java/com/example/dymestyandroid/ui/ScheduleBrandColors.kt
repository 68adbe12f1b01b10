/*
 * Accent colours of the schedule screens (calendar, event sheet, reminder and date-time pickers,
 * their top bar). Both are dark enough to carry white text when used as a fill and to read on the
 * light page and sheet backgrounds when used for text.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TemplateThemeColor

/** Titles, selected states, switches, cursors and filled buttons of the schedule screens. */
internal val Brand = PrimaryBlue

/** Text and icons inside the event sheet, one step darker than [Brand]. */
internal val BrandOnSheet = TemplateThemeColor
