/*
 * Delegates to TtsVoicePackRepository.refreshIfLoggedIn. Because it is private and suspending, it
 * can only be called from coroutines in this file.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.data.tts.TtsVoicePackRepository

/**
 * 已登录时刷新 TTS 语音包
 */
private suspend fun refreshTtsVoicePacks(context: Context) {
    TtsVoicePackRepository.refreshIfLoggedIn(context)
}
