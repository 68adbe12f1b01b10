/*
 * Holds optional uplink mode and profile strings, each null unless supplied.
 */
package com.example.dymestyandroid.api

data class RealtimeVoiceAudioPolicyUplink(
    val mode: String? = null,
    val profile: String? = null,
)
