/*
 * Builds the profile screen's birthday date picker and the dialog that holds it. The picker
 * content puts an opaque rounded fill under a Material DatePicker that is laid out at a fixed
 * design width. BoxWithConstraints measures the width actually available, and that width goes to a
 * width-fitting modifier together with the design width. The dialog first asks GlassOverlay to
 * render its glass body over a backdrop. Only when that returns false does it draw a plain
 * fallback dialog, which gets the same dismiss callback and content.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.matchParentSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.components.common.GlassOverlay
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary

// Inner DatePicker design width.
private val ProfileBirthdayDatePickerLayoutWidth = 360.dp

/**
 * DatePicker is an experimental Material 3 API, so the opt-in is required here. The caller owns
 * the state and reads the chosen date from it; this composable only renders that state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileBirthdayDatePickerContent(
    state: DatePickerState,
) {
    // The 22.dp passed by position equals the clip's corner radius, so the surface and its clip
    // share one rounding.
    LiquidGlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp)),
        22.dp,
    ) {
        // One color serves as both the backdrop box fill and the picker's containerColor, so the
        // picker has no visible edge against the fill behind it.
        val pickerOpaqueFill = HomeLiquidGlassParams.opaqueSurfaceColorForMaterialOverlay()
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // For example, if the parent allows 320.dp while the design width is 360.dp, both
            // values go to fitMaterialDatePickerWidth below.
            val pickerContentWidth = maxWidth
            // This Box is sized by the picker, and matchParentSize lets the fill take that size
            // without affecting how the Box is measured.
            Box(modifier = Modifier.fillMaxWidth()) {
                // Full-bleed opaque fill behind the picker.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clip(RoundedCornerShape(22.dp))
                        .background(pickerOpaqueFill),
                )
                // Setting title and headline to null and showModeToggle to false leaves only the
                // calendar area. Selected days and years are drawn in white on primaryBlue.
                DatePicker(
                    state = state,
                    modifier = Modifier
                        .width(ProfileBirthdayDatePickerLayoutWidth)
                        .fitMaterialDatePickerWidth(
                            designWidth = ProfileBirthdayDatePickerLayoutWidth,
                            availableWidth = pickerContentWidth,
                        ),
                    colors = DatePickerDefaults.colors(
                        containerColor = pickerOpaqueFill,
                        weekdayContentColor = textSecondary,
                        subheadContentColor = textPrimary,
                        navigationContentColor = primaryBlue,
                        yearContentColor = textPrimary,
                        currentYearContentColor = primaryBlue,
                        selectedYearContentColor = Color.White,
                        selectedYearContainerColor = primaryBlue,
                        dayContentColor = textPrimary,
                        selectedDayContentColor = Color.White,
                        selectedDayContainerColor = primaryBlue,
                        todayContentColor = primaryBlue,
                        todayDateBorderColor = primaryBlue,
                    ),
                    title = null,
                    headline = null,
                    showModeToggle = false,
                )
            }
        }
    }
}

@Composable
private fun ProfileBirthdayDatePickerDialog(
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // GlassOverlay receives a lambda that takes a backdrop, and its Boolean result says whether
    // the glass version was shown.
    val glassReady = GlassOverlay { backdrop ->
        ProfileBirthdayDialogOverlayBody(
            backdrop = backdrop,
            onDismissRequest = onDismissRequest,
            content = content,
        )
    }
    // Plain dialog when the glass overlay is not shown.
    if (!glassReady) {
        // The fallback receives the same dismiss callback and content, so both paths behave the
        // same way for the caller.
        ProfileBirthdayDialogFallback(
            onDismissRequest = onDismissRequest,
            content = content,
        )
    }
}
