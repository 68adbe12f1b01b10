/*
 * Click callback for one pick item that, when selectable, passes it with the conversation keys, a
 * Context and the shared selection list and map to toggleSelect.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource

internal class ToggleResourceSelection2(
    private val selectable: Boolean,
    private val item: VoiceResourcePickItem,
    private val conversationResourceKeys: Set<String>,
    private val context: Context,
    private val selectedKeys: SnapshotStateList<String>,
    private val selectedByKey: LinkedHashMap<String, RealtimeVoiceSelectedResource>
) : () -> Unit {
    override fun invoke() {
        // An unselectable item ignores the click, leaving the selection state unchanged.
        if (!selectable) return
        toggleSelect(
            conversationResourceKeys,
            context,
            selectedKeys,
            selectedByKey,
            item
        )
    }
}
