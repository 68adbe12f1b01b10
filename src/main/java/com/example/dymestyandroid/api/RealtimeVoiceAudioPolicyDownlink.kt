/*
 * Optional downlink audio parameters; every field defaults to null, so readers must handle absent
 * values.
 */
package com.example.dymestyandroid.api

data class RealtimeVoiceAudioPolicyDownlink(
    val mode: String? = null,
    val codec: String? = null,
    val sampleRateHz: Int? = null,
    val channels: Int? = null,
    val frameDurationMs: Int? = null,
    val targetBitrateBps: Int? = null,
)
