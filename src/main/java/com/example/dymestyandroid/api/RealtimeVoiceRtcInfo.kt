/*
 * Nullable RTC session fields such as appId, channel, uids, token and a Long expireAt, all
 * defaulting to null.
 */
package com.example.dymestyandroid.api

data class RealtimeVoiceRtcInfo(
    val appId: String? = null,
    val channel: String? = null,
    val uidType: String? = null,
    val userUid: String? = null,
    val agentUid: String? = null,
    val token: String? = null,
    val expireAt: Long? = null,
)
