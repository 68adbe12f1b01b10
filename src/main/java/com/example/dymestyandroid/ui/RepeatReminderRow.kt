/*
 * Lays out a full-width row with a localized repeat-reminder label on the left and an exposed
 * dropdown on the right. The class acts as a composable lambda with a ColumnScope receiver, so
 * callers can pass it wherever such content is expected. One MutableState holds the dropdown's
 * open state: it is read and written here and handed to LossScreenDropdownItems, together with the
 * current label, options and view model, to build the menu content.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.textBlack90
import com.example.dymestyandroid.ui.viewmodel.LossViewModel

/** Repeat reminder row: label and dropdown (at least 140dp wide) side by side. */
private class RepeatReminderRow(
    private val expandedState: MutableState<Boolean>,
    private val currentLabel: String,
    private val options: List<Pair<Int, String>>,
    private val viewModel: LossViewModel,
) : @Composable ColumnScope.() -> Unit {
    /**
     * Opt-in is required because ExposedDropdownMenuBox is an experimental Material3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weights split the row's free width 2:1. For example, a 600dp row minus 32dp padding
            // and a 12dp gap leaves 556dp: about 371dp for the label and 185dp for the dropdown.
            Box(modifier = Modifier.weight(2f)) {
                // The label is capped at two lines with an ellipsis, so long translations cannot
                // grow the row's height without limit.
                Text(
                    text = stringResource(R.string.alert_repeat_reminder),
                    color = textBlack90,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // Expand and collapse requests write straight into the shared state, so the menu
            // content built from the same state object sees the same value.
            ExposedDropdownMenuBox(
                expanded = expandedState.value,
                onExpandedChange = { expandedState.value = it },
                modifier =
                    Modifier
                        .weight(1f)
                        .widthIn(min = 140.dp),
                content = LossScreenDropdownItems(currentLabel, expandedState, options, viewModel),
            )
        }
    }
}
