/*
 * Holds an action name, module and parameter map, optionally tagged with an epoch and turn id.
 */
package com.example.dymestyandroid.ai.realtime

data class RealtimeVoiceClientAction(
    val action: String,
    val module: String,
    val params: Map<String, Any?>,
    val epoch: Int? = null,
    val turnId: String? = null,
)
