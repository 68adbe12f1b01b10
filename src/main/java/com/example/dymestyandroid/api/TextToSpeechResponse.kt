/*
 * Holds a text-to-speech result; every field is nullable and defaults to null, so callers must
 * check audioContent and the other values before using them.
 */
package com.example.dymestyandroid.api

data class TextToSpeechResponse(
    val audioContent: String? = null,           // 音频数据
    val audioEncoding: String? = null,          // 编码格式
    val sampleRateHertz: Int? = null,           // 采样率
    val voiceName: String? = null,              // 语音名称
    val audioSize: Int? = null,                 // 音频大小
    val provider: String? = null,               // TTS 提供商
    val moduleCode: String? = null              // 模块编码
)
