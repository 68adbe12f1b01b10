/*
 * Holds an optional wsPath and protocol string, each null when omitted.
 */
package com.example.dymestyandroid.api

data class RealtimeVoiceControlInfo(
    val wsPath: String? = null,
    val protocol: String? = null,
)
