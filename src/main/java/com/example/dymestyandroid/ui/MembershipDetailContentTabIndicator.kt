/*
 * Draws the tab-row indicator as a black secondary indicator under the tab whose index selectedTab
 * holds. RoundedCornerShape(50) uses 50 percent corners, which fully rounds its ends.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color

private class MembershipDetailContentTabIndicator(
    private val selectedTab: MutableState<Int>
) {
    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        TabRowDefaults.SecondaryIndicator(
            modifier = with(TabRowDefaults) {
                // tabPositions is indexed directly, so selectedTab.value must lie from 0 to
                // tabPositions.size - 1 or this throws.
                Modifier.tabIndicatorOffset(tabPositions[selectedTab.value])
            }
                .clip(RoundedCornerShape(50)),
            color = Color.Black
        )
    }
}
