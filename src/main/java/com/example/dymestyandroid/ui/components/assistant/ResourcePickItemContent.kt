/*
 * Draws one pickable resource row in a lazy list and lets the user toggle its selection. The
 * item's key sets its state. If the key is in conversationResourceKeys, the row is shown selected,
 * dimmed and locked. If it is in selectedKeys, the row is selected and can still be toggled. The
 * row is a recording row if a recording is present, else a translation row, else a glass card
 * chosen by type. Every tap calls toggleSelected with the shared selectedKeys and selectedByKey,
 * but only when the item is enabled.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.example.dymestyandroid.ui.RecordingRow
import com.example.dymestyandroid.ui.TranslationHistoryRow
import com.example.dymestyandroid.ui.isCloudRecording
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.utils.FileUtils

private class ResourcePickItemContent(
    private val items: List<VoiceResourcePickItem>,
    private val conversationResourceKeys: Set<String>,
    private val selectedKeys: SnapshotStateList<String>,
    private val context: Context,
    private val selectedByKey: LinkedHashMap<String, VoiceResourcePickItem>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val resourceKey = keyOf(item)
        val alreadyAdded = resourceKey in conversationResourceKeys
        // Already-added items always show as selected even though they are absent from
        // selectedKeys; for example, a key that is in the conversation but was never picked gives
        // selected = true.
        val selected = (resourceKey in selectedKeys) || alreadyAdded
        // Resources already in the conversation can't be toggled; recordings also need a saved id.
        val enabled = (!alreadyAdded) && (item.type != "recording" || item.id > 0L)
        // Only already-added rows are dimmed to 0.38 alpha; a recording with no saved id is
        // disabled but stays fully opaque.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (alreadyAdded) 0.38f else 1f),
            contentAlignment = Alignment.TopStart,
        ) {
            item.recording?.let { r ->
                val rowRecording = r.copy(
                    fileName = FileUtils.stripFilenameExtension(r.fileName),
                    title = r.title?.takeIf { it.isNotBlank() }?.let { FileUtils.stripFilenameExtension(it) },
                )
                val cloudRecording = isCloudRecording(context, r)
                RecordingRow(
                    rowRecording,
                    selected,
                    true,
                    cloudRecording,
                    null,
                    {
                        // Both callbacks toggle the selection the same way, and a disabled row
                        // ignores the tap.
                        if (enabled) {
                            toggleSelected(selectedKeys, selectedByKey, item)
                        }
                    },
                    {
                        if (enabled) {
                            toggleSelected(selectedKeys, selectedByKey, item)
                        }
                    },
                )
            } ?: item.translation?.let { t ->
                TranslationHistoryRow(
                    t,
                    selected,
                    true,
                    {
                        if (enabled) {
                            toggleSelected(selectedKeys, selectedByKey, item)
                        }
                    },
                    {
                        if (enabled) {
                            toggleSelected(selectedKeys, selectedByKey, item)
                        }
                    },
                )
            } ?: GlassCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClick {
                        if (enabled) {
                            toggleSelected(selectedKeys, selectedByKey, item)
                        }
                    },
            ) {
                // Any other type leaves the card empty but still clickable; this includes a
                // recording or translation item whose payload is null.
                when (item.type) {
                    "workflow" -> PickerWorkflowRow(item.workflow)
                    "memo" -> PickerMemoRow(item.aiNote)
                    "quick_note" -> PickerQuickNoteRow(item.note)
                }
            }
        }
    }
}
