/*
 * Keeps the state of an outgoing PCM audio stream: a sample queue, a running sequence number and
 * the highest sequence the server has confirmed. acknowledgeThrough moves the confirmation forward
 * only, lowers the retained-sample count by whole segments, and ends gap retransmission once the
 * ack passes the gap. retransmitFrom copies the queue and rebuilds the frames for a sequence
 * range, treating the queue head as the frame after the last confirmed one. Shared state is
 * guarded by atomics, the pcmQueue monitor and @Synchronized.
 */
package com.example.dymestyandroid.network.audio

import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import timber.log.Timber

private const val PCM_OVERFLOW_WARN_INTERVAL_MS = 5_000L

/**
 * 上行音频 WebSocket 辅助：PCM 队列 + audio_status 状态处理。
 */
internal class AudioUplinkClient(
    private val scope: CoroutineScope,
    private val options: Options,
) {
    private val mutex = Mutex()
    private val started = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    private val disposed = AtomicBoolean(false)
    private val detached = AtomicBoolean(false)
    private val pcmQueue = ArrayDeque<Short>()
    /**
     * Each sequence number stands for one segment of this many samples, so queue offsets and ack
     * accounting both multiply by it.
     */
    private val pcmTail: Int get() = options.segmentSamples
    @Volatile private var sequence: Long = 0L
    /** 当前需要补发的序号区间末尾（含）；-1 表示无进行中的 gap retransmit。 */
    private val gapRetransmitThrough = AtomicLong(-1L)
    /** 服务端已确认接收的最高序号。 */
    private val confirmedSequence = AtomicLong(0L)
    private val gapFilling = AtomicBoolean(false)
    /** 上次记录 PCM 积压丢帧告警的时间戳（nowMs）；用于节流。 */
    private val lastPcmOverflowWarnAt = AtomicLong(0L)
    /**
     * Retained sample count for tracked mode; each acknowledged frame lowers it by one whole
     * segment.
     */
    private val retainedSamples = AtomicLong(0)
    private val bufferOverflow = AtomicBoolean(false)
    @Volatile private var bufferLimitSamples: Int = options.maxBufferedSamples
    private var retransmitJob: Job? = null
    @Volatile private var gapRecovery: CompletableDeferred<Unit>? = null
    private var pendingControl: PendingControl? = null

    data class Options(
        val businessAction: String,
        val streamIndex: Int,
        val ackInterval: Int = 3,
        val sendPing: Boolean = false,
        val staleCloseMs: Long = 0L,
        val controlTimeoutMs: Long = 120_000L,
        val finishEvent: String? = null,
        val logTag: String = "AudioUplink",
        val sendText: (String) -> Boolean,
        val isOpen: () -> Boolean,
        val isSocketAlive: () -> Boolean = isOpen,
        val now: () -> Long = { System.currentTimeMillis() },
        val onError: ((Throwable) -> Unit)? = null,
        val onBufferOverflow: (() -> Unit)? = null,
        /** Maximum locally buffered raw frames. */
        val maxBufferedFrames: Int = 1_024,
        /**
         * Maximum locally retained PCM samples in tracked mode before an overflow is reported.
         */
        val maxBufferedSamples: Int = 16_000 * 120,
        /** Segment size in PCM samples for upstream uplink + retransmit windows. */
        val segmentSamples: Int = 8_000,
        /** Sliding-window cap in PCM samples; the oldest samples are dropped beyond it. */
        val maxQueuedSamples: Int = 8_000 * 60,
        /** When true, pushPcm retains samples up to the buffer limit and reports an overflow instead of dropping old ones. */
        val trackUnackedFrames: Boolean = false,
    )

    suspend fun start() {
        if (!started.compareAndSet(false, true)) return
    }

    @Synchronized
    fun acknowledgeThrough(receivedSequence: Long) {
        // Clamp so that a negative ack, or one past the frames already numbered, cannot move
        // confirmation; with sequence 10, an ack of 15 becomes 10.
        val normalized = receivedSequence.coerceIn(0L, sequence)
        var current = confirmedSequence.get()
        // Only raises the value. A stale or lower ack leaves it unchanged, and current ends as the
        // prior value used for the delta below.
        while (normalized > current && !confirmedSequence.compareAndSet(current, normalized)) {
            current = confirmedSequence.get()
        }
        // Subtracts whole segments for every newly acknowledged frame. For example, an ack through 3
        // with segmentSamples 8_000 removes 24_000 samples, and the result is floored at 0.
        retainedSamples.updateAndGet { samples ->
            val acknowledged = (normalized - current).coerceAtLeast(0L)
            (samples - acknowledged * pcmTail).coerceIn(0L, Int.MAX_VALUE.toLong())
        }
        // Lets reportBufferOverflow fire again after the next overflow.
        bufferOverflow.set(false)
        // Drop the gap target once the ack is strictly past its end; an ack equal to the end keeps
        // it.
        gapRetransmitThrough.getAndUpdate { throughSequence ->
            if (throughSequence >= 0L && normalized > throughSequence) -1L else throughSequence
        }
        // Gap filling ends when the ack reaches the gap end or the target was just reset to -1,
        // but the running retransmit job is not cancelled.
        if (gapFilling.get() && normalized >= gapRetransmitThrough.get()) {
            clearGapFilling(cancelRetransmit = false)
        }
    }

    internal companion object {
        /**
         * 区分可补发缺口与不可恢复错误。
         */
        fun isRecoverableAudioGap(errorCode: String): Boolean {
            // Matched case-insensitively, so any code containing "sequence", such as
            // "FRAME_SEQUENCE_GAP", counts as recoverable.
            val normalized = errorCode.lowercase()
            if (normalized.contains("sequence")) return true
            return normalized == "frame_sequence_gap"
        }
    }

    /** 按 segmentSamples 切分保留的样本，重发 [fromSequence, throughSequence] 区间的帧；返回重发帧数。 */
    private suspend fun retransmitFrom(fromSequence: Long, throughSequence: Long): Int {
        // Copy under the queue lock so the sends below run without holding it.
        val retained = synchronized(pcmQueue) { pcmQueue.toShortArray() }
        // The queue head is taken to be the first unconfirmed frame.
        val firstRetained = confirmedSequence.get() + 1L
        var resent = 0
        for (frameSequence in fromSequence..throughSequence) {
            // With confirmed 4 the head is frame 5; frame 7 then starts at (7 - 5) * 8_000 =
            // 16_000.
            val offset = (frameSequence - firstRetained) * pcmTail
            // Frames before the head or past the queued samples are skipped.
            if (offset < 0L || offset >= retained.size) continue
            // The final frame may be shorter than a full segment.
            val end = minOf(offset + pcmTail, retained.size.toLong()).toInt()
            val frame = retained.copyOfRange(offset.toInt(), end)
            val payload = AudioUplinkMessages.buildAudioFrame(
                sequence = frameSequence,
                samples = frame,
                action = options.businessAction,
                streamIndex = options.streamIndex,
            )
            // Stop at the first failed send; the count covers only frames sent before it.
            if (!sendText(payload)) break
            resent += 1
            yield()
        }
        return resent
    }

    /** tracked 模式下保留样本超过上限时上报一次溢出。 */
    private fun reportBufferOverflow() {
        // Reports once; later overflows stay silent until an ack clears the flag.
        if (!bufferOverflow.compareAndSet(false, true)) return
        options.onBufferOverflow?.invoke()
    }

    /** 返回当前排队（tracked 模式下为已保留）的 PCM 样本数。 */
    fun queuedSampleCount(): Int {
        val queued = when {
            // Tracked mode reports the ack-maintained count, not the live queue length.
            options.trackUnackedFrames -> retainedSamples.get().toInt()
            else -> synchronized(pcmQueue) { pcmQueue.size }
        }
        return queued
    }

    private fun sendText(json: String): Boolean = options.sendText(json)

    private fun nextMessageId(prefix: String): String {
        // The id uses the current sequence, so two ids with one prefix match until the sequence
        // moves on.
        val n = sequence
        return "$prefix-$n"
    }

    /**
     * Pairs a control message id and the event expected in reply with a deferred that will carry
     * the resulting AudioStatus.
     */
    private class PendingControl(
        val messageId: String,
        val expectedEvent: String,
        val deferred: CompletableDeferred<AudioUplinkMessages.AudioStatus> = CompletableDeferred(),
    )
}
