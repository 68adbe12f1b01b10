package com.example.dymestyandroid.network.audio

import com.example.dymestyandroid.network.audio.session.ResumableAudioBuffer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import timber.log.Timber
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class AudioUplinkClient(
    private val options: Options,
) {
    private val mutex = Mutex()
    private val codecSwitchMutex = Mutex()
    private val finished = AtomicBoolean(false)
    private val disposed = AtomicBoolean(false)
    private val detached = AtomicBoolean(false)
    private val earlyHoldDrain = AtomicBoolean(false)
    private val pcmQueue = ArrayDeque<Short>()
    private val confirmedSequence = AtomicLong(0L)
    private val retainedSamples = AtomicLong(0L)
    private val unackedFrames = ArrayDeque<ResumableAudioBuffer.EncodedFrame>()
    private var codec = options.codec
    private var opusEncoder: OpusEncoderAdapter? = null
    private var interruptedCodecTarget: AudioUplinkCodec? = null
    private var pendingControl: PendingControl? = null
    @Volatile
    private var pendingSwitch: PendingSwitch? = null
    private var setCodecJob: Job? = null
    @Volatile
    private var sequence = 0L
    @Volatile
    private var inputThroughSample = 0L
    private var lastEndMessageId: String? = null
    private var lastEndPayload: String? = null

    private suspend fun retransmitFrom(fromSequence: Long, throughSequence: Long): Int {
        val frames = synchronized(unackedFrames) {
            // Frames at or below the confirmed sequence are never resent. For example,
            // fromSequence 5 with confirmed 7 starts at 8. If minimum exceeds throughSequence,
            // nothing is selected and nothing is sent.
            val minimum = maxOf(fromSequence, confirmedSequence.get() + 1L)
            val selected = unackedFrames
                .filter { it.sequence in minimum..throughSequence }
            // 重传必须证明连续覆盖 minimum..throughSequence，否则视为超出重放窗口。
            if (minimum <= throughSequence && (
                    selected.size.toLong() != throughSequence - minimum + 1L ||
                        selected.firstOrNull()?.sequence != minimum ||
                        selected.lastOrNull()?.sequence != throughSequence
                    )
            ) {
                // The selection counts as contiguous only if its size equals the span and both
                // endpoints match. For 8..10 that means exactly three frames, 8 through 10.
                throw IllegalStateException("audio_replay_window_exceeded")
            }
            selected
        }
        var sent = 0
        for (frame in frames) {
            // Returns the partial count once disposed or detached, without throwing.
            if (disposed.get() || detached.get()) return sent
            // A rejected send aborts the whole replay and leaves the remaining frames unsent.
            if (!sendBinary(frame.packet)) {
                options.onSendRejected?.invoke("retransmit")
                throw IllegalStateException("retransmit_send_rejected")
            }
            sent++
            // 每帧之间间隔 20ms，控制补发速率。
            delay(20L)
        }
        return sent
    }

    suspend fun finish(dropUnsent: Boolean = false) {
        val suspendedPayload = lastEndPayload
        // A saved END means encoding already finished, so the call only resends that END, even
        // when dropUnsent differs.
        if (suspendedPayload != null) {
            // 已保留 END 时只重试该 END，不再重新编码 PCM。
            retryEndIfNeeded()
            return
        }
        awaitAudioRecovery()
        // codecSwitchMutex is always taken and released before mutex. Setting finished under it
        // keeps a codec switch from starting after this check.
        codecSwitchMutex.lock()
        try {
            // codec 切换尚未完成时不能结束。
            if (pendingSwitch != null || interruptedCodecTarget != null) {
                error("audio_format_recovery_required")
            }
            finished.set(true)
            stopPump()
        } finally {
            codecSwitchMutex.unlock()
        }
        mutex.lock()
        try {
            if (detached.get()) error("audio_finish_detached")
            if (dropUnsent) {
                // 丢弃模式下不再编码剩余 PCM。
                discardUnsentPcm()
            } else {
                flushReadyFrames(forcePartial = true)
            }
            if (codec == AudioUplinkCodec.OPUS) emitOpusPadding()
            val messageId = nextMessageId("end")
            val endPayload = AudioUplinkMessages.buildEnd(
                messageId,
                endAction,
                options.streamIndex,
                inputThroughSample,
                isMulti(),
            )
            // 先保存 END 再等待确认，之后可由 retryEndIfNeeded 重试。
            lastEndMessageId = messageId
            // The END is saved before waiting, so a failed or interrupted await can be resent by
            // retryEndIfNeeded with the same message id.
            lastEndPayload = endPayload
            awaitControl(messageId, "finished") {
                check(sendText(endPayload)) { "end_send_rejected" }
            }
            stopPump()
            synchronized(pcmQueue) { pcmQueue.clear() }
            Timber.tag("AudioUplink")
                .i("finished endSample=$inputThroughSample seq=$sequence dropUnsent=$dropUnsent")
        } finally {
            mutex.unlock()
        }
    }

    private fun discardUnsentPcm() {
        // 丢弃尚未发送的 PCM 样本。
        synchronized(pcmQueue) {
            val dropped = pcmQueue.size
            // An empty queue returns before logging and leaves retainedSamples unchanged.
            if (dropped == 0) return
            pcmQueue.clear()
            if (options.trackUnackedFrames) {
                // Only in tracking mode are dropped samples subtracted from retainedSamples.
                retainedSamples.addAndGet(-dropped.toLong())
            }
            Timber.tag("AudioUplink")
                .i("discard unsent pcm samples=$dropped stream=${options.streamIndex}")
        }
    }

    suspend fun retryEndIfNeeded() {
        val payload = lastEndPayload ?: return
        // Nothing is resent after detach or dispose.
        if (detached.get() || disposed.get()) return
        val messageId = lastEndMessageId ?: return
        awaitControl(messageId, "finished") {
            check(sendText(payload)) { "end_send_rejected" }
        }
    }

    fun dispose() {
        // compareAndSet makes dispose run at most once, so the encoders are closed only once.
        if (!disposed.compareAndSet(false, true)) return
        finished.set(true)
        detached.set(true)
        clearGapFilling(true)
        stopPump()
        setCodecJob?.cancel()
        earlyHoldDrain.set(false)
        pendingControl?.deferred?.cancel()
        pendingControl = null
        pendingSwitch?.newEncoder?.close()
        pendingSwitch = null
        opusEncoder?.close()
        opusEncoder = null
        synchronized(pcmQueue) { pcmQueue.clear() }
        synchronized(unackedFrames) { unackedFrames.clear() }
    }

}
