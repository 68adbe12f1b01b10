package com.example.dymestyandroid.ui.components.common

/**
 * 長押し録音オーバーレイの表示状態を束ねる。
 */
data class VoiceHoldVisual(
    val visible: Boolean,
    val cancelZone: Boolean,
    val waveEnv: List<Float> = emptyList(),
    val sttLoading: Boolean = false,
    val partialText: String = "",
)
