/*
 * Collects counters and timestamps for one streaming translation session and renders them as a
 * single log line. reset starts the clock and zeroes everything. The mark methods stamp the time
 * and count each event. Failure and read fields are written directly by callers, and snapshot
 * reports ages relative to now.
 */
package com.example.dymestyandroid.ui

import android.os.SystemClock

/**
 * WebSocket 翻译会话的诊断计数；时间戳为 SystemClock.elapsedRealtime 毫秒。
 */
internal class TranslationSessionDiag {
    var sessionStartMs: Long = 0L

    /**
     * A value of 0 means no event yet, and snapshot reports that age as -1.
     */
    @Volatile
    var lastAudioSendMs: Long = 0L

    @Volatile
    var lastWsRxMs: Long = 0L

    @Volatile
    var audioChunksSent: Long = 0

    @Volatile
    var wsMessagesRx: Long = 0

    @Volatile
    var emptySingleTranslateText: Long = 0

    @Volatile
    var lastHeartbeatSendMs: Long = 0L

    @Volatile
    var heartbeatSent: Long = 0

    @Volatile
    var audioSendFailures: Long = 0

    @Volatile
    var lastReadResult: Int = 0

    @Volatile
    var zeroReadStreak: Int = 0

    @Volatile
    var maxZeroReadStreak: Int = 0

    /**
     * Restarts the duration clock and zeroes every counter and timestamp.
     */
    fun reset() {
        sessionStartMs = SystemClock.elapsedRealtime()
        lastAudioSendMs = 0L
        lastWsRxMs = 0L
        audioChunksSent = 0
        wsMessagesRx = 0
        emptySingleTranslateText = 0
        heartbeatSent = 0
        lastHeartbeatSendMs = 0L
        audioSendFailures = 0
        lastReadResult = 0
        zeroReadStreak = 0
        maxZeroReadStreak = 0
    }

    fun markAudioSent() {
        lastAudioSendMs = SystemClock.elapsedRealtime()
        audioChunksSent++
    }

    fun markWsRx() {
        lastWsRxMs = SystemClock.elapsedRealtime()
        wsMessagesRx++
    }

    fun markHeartbeatSent() {
        lastHeartbeatSendMs = SystemClock.elapsedRealtime()
        heartbeatSent++
    }

    fun snapshot(isStreaming: Boolean, isConnected: Boolean, captureJobActive: Boolean, heartbeatJobActive: Boolean): String {
        val now = SystemClock.elapsedRealtime()
        // For example, if now is 5000 and the last send was at 4200, this gives 800. A zero
        // timestamp gives -1.
        val dAudio = if (lastAudioSendMs == 0L) -1L else now - lastAudioSendMs
        val dWs = if (lastWsRxMs == 0L) -1L else now - lastWsRxMs
        val dHb = if (lastHeartbeatSendMs == 0L) -1L else now - lastHeartbeatSendMs
        // The duration counts from the last reset. Before any reset, sessionStartMs is 0, so this
        // equals the time since boot.
        return "durMs=${now - sessionStartMs} " +
            "stream=$isStreaming conn=$isConnected " +
            "cap=$captureJobActive hb=$heartbeatJobActive " +
            "chunks=$audioChunksSent failSend=$audioSendFailures " +
            "wsRx=$wsMessagesRx emptyTxt=$emptySingleTranslateText " +
            "ageAudioMs=$dAudio ageWsMs=$dWs ageHbMs=$dHb hbSent=$heartbeatSent " +
            "lastRead=$lastReadResult zStreak=$zeroReadStreak maxZStreak=$maxZeroReadStreak"
    }
}
