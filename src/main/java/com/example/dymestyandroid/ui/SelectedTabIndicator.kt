/*
 * Draws the underline for the selected tab in the theme colour, placed from the tab row's measured
 * positions.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import com.example.dymestyandroid.ui.theme.templateThemeColor

// 仅在选中下标有效时绘制指示条
@Composable
internal fun SelectedTabIndicator(tabPositions: List<TabPosition>, selectedTab: MutableIntState) {
    // An index outside the list, such as -1 or past the last tab, draws no indicator instead of
    // throwing on the tabPositions lookup.
    if (selectedTab.intValue in tabPositions.indices) {
        TabRowDefaults.SecondaryIndicator(
            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]),
            color = templateThemeColor
        )
    }
}
