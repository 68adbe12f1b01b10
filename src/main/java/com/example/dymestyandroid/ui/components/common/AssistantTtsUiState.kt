package com.example.dymestyandroid.ui.components.common

/**
 * Кнопка TTS показывает только три состояния, которые важны пользователю:
 * не играет, готовится к воспроизведению и сейчас говорит.
 */
enum class AssistantTtsUiState {
    /**
     * Declaration order fixes the ordinals, so reordering changes ordinal-based comparisons.
     */
    Idle,
    Preparing,
    Playing
}
