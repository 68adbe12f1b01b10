/*
 * Draws the record screen's action icons (template, sync and copy) as one right-aligned row. The
 * row composable passes its flags, callbacks and alpha values unchanged to a two-button
 * template/sync group and a separate copy button. While isProcessingTemplate is true, the template
 * and sync buttons are disabled, their taps are ignored, and the sync icon becomes a small
 * spinner. The copy button does not react to processing at all. The alpha parameters only fade
 * icons and never disable anything.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.state.InlineLoading
import com.example.dymestyandroid.utils.DebounceIconButton

/**
 * 操作顺序：Template → Sync.
 */
@Composable
fun RecordTemplateSyncButtons(
    templateEnabled: Boolean,
    syncEnabled: Boolean,
    isProcessingTemplate: Boolean,
    onTemplateClick: () -> Unit,
    onSyncClick: () -> Unit,
    syncIconAlpha: Float = 1f
) {
    // The click lambda checks isProcessingTemplate again on top of the enabled flag, so
    // onTemplateClick is never called while processing, however DebounceIconButton handles
    // enabled.
    DebounceIconButton(
        onClick = {
            if (!isProcessingTemplate) {
                onTemplateClick()
            }
        },
        enabled = templateEnabled && !isProcessingTemplate
    ) {
        Icon(
            painterResource(R.drawable.ic_template_16),
            contentDescription = "Save Template"
        )
    }
    DebounceIconButton(
        onClick = {
            if (!isProcessingTemplate) {
                onSyncClick()
            }
        },
        enabled = syncEnabled && !isProcessingTemplate
    ) {
        // Hide ic_reset and show InlineLoading while processing
        if (isProcessingTemplate) {
            // The 20 dp spinner with a 2 dp stroke takes the icon's slot, so the button keeps its
            // place in the row.
            InlineLoading(
                modifier = androidx.compose.ui.Modifier.size(20.dp),
                size = 20.dp,
                strokeWidth = 2.dp
            )
        } else {
            // syncIconAlpha only dims the icon. With alpha 0.4f and syncEnabled true, a tap still
            // reaches onSyncClick.
            Icon(
                painterResource(R.drawable.ic_reset),
                contentDescription = "Regenerate Summary",
                modifier = androidx.compose.ui.Modifier.alpha(syncIconAlpha)
            )
        }
    }
}

@Composable
fun RecordCopyActionButton(
    copyEnabled: Boolean,
    onCopyClick: () -> Unit,
    copyIconAlpha: Float = 1f
) {
    // Uses a plain IconButton without debounce and ignores isProcessingTemplate, so copying stays
    // available during processing whenever copyEnabled is true.
    IconButton(onClick = onCopyClick, enabled = copyEnabled) {
        Icon(
            painterResource(R.drawable.ic_copy),
            contentDescription = "Copy",
            modifier = androidx.compose.ui.Modifier.alpha(copyIconAlpha)
        )
    }
}

/**
 * 操作顺序 Template → Sync → Copy.
 */
@Composable
fun RecordTemplateSyncCopyActionRow(
    modifier: Modifier = Modifier,
    templateEnabled: Boolean,
    syncEnabled: Boolean,
    copyEnabled: Boolean,
    isProcessingTemplate: Boolean,
    onTemplateClick: () -> Unit,
    onSyncClick: () -> Unit,
    onCopyClick: () -> Unit,
    syncIconAlpha: Float = 1f,
    copyIconAlpha: Float = 1f
) {
    // fillMaxWidth with Arrangement.End pushes the buttons to the right edge. Their left-to-right
    // order, Template, Sync, Copy, follows the call order below.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RecordTemplateSyncButtons(
            templateEnabled = templateEnabled,
            syncEnabled = syncEnabled,
            isProcessingTemplate = isProcessingTemplate,
            onTemplateClick = onTemplateClick,
            onSyncClick = onSyncClick,
            syncIconAlpha = syncIconAlpha
        )
        RecordCopyActionButton(
            copyEnabled = copyEnabled,
            onCopyClick = onCopyClick,
            copyIconAlpha = copyIconAlpha
        )
    }
}
