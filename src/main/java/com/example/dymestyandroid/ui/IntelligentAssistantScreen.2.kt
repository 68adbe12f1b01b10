package com.example.dymestyandroid.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.background.stopMicGuard
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

// ── 网络检测工具 ──
private const val NetworkTag = "NetworkCheck"

private fun isNetworkAvailable(context: Context): Boolean {
    return try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities also counts as unavailable.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Both capabilities are required, so a connected network that the system has not validated
        // counts as unavailable.
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (e: Exception) {
        // Any exception while querying is reported as no network.
        Timber.tag(NetworkTag).e(e, "%s", "检查网络状态失败")
        false
    }
}

/**
 * 中止流式响应，停止播放，结束尚未空闲的实时语音会话，最后停止麦克风守护。
 */
private suspend fun finishIntelligentAssistantSession(
    viewModel: AssistantChatViewModel,
    context: Context,
    skipAdvisorLinger: Boolean = false,
) {
    // 0. 中止正在进行的流式响应
    viewModel.abortStream()
    // 1. 停止播放
    val realtimeManager = RealtimeVoiceSessionManager.getInstance(context)
    realtimeManager.stopPlaying()
    // 2. 会话未处于 IDLE 时结束会话
    if (realtimeManager.state.value != AIConvState.IDLE) {
        realtimeManager.end()
    }
    // 3. 停止 Background Mic Guard，失败只记录日志
    runCatching { stopMicGuard(context) }
        .onFailure { Timber.tag("IntelligentAssistantScreen").w(it, "%s", "stopMicGuard during handoff failed") }
}

/**
 * 交接前收束会话：停止播放，结束会话并最多等待 12 秒直到状态回到 IDLE，
 * 然后停止麦克风守护，并短暂延迟。
 */
private suspend fun awaitHandoffSessionTeardown(context: Context, forceStop: Boolean = false) {
    val manager = RealtimeVoiceSessionManager.getInstance(context)
    manager.stopPlaying()
    // An already idle session is not ended, and no wait happens.
    if (manager.state.value != AIConvState.IDLE) {
        manager.end()
        // Returns null if IDLE is not reached within 12 seconds; teardown then continues anyway,
        // and the timeout is only logged.
        val idleReached = withTimeoutOrNull(12_000L) {
            manager.state.first { it == AIConvState.IDLE }
        }
        if (idleReached == null) {
            Timber.tag("IntelligentAssistantScreen")
                .w("%s", "交接收束：等待会话 IDLE 超时，AssistFallback 仍将尝试自动连接")
        }
    }
    // A failure here is only logged, so the 200 ms pause still runs.
    runCatching { stopMicGuard(context) }
        .onFailure { Timber.tag("IntelligentAssistantScreen").w(it, "%s", "stopMicGuard during handoff failed") }
    delay(200)
}
