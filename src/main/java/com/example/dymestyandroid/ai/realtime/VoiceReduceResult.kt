/*
 * Pairs a new VoiceUiState with the effects to run, which default to none.
 */
package com.example.dymestyandroid.ai.realtime

data class VoiceReduceResult(
    val state: VoiceUiState,
    val effects: List<VoiceUiEffect> = emptyList()
)
