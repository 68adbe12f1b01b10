/*
 * Groups an optional transport string with optional uplink and downlink settings, all defaulting
 * to null.
 */
package com.example.dymestyandroid.api

data class RealtimeVoiceAudioPolicy(
    val transport: String? = null,
    val uplink: RealtimeVoiceAudioPolicyUplink? = null,
    val downlink: RealtimeVoiceAudioPolicyDownlink? = null,
)
