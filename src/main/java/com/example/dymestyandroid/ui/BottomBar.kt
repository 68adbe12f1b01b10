/*
 * Draws a floating bottom tab bar with three icons, and a spacer that keeps list content clear of
 * it. BottomNavigationBar puts BottomTabIconsRow on a glass surface. Each BottomTabItem tints its
 * icon by comparing its fixed index with selectedIndex, and reports that index through
 * onTabSelected. The caller owns the selection state; this code only reads it and raises clicks.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.HomeGlassSurface
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.utils.UiUtil

/** 底栏内单条栏高度（padding 6 + 内容 44 + padding 6）。 */
val MainBottomTabBarBodyHeight = 56.dp

/**
 * The spacer height is the bar body plus the system navigation bar inset, so a 24dp inset gives 56
 * + 24 = 80dp of clearance.
 */
@Composable
fun BottomTabListClearance(modifier: Modifier = Modifier) {
    val nav = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Spacer(modifier = modifier.height(MainBottomTabBarBodyHeight + nav))
}

@Composable
fun BottomNavigationBar(
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Each side inset is a fifth of the available width, so the bar covers the middle three
        // fifths. For example, 400dp gives 80dp on each side and a 240dp bar.
        val minContentRowWidth = maxWidth / 5
        // The surface takes a no-ripple click with an empty handler, so taps between icons change
        // no tab. The 6dp vertical padding goes inside the navigation inset and makes up part of
        // the 56dp body.
        HomeGlassSurface(
            modifier = UiUtil.noRippleClick(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = minContentRowWidth)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(vertical = 6.dp)
            ) {}
        ) {
            BottomTabIconsRow(selectedIndex, onTabSelected)
        }
    }
}

@Composable
private fun BottomTabIconsRow(
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Indices 0 to 2 are fixed, so a selectedIndex outside that range leaves every icon tinted
        // TextSecondary.
        BottomTabItem(R.drawable.tab1_icon, selectedIndex == 0, { onTabSelected(0) })
        BottomTabItem(R.drawable.tab2_icon, selectedIndex == 1, { onTabSelected(1) })
        BottomTabItem(R.drawable.tab3_icon, selectedIndex == 2, { onTabSelected(2) })
    }
}

@Composable
private fun BottomTabItem(iconRes: Int, isSelected: Boolean, onClick: () -> Unit) {
    // The 44dp slot is the click target and the 44 counted in MainBottomTabBarBodyHeight. The 40dp
    // icon is centred in it.
    val slotSide = 44.dp
    Box(
        modifier = UiUtil.noRippleClick(Modifier.size(slotSide), onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .align(Alignment.Center),
            colorFilter = ColorFilter.tint(
                if (isSelected) PrimaryBlue else TextSecondary
            )
        )
    }
}
