/*
 * Holds realtime voice settings; all four fields are nullable and default to null.
 */
package com.example.dymestyandroid.api

data class RealtimeVoiceVadInfo(
    val mode: String? = null,
    val wsUrl: String? = null,
    val token: String? = null,
    val profile: String? = null
)
