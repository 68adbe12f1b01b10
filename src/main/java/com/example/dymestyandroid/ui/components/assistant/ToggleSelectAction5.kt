/*
 * A no-argument click handler that routes its single item into toggleSelect along with the shared
 * selection list and key-to-resource map. The captured conversation keys and context are passed
 * through unchanged.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource

internal class ToggleSelectAction5(
    private val selectable: Boolean,
    private val item: VoiceResourcePickItem,
    private val conversationResourceKeys: Set<String>,
    private val context: Context,
    private val selectedKeys: SnapshotStateList<String>,
    private val selectedByKey: LinkedHashMap<String, RealtimeVoiceSelectedResource>
) : () -> Unit {
    override fun invoke() {
        // When the item is not selectable the handler returns at once and toggleSelect is never
        // called.
        if (!selectable) return
        toggleSelect(conversationResourceKeys, context, selectedKeys, selectedByKey, item)
    }
}
