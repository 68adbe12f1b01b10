/*
 * Renders the record-list tab title, semibold only while the shared tab index is 0.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.dymestyandroid.R

@Composable
internal fun RecordListTabLabel(selectedTab: MutableIntState) {
    // Any other index, including the translation tab's 1, gives normal weight.
    Text(
        text = stringResource(R.string.record_list),
        fontWeight = if (selectedTab.intValue == 0) FontWeight.SemiBold else FontWeight.Normal
    )
}
