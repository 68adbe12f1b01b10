/*
 * Renders the trailing top-bar actions. In selection mode these are a select-all/cancel button and
 * a done button; otherwise the caller's idle actions are shown. Nothing is shown during a remote
 * search.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType

@Composable
fun RowScope.FolderRecordingsListPageRowContent(
    selectionMode: Boolean,
    inRemoteSearch: Boolean,
    topBarIdleActions: (@Composable () -> Unit)?,
    allSelected: Boolean,
    onToggleSelectAll: () -> Unit,
    onDoneSelection: () -> Unit
) {
    // Remote search suppresses both branches, so selection controls stay hidden while it is active
    // even when selectionMode is true.
    if (selectionMode && !inRemoteSearch) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label switches to cancel once everything is selected, but the same toggle
            // callback runs in both states; width is capped at 100dp.
            AppButton(
                text = stringResource(
                    if (allSelected) R.string.common_cancel else R.string.common_all
                ),
                type = AppButtonType.TEXT,
                onClick = onToggleSelectAll,
                modifier = Modifier
                    .height(36.dp)
                    .widthIn(max = 100.dp)
            )
            Spacer(Modifier.width(6.dp))
            AppButton(
                text = stringResource(R.string.common_done),
                type = AppButtonType.PRIMARY,
                onClick = onDoneSelection,
                modifier = Modifier
                    .height(36.dp)
                    .widthIn(max = 100.dp)
            )
        }
    } else if (!inRemoteSearch) {
        // A null idle-actions lambda leaves the row empty.
        topBarIdleActions?.invoke()
    }
}
