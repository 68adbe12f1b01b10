/*
 * Voice interaction session that, when shown, opens AssistFallbackActivity with auto-start
 * conversation enabled. It hides itself only if the start call did not throw; on failure the error
 * is logged and the session stays visible.
 */
package com.example.dymestyandroid.assistant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import timber.log.Timber

/**
 * Android 系统级语音交互 Session。
 * Session 显示时启动 AssistFallbackActivity，成功后隐藏自身。
 */
class RennorioVoiceInteractionSession(context: Context) : VoiceInteractionSession(context) {

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        Timber.tag("RennorioVoice").d("VoiceInteractionSession 显示，启动 AssistFallbackActivity")
        launchAssistFallback()
    }

    override fun onHide() {
        super.onHide()
        Timber.tag("RennorioVoice").d("VoiceInteractionSession 隐藏")
    }

    private fun launchAssistFallback() {
        val intent = Intent(context, AssistFallbackActivity::class.java).apply {
            putExtra(EXTRA_AUTO_START_CONVERSATION, true)
            // NEW_TASK is required because the session's context is not an activity. CLEAR_TOP
            // with SINGLE_TOP reuses an existing AssistFallbackActivity on top instead of stacking
            // another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        runCatching {
            context.startActivity(intent)
        }.onSuccess {
            hide()
        }.onFailure {
            Timber.tag("RennorioVoice").e(it, "%s", "VoiceInteractionSession 启动 AssistFallback 失败: ${it.message}")
        }
    }
}
