/*
 * Holds one atomic flag that marks a window in which Agent downlink audio is held back while a
 * connecting sound plays. Callers raise it with beginBlockingAgentPlayback. They lower it through
 * one of the clear, force or ensure calls. All but the silent clear then tell the
 * RealtimeVoiceSessionManager singleton to either flush or drop the audio it held.
 */
package com.example.dymestyandroid.assistant

import android.content.Context
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * 连接提示音期间屏蔽 Agent 下行音频的门控。
 */
object AssistantConnectingSfxGate {
    private const val TAG = "ConnSfxGate"
    private val blockingAgentPlayback = AtomicBoolean(false)

    fun beginBlockingAgentPlayback(context: Context? = null) {
        blockingAgentPlayback.set(true)
        Timber.tag(TAG).d("🔒 连接提示音开始，屏蔽 Agent 下行（no_pcm_buffer）")
        // The session manager is told of the change only when a context is given; without one, the
        // flag is set and nothing else happens.
        context?.applicationContext?.let { RealtimeVoiceSessionManager.getInstance(it).onConnectingSfxBlockingChanged() }
    }

    fun isBlockingAgentPlayback(): Boolean = blockingAgentPlayback.get()

    /** 静默解除门控（不 flush 也不丢弃缓冲）；返回是否由屏蔽态解除。 */
    fun clearBlockingSilent(reason: String): Boolean {
        // compareAndSet lets only one of several racing callers win the true-to-false change and
        // get true back; the others get false.
        if (!blockingAgentPlayback.compareAndSet(true, false)) return false
        Timber.tag(TAG).d("🔓 连接提示音门控静默解除（$reason）")
        return true
    }

    /** 解除屏蔽，放行 Agent 并 flush 缓冲。 */
    fun forceUnblockAndFlush(context: Context, reason: String = "force") =
        endBlocking(context, reason, flushPending = true)

    /** 解除屏蔽，仅丢弃缓冲。 */
    fun forceUnblockAndDrop(context: Context, reason: String = "force_drop") =
        endBlocking(context, reason, flushPending = false)

    /**
     * 若尚处屏蔽则解除。
     * @param flush 为 true 时把缓冲播出；为 false 时丢弃缓冲（未处屏蔽时也丢弃）。
     */
    fun ensureAgentPlaybackReady(
        context: Context,
        flush: Boolean = false,
        reason: String = "ensure_ready",
    ) {
        // Example: with the flag already false and flush true, nothing happens; with the flag
        // false and flush false, held audio is still dropped.
        if (blockingAgentPlayback.compareAndSet(true, false)) {
            if (flush) {
                Timber.tag(TAG).d("🔓 确保可播（$reason），no_pcm_buffer → unmute+retry ready")
                RealtimeVoiceSessionManager.getInstance(context).flushPendingAgentAudioAfterConnectingSfx()
            } else {
                Timber.tag(TAG).d("🗑️ 确保可播（$reason），drop path（no_pcm_buffer）")
                RealtimeVoiceSessionManager.getInstance(context).dropPendingAgentAudioAfterConnectingSfx()
            }
        } else if (!flush) {
            RealtimeVoiceSessionManager.getInstance(context).dropPendingAgentAudioAfterConnectingSfx()
        }
    }

    private fun endBlocking(context: Context, reason: String, flushPending: Boolean) {
        // Unlike ensureAgentPlaybackReady, this returns at once when the gate was not blocking, so
        // neither a flush nor a drop is sent.
        if (!blockingAgentPlayback.compareAndSet(true, false)) return
        if (flushPending) {
            Timber.tag(TAG).d("🔓 连接提示音结束（$reason），允许 Agent 下行（no_pcm_buffer）")
            RealtimeVoiceSessionManager.getInstance(context).flushPendingAgentAudioAfterConnectingSfx()
        } else {
            Timber.tag(TAG).d("🗑️ 连接提示音结束（$reason），drop path（no_pcm_buffer）")
            RealtimeVoiceSessionManager.getInstance(context).dropPendingAgentAudioAfterConnectingSfx()
        }
    }
}
