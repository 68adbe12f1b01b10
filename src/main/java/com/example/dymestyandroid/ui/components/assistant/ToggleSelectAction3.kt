/*
 * A no-argument click handler that sends its item to toggleSelect with the shared selected-key
 * list and key-to-resource map. conversationResourceKeys and context are handed over exactly as
 * they were captured.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource

internal class ToggleSelectAction3(
    private val selectable: Boolean,
    private val item: VoiceResourcePickItem,
    private val conversationResourceKeys: Set<String>,
    private val context: Context,
    private val selectedKeys: SnapshotStateList<String>,
    private val selectedByKey: LinkedHashMap<String, RealtimeVoiceSelectedResource>
) : () -> Unit {
    override fun invoke() {
        // Items built with selectable false ignore clicks and never reach toggleSelect.
        if (!selectable) return
        toggleSelect(conversationResourceKeys, context, selectedKeys, selectedByKey, item)
    }
}
