package com.example.dymestyandroid.api

// ===== TTS（音色配置）=====

data class TtsVoiceItem(
    val provider: String,
    val voiceName: String,
    val displayNames: Map<String, String> = emptyMap(),
    val previewText: String? = null,
    val speechRate: Double? = null,
    val sortOrder: Int = 0,
    val enabled: Boolean = true,
)
