/*
 * Two composables build full-width card rows on the same skeleton: an AppCard around a Row with a
 * minimum height, horizontal padding and vertically centered children. SelectableItemRow fills
 * that row with a weighted title and a trailing radio button, both wired to one click callback.
 * ContentCardListRow hands the caller's RowScope content straight to the Row and accepts a
 * nullable click handler.
 */
package com.example.dymestyandroid.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary

/**
 * Reusable full-width card row for single-select list UIs (title + trailing radio).
 *
 * Usage:
 * ```
 * SelectableItemRow(
 *     title = "Item A",
 *     selected = selectedId == itemId,
 *     onClick = { selectedId = itemId },
 *     titleStyle = TextStyle(fontSize = 16.sp)
 * )
 * ```
 *
 * @param title Primary line.
 * @param selected Whether this row is the current selection.
 * @param onClick Invoked when the card or the radio is clicked.
 * @param titleStyle Text style passed to [Text] (size, weight, color overrides).
 * @param selectedColor Radio accent when [selected] is true.
 */
@Composable
fun SelectableItemRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = TextStyle(
        color = textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
    ),
    selectedColor: Color = primaryBlue,
    horizontalPadding: Dp = AppDimens.spaceMd,
    minHeight: Dp = AppDimens.listRowCompact,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card always spans the available
    // width. The same onClick goes to the card and to the radio, so tapping either one reports the
    // selection.
    AppCard(
        modifier = modifier.fillMaxWidth(),
        onClick = onClick,
    ) {
        // defaultMinSize sets only a floor, so a wrapping title or a larger font grows the row
        // past minHeight. The padding is horizontal only and sits inside that minimum.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = minHeight)
                .padding(horizontal = horizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the title whatever width is left after the radio is measured. This
            // keeps the radio at the trailing edge, and a long title wraps instead of pushing the
            // radio out of the row.
            Text(
                text = title,
                style = titleStyle,
                modifier = Modifier.weight(1f),
            )
            // Only the selected color is overridden, and the other colors keep their
            // RadioButtonDefaults values.
            RadioButton(
                selected = selected,
                onClick = onClick,
                colors = RadioButtonDefaults.colors(selectedColor = selectedColor),
            )
        }
    }
}

/**
 * Generic full-width card row.
 * Use [content] for custom leading/trailing layout while sharing the card + row skeleton.
 *
 * Usage:
 * ```
 * ContentCardListRow(onClick = { selected = option }) {
 *     Text(option.label)
 *     Spacer(modifier = Modifier.weight(1f))
 *     Icon(...)
 * }
 * ```
 */
@Composable
fun ContentCardListRow(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    minHeight: Dp = AppDimens.listRowContent,
    content: @Composable RowScope.() -> Unit,
) {
    // A null onClick is forwarded unchanged to AppCard.
    AppCard(
        modifier = modifier.fillMaxWidth(),
        onClick = onClick,
    ) {
        // Horizontal padding is fixed at spaceMd here. Because content runs in RowScope, callers
        // can use weight, for example a Spacer with weight(1f) to push a trailing icon to the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = minHeight)
                .padding(horizontal = AppDimens.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            content = content,
        )
    }
}
