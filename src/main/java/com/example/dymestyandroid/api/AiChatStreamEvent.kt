/*
 * Models each kind of event in a streamed AI chat reply as one subtype of a sealed class, so a
 * `when` over an event can cover every case without an else branch; the two location events wrap
 * payload types from the assistant location package.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.assistant.location.LocationRequiredPayload
import com.example.dymestyandroid.assistant.location.LocationSnapshotPayload

sealed class AiChatStreamEvent {
    data class ClientAction(
        val action: String,
        val module: String,
        val params: Map<String, Any?>,
        val turnId: String? = null
    ) : AiChatStreamEvent()

    /**
     * Every field is nullable, so any piece of metadata may be absent; the Boolean flags use null,
     * not false, when unset.
     */
    data class Meta(
        val userMessageId: Long?,
        val assistantMessageId: Long?,
        val contentLanguageCode: String?,
        val languageLocked: Boolean? = null,
        val languageProvisional: Boolean? = null,
        val ttsLanguageCode: String? = null,
        val ttsLocaleRequired: Boolean? = null,
        val ttsErrorCode: String? = null
    ) : AiChatStreamEvent()

    data class TextDelta(val text: String) : AiChatStreamEvent()
    
    data class Suggestions(val items: List<String>) : AiChatStreamEvent()

    data class LocationRequired(val payload: LocationRequiredPayload) : AiChatStreamEvent()
    data class LocationSnapshot(val payload: LocationSnapshotPayload) : AiChatStreamEvent()
    
    /**
     * Carries no data, so it is a single shared instance.
     */
    data object StreamDone : AiChatStreamEvent()
}
