/*
 * Session-creation data whose chatType defaults to "recording" and other fields to null.
 */
package com.example.dymestyandroid.api

data class SessionCreateBody(
    val chatType: String? = "recording",
    val id: Long? = null,
    val timezone: String? = null,
    val selectedResources: List<RealtimeVoiceSelectedResource>? = null,
)
