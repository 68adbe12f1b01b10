/*
 * Chat request in which sessionId, message and chatType are required, while the other six fields
 * are optional and default to null.
 */
package com.example.dymestyandroid.api

data class StreamChatReq(
    val sessionId: String,
    val message: String,
    val chatType: String,
    val id: Long? = null,
    val branchFromMessageId: Long? = null,
    val clientLocale: String? = null,
    val selectedResources: List<RealtimeVoiceSelectedResource>? = null,
    val clientLocationVersion: Int? = null,
    val locationContextId: String? = null,
)
