/*
 * A no-argument click handler that passes its one item to toggleSelect, along with the shared
 * selected key list and key-to-resource map. conversationResourceKeys and context are passed
 * through unchanged.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource

internal class ToggleSelectAction(
    private val selectable: Boolean,
    private val item: VoiceResourcePickItem,
    private val conversationResourceKeys: Set<String>,
    private val context: Context,
    private val selectedKeys: SnapshotStateList<String>,
    private val selectedByKey: LinkedHashMap<String, RealtimeVoiceSelectedResource>
) : () -> Unit {
    override fun invoke() {
        // A non-selectable item ignores the click and leaves both collections untouched.
        if (!selectable) return
        toggleSelect(conversationResourceKeys, context, selectedKeys, selectedByKey, item)
    }
}
