/*
 * Gathers the fields for creating a realtime voice session, including a list of the selected
 * resources and skill ids.
 */
package com.example.dymestyandroid.api

/**
 * Only clientSessionId and locale must be passed. platform defaults to android, scene defaults to
 * assistant, and every other field defaults to null.
 */
data class RealtimeVoiceSessionCreateReq(
    val clientSessionId: String,
    val platform: String = "android",
    val locale: String,
    val languageType: String? = null,
    val outputLanguageCode: String? = null,
    val scene: String? = "assistant",
    val selectedResources: List<RealtimeVoiceSelectedResource>? = null,
    val skillIds: List<String>? = null,
    val timezone: String? = null,
    val aiChatSessionId: String? = null,
    val audioPolicyVersion: Int? = null,
    val clientLocationVersion: Int? = null,
    val locationContextId: String? = null
)
