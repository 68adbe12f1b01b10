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
    private val pcmTail: Int get() = options.segmentSamples
    @Volatile private var sequence: Long = 0L
    /** 当前需要补发的序号区间末尾（含）；-1 表示无进行中的 gap retransmit。 */
    private val gapRetransmitThrough = AtomicLong(-1L)
    /** 服务端已确认接收的最高序号。 */
    private val confirmedSequence = AtomicLong(0L)
    private val gapFilling = AtomicBoolean(false)
    /** 上次记录 PCM 积压丢帧告警的时间戳（nowMs）；用于节流。 */
    private val lastPcmOverflowWarnAt = AtomicLong(0L)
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
        // Clamps the ack into [0, sequence]; a negative value becomes 0.
        val normalized = receivedSequence.coerceIn(0L, sequence)
        var current = confirmedSequence.get()
        // Only ever raises confirmedSequence. A late, lower ack leaves it unchanged.
        while (normalized > current && !confirmedSequence.compareAndSet(current, normalized)) {
            current = confirmedSequence.get()
        }
        // Subtracts whole segments for every acknowledged frame. For example, an ack through 3
        // with segmentSamples 8_000 removes 24_000 samples, and the result is floored at 0.
        retainedSamples.updateAndGet { samples ->
            val acknowledged = normalized.coerceIn(0L, sequence)
            (samples - acknowledged * pcmTail).coerceIn(0L, Int.MAX_VALUE.toLong())
        }
        // Lets pushPcm accept samples again, since it drops everything while this flag is set.
        bufferOverflow.set(false)
        gapRetransmitThrough.getAndUpdate { throughSequence ->
            if (throughSequence >= 0L && normalized > throughSequence) -1L else throughSequence
        }
        // Runs after the step above has reset the window, so any ack past the window clears it.
        // completed = false cancels gapRecovery rather than completing it. A cancelled deferred
        // counts as completed, which ends the poll loop, and awaitAudioRecovery then throws
        // CancellationException.
        if (gapFilling.get() && normalized >= gapRetransmitThrough.get()) {
            clearGapFilling(cancelRetransmit = false)
        }
    }

    internal companion object {
        /**
         * 区分可补发缺口与不可恢复错误。
         */
        fun isRecoverableAudioGap(errorCode: String): Boolean {
            val normalized = errorCode.lowercase()
            // Case-insensitive substring match: any code mentioning "sequence" counts as
            // recoverable.
            if (normalized.contains("sequence")) return true
            return normalized == "frame_sequence_gap"
        }
    }

    /** 从给定序号重放缓冲帧，并等待服务端确认追上补发区间。 */
    @Synchronized
    fun retransmitFromSequence(fromSequenceInclusive: Long) {
        if (disposed.get() || detached.get()) return
        // A second gap report while a recovery is pending is ignored, so retransmits never run in
        // parallel.
        if (gapFilling.get() && gapRecovery?.isCompleted == false) return
        // Never resends what the server already confirmed. For example, with confirmed 4 and a
        // request from 2, sending starts at 5.
        val startSeq = maxOf(fromSequenceInclusive, confirmedSequence.get() + 1L)
        val recovery = CompletableDeferred<Unit>()
        gapRecovery = recovery
        gapRetransmitThrough.set(-1)
        gapFilling.set(true)
        // LAZY start, with the explicit start below, assigns retransmitJob before the body can
        // run, so clearGapFilling(cancelRetransmit = true) always finds it.
        retransmitJob = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            try {
                mutex.withLock {
                    val endSeq = sequence - 1L
                    gapRetransmitThrough.set(endSeq)
                    if (startSeq > endSeq || confirmedSequence.get() >= endSeq) {
                        clearGapFilling(cancelRetransmit = false, completed = true, expected = recovery)
                        return@withLock
                    }
                    retransmitFrom(startSeq, endSeq)
                    var lastConfirmed = confirmedSequence.get()
                    var lastProgressNs = System.nanoTime()
                    while (!recovery.isCompleted) {
                        // Each poll re-sends a recovery ack. A rejected send fails the recovery
                        // through the generic catch below.
                        val gapAckSent = sendText(
                            AudioUplinkMessages.buildAck(
                                id = nextMessageId("recovery-ack"),
                                action = options.businessAction,
                                streamIndex = options.streamIndex,
                            ),
                        )
                        if (!gapAckSent) {
                            throw IllegalStateException("recovery_ack_send_rejected")
                        }
                        if (recovery.isCompleted) break
                        // Polls every 200 ms, or sooner when controlTimeoutMs is smaller. Coercing
                        // to at least 1 keeps the delay above zero.
                        val progressPollMs = minOf(
                            200L,
                            options.controlTimeoutMs.coerceAtLeast(1L),
                        )
                        delay(progressPollMs)
                        val confirmedNow = confirmedSequence.get()
                        // Progress resets the stall clock, so the timeout measures time without
                        // progress, not total recovery time.
                        if (confirmedNow > lastConfirmed) {
                            lastConfirmed = confirmedNow
                            lastProgressNs = System.nanoTime()
                            continue
                        }
                        // nanoTime is monotonic, so wall-clock changes cannot trigger or hide a
                        // stall.
                        val stalledMs = (System.nanoTime() - lastProgressNs) / 1_000_000L
                        if (stalledMs >= options.controlTimeoutMs) {
                            Timber.tag("TranslationAudio").w(
                                "audio recovery stalled stream=${options.streamIndex} received=$confirmedNow through=$endSeq queuedSamples=${queuedSampleCount()}",
                            )
                            throw IllegalStateException("audio_recovery_timeout")
                        }
                    }
                }
            } catch (timeout: TimeoutCancellationException) {
                // TimeoutCancellationException is a CancellationException, so it has to be caught
                // ahead of the next clause. Here it is reported as an error instead of rethrown.
                val error = IllegalStateException("audio_recovery_timeout", timeout)
                recovery.completeExceptionally(error)
                options.onError?.invoke(error)
            } catch (error: CancellationException) {
                // The recovery is cancelled so awaiters do not hang, and the exception is rethrown
                // so cancellation still propagates.
                if (!recovery.isCompleted) recovery.cancel(error)
                throw error
            } catch (error: Exception) {
                recovery.completeExceptionally(error)
                options.onError?.invoke(error)
            }
        }
        retransmitJob?.start()
    }

    /** 等待进行中的 gap 重传完成。 */
    suspend fun awaitAudioRecovery() {
        gapRecovery?.await()
    }

    @Synchronized
    private fun clearGapFilling(
        cancelRetransmit: Boolean,
        completed: Boolean = false,
        expected: CompletableDeferred<Unit>? = null,
    ) {
        // A stale job cannot complete or cancel a newer recovery that has replaced it.
        if (expected != null && gapRecovery !== expected) return
        gapFilling.set(false)
        gapRetransmitThrough.set(-1L)
        if (completed) {
            gapRecovery?.complete(Unit)
        } else {
            gapRecovery?.cancel()
        }
        if (cancelRetransmit) {
            retransmitJob?.cancel()
            retransmitJob = null
        }
    }

    /** 按 segmentSamples 切分保留的样本，重发 [fromSequence, throughSequence] 区间的帧；返回重发帧数。 */
    private suspend fun retransmitFrom(fromSequence: Long, throughSequence: Long): Int {
        // Copies under the lock so the sends run without holding pcmQueue.
        val retained = synchronized(pcmQueue) { pcmQueue.toShortArray() }
        val firstRetained = confirmedSequence.get() + 1L
        var resent = 0
        for (frameSequence in fromSequence..throughSequence) {
            // The retained queue is treated as starting at the frame after the last confirmed one.
            // For example, with firstRetained 5, frame 7 and 8_000 samples per segment, the offset
            // is 16_000. Frames outside the copy are skipped, and the final frame may be short.
            val offset = (frameSequence - firstRetained) * pcmTail
            if (offset < 0L || offset >= retained.size) continue
            val end = minOf(offset + pcmTail, retained.size.toLong()).toInt()
            val frame = retained.copyOfRange(offset.toInt(), end)
            val payload = AudioUplinkMessages.buildAudioFrame(
                sequence = frameSequence,
                samples = frame,
                action = options.businessAction,
                streamIndex = options.streamIndex,
            )
            // Stops at the first rejected send; later frames in the range are not sent.
            if (!sendText(payload)) break
            resent += 1
            yield()
        }
        return resent
    }

    /** tracked 模式下保留样本超过上限时上报一次溢出。 */
    private fun reportBufferOverflow() {
        // Reported once until acknowledgeThrough clears the flag.
        if (!bufferOverflow.compareAndSet(false, true)) return
        options.onBufferOverflow?.invoke()
    }

    /** 将 PCM 样本入队；队列满时按模式丢弃最旧样本或上报溢出。 */
    fun pushPcm(samples: ShortArray) {
        // finish/dispose 后或未 start 时丢弃新样本。
        if (disposed.get() || finished.get()) return
        if (!started.get()) return
        if (samples.isEmpty()) return
        if (bufferOverflow.get()) return
        // tracked 模式下超过上限时不丢弃已保留的数据，只丢弃新到样本并上报溢出。
        if (options.trackUnackedFrames) {
            var stored = false
            // pcmQueue 由同步块保护。
            synchronized(pcmQueue) {
                // Adds first and rolls back on excess while holding the lock, so the check and the
                // insert stay atomic against other pushers.
                val next = retainedSamples.addAndGet(samples.size.toLong())
                if (next > bufferLimitSamples) {
                    retainedSamples.addAndGet(-samples.size.toLong())
                } else {
                    samples.forEach(pcmQueue::addLast)
                    stored = true
                }
            }
            // An oversized chunk is rejected whole, never partly stored.
            if (!stored) {
                reportBufferOverflow()
                return
            }
            return
        }
        // non-tracked 模式：超过 maxQueuedSamples 时从头部丢弃最旧数据，队列不会无限增长。
        var droppedOldest = false
        synchronized(pcmQueue) {
            val maxQueuedSamples = options.maxQueuedSamples
            // A chunk that alone reaches the cap keeps only its newest part. For example, 500_000
            // samples against a cap of 480_000 keep samples 20_000 onward.
            if (samples.size >= maxQueuedSamples) {
                pcmQueue.clear()
                val startIndex = samples.size - maxQueuedSamples
                for (index in startIndex until samples.size) {
                    pcmQueue.addLast(samples[index])
                }
                droppedOldest = true
            } else {
                // For example, a queue of 479_000 plus 2_000 new samples with a cap of 480_000
                // drops the 1_000 oldest.
                var overflow = pcmQueue.size + samples.size - maxQueuedSamples
                if (overflow > 0) {
                    while (overflow > 0 && pcmQueue.isNotEmpty()) {
                        pcmQueue.removeFirst()
                        overflow -= 1
                    }
                    droppedOldest = true
                }
                samples.forEach(pcmQueue::addLast)
            }
        }
        if (droppedOldest) {
            val nowMs = options.now()
            val lastWarnMs = lastPcmOverflowWarnAt.get()
            // The compare-and-set lets only one thread log per interval.
            if (nowMs - lastWarnMs >= PCM_OVERFLOW_WARN_INTERVAL_MS &&
                lastPcmOverflowWarnAt.compareAndSet(lastWarnMs, nowMs)
            ) {
                Timber.tag("AudioUplink").w(
                    "%s",
                    "pcm queue drop-oldest queued=${queuedSampleCount()} max=${options.maxQueuedSamples}",
                )
            }
        }
    }

    /** 从 16-bit LE PCM 字节缓冲区入队。 */
    fun pushPcmBytes(pcmLe: ByteArray) {
        if (pcmLe.isEmpty()) return
        // A trailing odd byte is ignored.
        val count = pcmLe.size / 2
        val samples = ShortArray(count)
        var offset = 0
        for (i in 0 until count) {
            // The low byte is masked to stop sign extension, while the high byte keeps the sign.
            // For example, 0x34, 0x12 gives 0x1234.
            val lo = pcmLe[offset].toInt() and 0xFF
            val hi = pcmLe[offset + 1].toInt()
            samples[i] = ((hi shl 8) or lo).toShort()
            offset += 2
        }
        pushPcm(samples)
    }

    /** 返回当前排队（tracked 模式下为已保留）的 PCM 样本数。 */
    fun queuedSampleCount(): Int {
        val queued = when {
            options.trackUnackedFrames -> retainedSamples.get().toInt()
            else -> synchronized(pcmQueue) { pcmQueue.size }
        }
        return queued
    }

    private fun sendText(json: String): Boolean = options.sendText(json)

    private fun nextMessageId(prefix: String): String {
        // The id reuses the current sequence, so repeated recovery acks can share an id.
        val n = sequence
        return "$prefix-$n"
    }

    fun onTextMessage(raw: String): Boolean {
        val parsed = AudioUplinkMessages.parseAudioStatus(raw) ?: return false
        val (parsedMessageId, status) = parsed
        // Messages for another stream are left unconsumed; a missing streamIndex is accepted.
        if (status.streamIndex != null && status.streamIndex != options.streamIndex) {
            return false
        }
        val event = status.event ?: return true
        if (event == "ack") {
            status.receivedSequence?.let { acknowledgeThrough(it) }
        }
        if (event == "error") {
            val code = status.errorCode.orEmpty()
            if (isRecoverableAudioGap(code)) {
                // A missing receivedSequence requests retransmit from 0, which is then raised to
                // confirmed + 1.
                val receivedSeq = status.receivedSequence ?: -1L
                if (receivedSeq >= 0L) acknowledgeThrough(receivedSeq)
                retransmitFromSequence(receivedSeq + 1L)
                Timber.tag("AudioUplink").w(
                    "audio gap code=$code receivedSeq=$receivedSeq → retransmit",
                )
                return true
            }
            val exception = IllegalStateException("audio errorCode=$code")
            options.onError?.invoke(exception)
            pendingControl?.deferred?.completeExceptionally(exception)
            pendingControl = null
            return true
        }
        val pending = pendingControl ?: return true
        val messageIdMatches = parsedMessageId == pending.messageId
        // In untracked mode, a status without an id may settle the pending control, but never an
        // ack.
        val ackWithoutMessageId = !options.trackUnackedFrames && parsedMessageId == null && event != "ack"
        if (!messageIdMatches && !ackWithoutMessageId) {
            return true
        }
        // A matching id with a different event keeps the control pending.
        if (event != pending.expectedEvent) {
            return true
        }
        pendingControl = null
        pending.deferred.complete(status)
        return true
    }

    private class PendingControl(
        val messageId: String,
        val expectedEvent: String,
        val deferred: CompletableDeferred<AudioUplinkMessages.AudioStatus> = CompletableDeferred(),
    )
}
