/*
 * Emits two tabs bound to one shared index: 0 for the record list, 1 for the translation list.
 * Clicking a tab writes its index into the state, and each tab's selected flag and label weight
 * read it back, so any other value leaves both tabs unselected.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.dymestyandroid.R

// 录音列表（0）与翻译列表（1）两个页签
@Composable
internal fun TabItems(selectedTab: MutableIntState) {
    // The label uses the same weight rule as RecordListTabLabel, written inline.
    Tab(
        selected = selectedTab.intValue == 0,
        onClick = {
            selectedTab.intValue = 0
        },
        text = {
            Text(
                text = stringResource(R.string.record_list),
                fontWeight = if (selectedTab.intValue == 0) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    )
    Tab(
        selected = selectedTab.intValue == 1,
        onClick = {
            selectedTab.intValue = 1
        },
        text = {
            Text(
                text = stringResource(R.string.translation_list),
                fontWeight = if (selectedTab.intValue == 1) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    )
}
