/*
 * Holds one selected resource for the attachment tray, with its title, an optional duration and
 * whether it can be removed, which defaults to true.
 */
package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource

data class AssistantAttachmentTrayItem(
    val resource: RealtimeVoiceSelectedResource,
    val title: String,
    val durationMs: Long? = null,
    val removable: Boolean = true,
)
