/*
 * Names a session to end by a required id, with an optional reason.
 */
package com.example.dymestyandroid.api

data class RealtimeVoiceSessionEndReq(
    val sessionId: String,
    val reason: String? = null
)
