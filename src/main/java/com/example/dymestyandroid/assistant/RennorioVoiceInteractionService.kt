/*
 * System voice interaction service whose lifecycle overrides add only logging. Each one calls
 * super first, so the platform's own handling runs before the log line.
 */
package com.example.dymestyandroid.assistant

import android.service.voice.VoiceInteractionService
import timber.log.Timber

/**
 * Android 系统级语音交互服务。
 */
class RennorioVoiceInteractionService : VoiceInteractionService() {

    override fun onReady() {
        super.onReady()
        Timber.tag("RennorioVoice").d("VoiceInteractionService 已就绪")
    }

    override fun onShutdown() {
        super.onShutdown()
        Timber.tag("RennorioVoice").d("VoiceInteractionService 已关闭")
    }

    /**
     * Launching from the lock screen keeps the default behaviour; nothing app-specific runs here.
     */
    override fun onLaunchVoiceAssistFromKeyguard() {
        super.onLaunchVoiceAssistFromKeyguard()
        Timber.tag("RennorioVoice").d("从锁屏唤醒智能助手")
    }

    override fun onCreate() {
        super.onCreate()
        Timber.tag("RennorioVoice").d("VoiceInteractionService onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.tag("RennorioVoice").d("VoiceInteractionService onDestroy")
    }
}
