package com.example.dymestyandroid.api

/**
 * moduleCode defaults to AI_TRANSLATION; voiceName and provider default to null unless given.
 */
data class TextToSpeechReq(
    val text: String,           // 要合成的文本
    val languageCode: String,   // 语言代码
    val moduleCode: String? = "AI_TRANSLATION", // 模块编码
    val voiceName: String? = null,              // 指定语音名称（可选）
    val provider: String? = null                // 指定 TTS 提供商（可选）
)
