/*
 * Renders the translation-list tab title, semibold only while the shared tab index is 1.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.dymestyandroid.R

@Composable
internal fun TranslationListTabLabel(selectedTab: MutableIntState) {
    // Reading intValue makes the label restyle when another tab writes the shared index.
    Text(
        text = stringResource(R.string.translation_list),
        fontWeight = if (selectedTab.intValue == 1) FontWeight.SemiBold else FontWeight.Normal
    )
}
