package com.example.dymestyandroid.network.audio

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.WebSocket
import timber.log.Timber

class AudioUplinkClient(
    private val scope: CoroutineScope,
    private val options: Options
) {
    private val wsRef = AtomicReference<WebSocket>()
    private val started = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    private val disposed = AtomicBoolean(false)
    private val detached = AtomicBoolean(false)
    /**
     * Automatic mode always starts on PCM and ignores initialCodec, so later changes come only
     * from the network policy.
     */
    private var codec: AudioUplinkCodec =
        if (options.automatic) AudioUplinkCodec.PCM else options.initialCodec
    private var codecEpoch = 0
    private val gapFilling = AtomicBoolean(false)
    private val formatPending = AtomicBoolean(false)
    private val _codecState = MutableStateFlow(codec)
    private val policy = AudioUplinkNetworkPolicy()
    private val earlyHoldDrain = AtomicBoolean(false)

    @Volatile
    private var pendingSwitch: PendingSwitch? = null
    private var interruptedCodecTarget: AudioUplinkCodec? = null
    private var setCodecJob: Job? = null
    private var opusEncoder: OpusEncoderAdapter? = null

    private var segmentRealInput = 0L
    private var opusFedSamples = 0L
    private var shortTailSeen = false

    private val lastCongested = AtomicBoolean(false)
    private val lastFormatFailAt = AtomicLong(0L)
    private val mutex = Mutex()

    /**
     * 发送待定切换的格式消息并等待新 codec 的 configured 确认，
     * 校验返回的 epoch 后提交切换。
     */
    private suspend fun completePendingSwitch() {
        val pending = pendingSwitch ?: return
        val messageId = pending.messageId
        val status =
            awaitControl(messageId = messageId, expectedEvent = "configured", timeoutMs = 10_000L) {
                check(sendText(pending.payload)) { "format_send_rejected" }
            }
        // A configured reply without an epoch is accepted. A mismatch throws before commit, so
        // pendingSwitch and the old codec stay in place.
        status.codecEpoch?.let { e ->
            check(e == pending.newEpoch) { "audio_configured_epoch_mismatch" }
        }
        // 在互斥锁内提交切换。
        mutex.withLock { commitSwitch(pending) }
    }

    /**
     * Closes the old encoder before replacing it. Counters are reset because they track only the
     * segment of the codec being replaced.
     */
    private fun commitSwitch(pending: PendingSwitch) {
        opusEncoder?.close()
        opusEncoder = pending.newEncoder
        codec = pending.target
        _codecState.value = codec
        codecEpoch = pending.newEpoch
        segmentRealInput = 0L
        opusFedSamples = 0L
        shortTailSeen = false
        earlyHoldDrain.set(false)

        policy.onCodecChanged(codec)
        pendingSwitch = null
        interruptedCodecTarget = null
        // Cleared last, so updateNetwork cannot feed the policy until all codec fields hold the
        // new values.
        formatPending.set(false)

        val boundary = pending.boundary
        Timber.tag("TranslationAudio")
            .i("codec configured stream=${options.streamIndex} codec=$codec epoch=$codecEpoch start=$boundary")
    }

    // --- 自动网络（codec 切换）------------------------------------------

    /**
     * 网络策略的输入。参见 [AudioUplinkNetworkPolicy.Metrics]。
     */
    fun updateNetwork(
        queuedAudioMs: Double = 0.0,
        congested: Boolean = false,
        effectiveUploadKbps: Double = 0.0,
    ) {
        if (!options.automatic) return
        if (disposed.get() || finished.get() || !started.get() || detached.get()) return
        // No policy input while gap filling or a format change is pending, so queue readings from
        // the transition never trigger an action.
        if (gapFilling.get() || formatPending.get()) return
        congested.let { lastCongested.set(it) }

        // 指标来源：
        // - trackUnackedFrames 时另计未确认音频毫秒。
        // - 合并队列取本地采样队列与 WebSocket `queueSize` 的较大值（未跟踪未确认帧时还包括上报值）。
        val unacked = if (options.trackUnackedFrames) unackedAudioMs() else 0.0
        val merged = computeMergedQueuedMs(queuedAudioMs)
        val action = policy.update(
            AudioUplinkNetworkPolicy.Metrics(
                queuedAudioMs = merged,
                congested = congested,
                unackedAudioMs = unacked,
            )
        )
        when (action) {
            AudioUplinkNetworkPolicy.PolicyAction.None -> Unit
            AudioUplinkNetworkPolicy.PolicyAction.EnterEarlyHold -> {
                earlyHoldDrain.set(true)
                policy.onEarlyHoldChanged(true)
            }
            AudioUplinkNetworkPolicy.PolicyAction.CancelEarlyHold -> {
                earlyHoldDrain.set(false)
                policy.onEarlyHoldChanged(false)
            }
            AudioUplinkNetworkPolicy.PolicyAction.SwitchToOpus -> {
                maybeStartSetCodec(AudioUplinkCodec.OPUS, merged, unacked)
            }
            AudioUplinkNetworkPolicy.PolicyAction.SwitchToPcm -> {
                maybeStartSetCodec(AudioUplinkCodec.PCM, merged, unacked)
            }
        }
    }

    private fun maybeStartSetCodec(
        target: AudioUplinkCodec,
        mergedQueuedMs: Double,
        unackedMs: Double,
    ) {
        // No-op when already on the target codec, so repeated policy actions do not start new
        // switches.
        if (target == codec) return
        if (setCodecJob?.isActive == true) {
            // 已有进行中的切换，不再启动第二个。
            return
        }
        // 上一次切换失败后的冷却期内不再尝试（偏好 Opus 时 1.5s，否则 8s）。
        val now = options.now()
        val cooldown = if (policy.preferOpus()) 1_500L else 8_000L
        val lastFailAt = lastFormatFailAt.get()
        // Zero means no failure has been recorded. For example, with preferOpus, a failure at
        // 10_000 and now at 11_000 gives 1_000 < 1_500, so this call is skipped.
        if (lastFailAt > 0L && now - lastFailAt < cooldown) return

        Timber.tag("TranslationAudio")
            .i(
                "%s",
                "codec switch start stream=${options.streamIndex} current=$codec target=$target " +
                    "queuedAudioMs=$mergedQueuedMs unackedMs=$unackedMs " +
                    "localMs=${localQueuedMs()} wsQueue=${runCatching { wsRef.get().queueSize() }.getOrElse { -1L }} " +
                    "congested=${lastCongested.get()} preferOpus=${policy.preferOpus()} earlyHold=${earlyHoldDrain.get()}"
            )
        setCodecJob = scope.launch(Dispatchers.IO) {
            // Failures are not rethrown. Only the timestamp is kept, and it drives the cooldown
            // above.
            runCatching { setCodec(target) }.onFailure { err ->
                lastFormatFailAt.set(options.now())
                Timber.tag("TranslationAudio")
                    .w(err, "%s", "setCodec($target) stream=${options.streamIndex} failed")
            }
        }
    }

    /**
     * 16 kHz mono, so 1_600 queued samples are 100 ms.
     */
    private fun localQueuedMs(): Double =
        queuedSampleCount() * 1000.0 / 16000

    private fun wsQueuedMs(): Double {
        // A missing socket or a failing read counts as 0 bytes, and negative sizes are clamped.
        val bytes = runCatching { wsRef.get().queueSize() }.getOrDefault(0L).coerceAtLeast(0L)
        // pcm_s16le@16kHz: 32 字节/ms。
        return bytes / 32.0
    }

    private fun unsentQueuedMs(): Double = maxOf(localQueuedMs(), wsQueuedMs())

    private fun computeMergedQueuedMs(appQueuedMs: Double): Double {
        // The caller's value is ignored here because unacked audio is passed to the policy
        // separately.
        if (options.trackUnackedFrames) return unsentQueuedMs()
        return maxOf(appQueuedMs.coerceAtLeast(0.0), localQueuedMs(), wsQueuedMs())
    }

    /** 等待 WebSocket 队列降到 400ms 以下；8s 超时时抛出并记录最终 wsBytes。 */
    private suspend fun awaitFormatGate(forceImmediate: Boolean) {
        // Runs even when forceImmediate is set. Only the queue wait is skipped.
        awaitAudioRecovery()
        if (forceImmediate) {
            Timber.tag("TranslationAudio").i(
                "format gate skip forceImmediate=true stream=${options.streamIndex}"
            )
            return
        }
        // 超时时抛出而非强切。
        val deadline = options.now() + 8_000L
        while (true) {
            val now = options.now()
            // The deadline is checked before abort, so a timed-out gate reports a timeout.
            if (now >= deadline) {
                val wsBytes = wsRef.get().queueSize()
                error("format_gate_timeout wsBytes=$wsBytes")
            }
            if (disposed.get() || finished.get() || detached.get()) error("format_gate_aborted")
            val queuedMs = wsRef.get().queueSize().coerceAtLeast(0L) / 32.0
            // 400 ms is 12_800 bytes at 32 bytes/ms. Polling every 50 ms gives about 160 checks
            // before the 8 s deadline.
            if (queuedMs <= 400.0) {
                Timber.tag("TranslationAudio")
                    .i("%s", "format gate ready queuedAudioMs=$queuedMs stream=${options.streamIndex}")
                return
            }
            delay(50)
        }
    }

}
