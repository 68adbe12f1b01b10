/*
 * A no-argument click handler that forwards its item to toggleSelect together with the shared
 * selectedKeys list and selectedByKey map. conversationResourceKeys and context are passed on
 * exactly as captured.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource

internal class ToggleSelectAction4(
    private val selectable: Boolean,
    private val item: VoiceResourcePickItem,
    private val conversationResourceKeys: Set<String>,
    private val context: Context,
    private val selectedKeys: SnapshotStateList<String>,
    private val selectedByKey: LinkedHashMap<String, RealtimeVoiceSelectedResource>
) : () -> Unit {
    override fun invoke() {
        // A false selectable flag makes the click a no-op, leaving selectedKeys and selectedByKey
        // as they were.
        if (!selectable) return
        toggleSelect(conversationResourceKeys, context, selectedKeys, selectedByKey, item)
    }
}
