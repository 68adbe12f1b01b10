/*
 * A no-argument click handler that hands its stored item to toggleSelect, along with the shared
 * list of selected keys and the map from key to resource. The conversation keys and context go
 * along unchanged.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource

internal class ToggleSelectAction2(
    private val selectable: Boolean,
    private val item: VoiceResourcePickItem,
    private val conversationResourceKeys: Set<String>,
    private val context: Context,
    private val selectedKeys: SnapshotStateList<String>,
    private val selectedByKey: LinkedHashMap<String, RealtimeVoiceSelectedResource>
) : () -> Unit {
    override fun invoke() {
        // When selectable is false the click does nothing, so neither selection collection
        // changes.
        if (!selectable) return
        toggleSelect(conversationResourceKeys, context, selectedKeys, selectedByKey, item)
    }
}
