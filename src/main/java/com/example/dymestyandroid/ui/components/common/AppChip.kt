/*
 * Draws capsule-shaped chips and a row of them. AppChip picks its colors from its type and
 * selection state, then wraps its label in a GlassCapsule. It attaches a no-ripple click only when
 * it has a callback and is enabled. ChipGroup makes one AppChip per label, marks the one at
 * selectedIndex and reports taps by index.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil

@Composable
fun AppChip(
    text:     String,
    onClick: (() -> Unit)? = null,
    modifier: Modifier     = Modifier,
    type:     ChipType     = ChipType.PRIMARY,
    selected: Boolean      = false,
    enabled:  Boolean      = true
) {
    // Requiring a non-null onClick here is what keeps the onClick!! call below from throwing.
    val clickable = onClick != null && enabled
    // Every selected chip has a primaryBlue background and white text. Unselected chips differ
    // only in text color: PRIMARY uses primaryBlue, while the other types use textSecondary.
    val (bg, txt) = when (type) {
        ChipType.PRIMARY ->
            if (selected) primaryBlue to Color.White
            else          Color.White to primaryBlue   // glassmorphism 未选中态
        ChipType.SECONDARY,
        ChipType.OUTLINED,
        ChipType.FILLED ->
            if (selected) primaryBlue to Color.White
            else          Color.White to textSecondary // glassmorphism 未选中态
    }
    // When the chip is not clickable, a bare Modifier is added, so taps do nothing.
    val clickModifier = if (clickable) with(UiUtil) { Modifier.noRippleClick(enabled) { onClick!!() } } else Modifier
    GlassCapsule(
        modifier         = modifier.then(clickModifier),
        cornerRadius     = 32.dp,
        tint             = bg,
        // The chip takes the width of its label rather than the whole row.
        fillContent      = false,
    ) {
        Text(
            text       = text,
            modifier   = Modifier.padding(horizontal = pageContentHorizontalPadding),
            color      = txt,
            fontSize   = 14.sp,
            fontWeight = FontWeight.Normal
        )
    }
}

/** 一组 Chip 的容器 */
@Composable
fun ChipGroup(
    items:        List<String>,
    selectedIndex: Int,
    onItemSelected: (Int) -> Unit,
    modifier:      Modifier   = Modifier,
    type:          ChipType   = ChipType.PRIMARY
) {
    Row(
        modifier            = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment   = Alignment.Top
    ) {
        // If selectedIndex matches no item, for example -1, no chip is shown selected.
        items.forEachIndexed { i, label ->
            AppChip(
                text     = label,
                onClick  = { onItemSelected(i) },
                type     = type,
                selected = i == selectedIndex
            )
        }
    }
}
