package com.example.dymestyandroid.api

/** 整段 TTS 合成请求，默认模块 AI_TRANSLATION、音频格式 OPUS。 */
data class AutoTtsSynthesizeReq(
    val text: String,
    val languageCode: String,
    val moduleCode: String = "AI_TRANSLATION",
    val audioFormat: String = "OPUS",
    val speechRate: Double? = null,
)
