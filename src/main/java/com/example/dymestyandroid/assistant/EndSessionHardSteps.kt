/*
 * Tears down a realtime voice session in one call, choosing the release path from the manager's
 * current state. The log lines only trace progress and do not affect control flow.
 */
package com.example.dymestyandroid.assistant

import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager

import timber.log.Timber

/**
 * 结束会话：非 IDLE 时调用 [RealtimeVoiceSessionManager.end]；已是 IDLE 时仍执行
 * [RealtimeVoiceSessionManager.releaseAudioEngineAndScoForIdleAssistTeardown]。
 */
suspend fun endSessionHardSteps(
    manager: RealtimeVoiceSessionManager,
    reason: String
) {
    Timber.tag("RennorioVoice").d("🧹 第一步：关闭会话")
    // State is read once here, so a state change while the call runs does not switch branches;
    // only a non-IDLE snapshot goes through end with the given reason.
    if (manager.state.value != AIConvState.IDLE) {
        manager.end(reason)
        Timber.tag("RennorioVoice").d("🧹 ✅ manager.end() 完成")
    } else {
        Timber.tag("RennorioVoice").d("🧹 状态已是 IDLE，仍执行 releaseAudioEngineAndScoForIdleAssistTeardown")
        manager.releaseAudioEngineAndScoForIdleAssistTeardown()
        Timber.tag("RennorioVoice").d("🧹 ✅ IDLE 态音频栅栏已完成")
    }
    Timber.tag("RennorioVoice").d("🧹 ✅ 会话收束完成（SCO 交由 Agora 管理）")
}
