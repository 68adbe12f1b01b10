/*
 * Turns periodic readings of queued and unacknowledged audio into suggestions to move the uplink
 * between PCM and Opus, plus an early-hold signal, but never switches anything itself. Each update
 * call merges the new readings, runs evaluate, and writes a rate-limited metrics log line. The
 * caller carries out the returned action and then reports back through onCodecChanged, which
 * restarts the dwell timer and clears hold, recovery and backlog timing. onEarlyHoldChanged and
 * onTransportInterrupted let the caller sync outside events into the same state, and all timing
 * comes from the injected clock.
 */
package com.example.dymestyandroid.network.audio

import android.os.SystemClock
import timber.log.Timber

/**
 * PCM/Opus 上行策略的拥塞分析层。
 *
 * 只负责输出切换建议，不直接切换编码。
 * 调用方负责执行 action 并在执行成功后调用 onCodecChanged。
 */
class AudioUplinkNetworkPolicy(
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
) {

    // Result of one evaluation. None means keep the current codec and hold state.
    sealed class PolicyAction {
        data object None : PolicyAction()
        data object SwitchToOpus : PolicyAction()
        data object SwitchToPcm : PolicyAction()
        data object EnterEarlyHold : PolicyAction()
        data object CancelEarlyHold : PolicyAction()
    }

    // One reading in milliseconds of audio. In update, a negative queue or unacked value means
    // unknown and keeps the previous value, while congested is always taken as given.
    data class Metrics(
        val queuedAudioMs: Double = 0.0,
        val congested: Boolean = false,
        val unackedAudioMs: Double = 0.0,
    )

    companion object {
        const val TAG = "TranslationAudio"
        /**
         * Thresholds come in enter, force and exit tiers. Exit values sit below enter values, so a
         * reading between them, such as a 60 ms queue, neither starts an early hold nor counts as
         * healthy.
         */
        const val ENTER_QUEUE_MS = 100.0
        const val FORCE_OPUS_MS = 2000.0
        const val EXIT_QUEUE_MS = 40.0
        const val ENTER_UNACKED_MS = 2000.0
        const val FORCE_UNACKED_MS = 4000.0
        const val EXIT_UNACKED_MS = 1000.0
        const val DWELL_MS = 3_000L
        const val ENTER_HOLD_MS = 1_000L
        const val METRIC_LOG_INTERVAL_MS = 5_000L
        /** 离开 Opus 回 PCM 前需连续稳定的时长。 */
        const val EXIT_HOLD_MS = 10_000L
        const val FORMAT_READY_QUEUE_MS = 400.0
        const val FORMAT_GATE_TIMEOUT_MS = 8_000L
        const val FORMAT_FAIL_COOLDOWN_MS = 8_000L
        const val FORMAT_FAIL_COOLDOWN_STICKY_MS = 1_500L
        const val FORMAT_CONFIGURED_TIMEOUT_MS = 10_000L
    }

    private var currentCodec: AudioUplinkCodec = AudioUplinkCodec.PCM
    // Stays 0 until reset or onCodecChanged runs, so before that the dwell equals the raw clock
    // reading.
    private var codecSinceMs: Long = 0L
    /** 最近一次上报的拥塞状态；PCM 下为 true 时直接切到 Opus */
    private var preferOpus: Boolean = false
    private var earlyHold: Boolean = false
    private var earlyHoldSinceMs: Long = 0L
    // 0 means the recovery timer is not running. A clock reading of exactly 0 would look like a
    // stopped timer.
    private var recoverSinceMs: Long = 0L
    private var metrics = Metrics()
    private var lastMetricLogMs = 0L
    // Null while unacked audio is below ENTER_UNACKED_MS. Otherwise it holds the time the backlog
    // was first seen.
    private var ackBacklogSinceMs: Long? = null

    fun currentCodec(): AudioUplinkCodec = currentCodec

    fun preferOpus(): Boolean = preferOpus

    fun earlyHold(): Boolean = earlyHold

    fun reset(codec: AudioUplinkCodec = AudioUplinkCodec.PCM) {
        currentCodec = codec
        codecSinceMs = elapsedRealtime()
        preferOpus = false
        earlyHold = false
        earlyHoldSinceMs = 0L
        recoverSinceMs = 0L
        metrics = Metrics()
        lastMetricLogMs = 0L
        ackBacklogSinceMs = null
    }

    // Example: a previous queue of 150 and a partial of Metrics(queuedAudioMs = -1.0,
    // unackedAudioMs = 300.0) store queue 150 and unacked 300.
    fun update(partial: Metrics): PolicyAction {
        // 负值沿用上一次的值
        metrics = Metrics(
            queuedAudioMs = if (partial.queuedAudioMs >= 0.0) {
                partial.queuedAudioMs
            } else {
                metrics.queuedAudioMs
            },
            congested = partial.congested,
            unackedAudioMs = if (partial.unackedAudioMs >= 0.0) {
                partial.unackedAudioMs
            } else {
                metrics.unackedAudioMs
            },
        )
        // Not latched: the next update with congested = false clears it again.
        preferOpus = metrics.congested

        val action = evaluate()
        maybeLogMetrics()
        return action
    }

    fun onCodecChanged(codec: AudioUplinkCodec) {
        currentCodec = codec
        codecSinceMs = elapsedRealtime()
        earlyHold = false
        earlyHoldSinceMs = 0L
        recoverSinceMs = 0L
        // Zero forces the next update to log at once under the new codec.
        lastMetricLogMs = 0L
        ackBacklogSinceMs = null
    }

    // Only the backlog and recovery timers restart. The codec, the dwell and early hold are kept.
    fun onTransportInterrupted() {
        ackBacklogSinceMs = null
        recoverSinceMs = 0L
    }

    fun onEarlyHoldChanged(holding: Boolean) {
        // Repeated reports of the same state keep the original hold start time.
        if (holding == earlyHold) return
        earlyHold = holding
        earlyHoldSinceMs = if (holding) elapsedRealtime() else 0L
    }

    // In PCM, the checks run in a fixed order: congested flag, unacked backlog, forced queue, then
    // early hold. None of these waits for the dwell. Only the Opus-to-PCM path needs canSwitch.
    private fun evaluate(): PolicyAction {
        val now = elapsedRealtime()
        val dwellMs = now - codecSinceMs
        val canSwitch = dwellMs >= DWELL_MS
        val queuedMs = metrics.queuedAudioMs
        val unackedMs = metrics.unackedAudioMs
        // The backlog timer keeps running only while every update stays at or above 2000 ms
        // unacked. One lower reading resets it to null.
        if (unackedMs >= ENTER_UNACKED_MS) {
            if (ackBacklogSinceMs == null) ackBacklogSinceMs = now
        } else {
            ackBacklogSinceMs = null
        }
        val ackStuckMs = ackBacklogSinceMs?.let { now - it } ?: 0L

        if (currentCodec == AudioUplinkCodec.PCM) {
            if (preferOpus) {
                clearEarlyHold()
                Timber.tag(TAG).i(
                    "codec trigger current=PCM target=OPUS reason=sticky_congested queuedAudioMs=%s preferOpus=true",
                    queuedMs,
                )
                return PolicyAction.SwitchToOpus
            }
            // Example: unacked audio of 2500 first seen at t=0 gives ackStuckMs 0 and no switch.
            // If it is still at 2000 or more at t=1000, this branch switches. A reading of 4000
            // switches at once.
            if (unackedMs >= FORCE_UNACKED_MS || (ackBacklogSinceMs != null && ackStuckMs >= ENTER_HOLD_MS)) {
                clearEarlyHold()
                Timber.tag(TAG).i(
                    "codec trigger current=PCM target=OPUS reason=unacked_backlog queuedAudioMs=%s unackedAudioMs=%s ackHoldMs=%d",
                    queuedMs,
                    unackedMs,
                    ackStuckMs,
                )
                return PolicyAction.SwitchToOpus
            }
            if (queuedMs >= FORCE_OPUS_MS) {
                clearEarlyHold()
                Timber.tag(TAG).i(
                    "codec trigger current=PCM target=OPUS reason=force_queue queuedAudioMs=%s forceOpusMs=%s",
                    queuedMs,
                    FORCE_OPUS_MS,
                )
                return PolicyAction.SwitchToOpus
            }
            // The first tick with a queue of at least 100 only enters the hold. Later ticks switch
            // once the hold has lasted ENTER_HOLD_MS.
            val congestedEarly = queuedMs >= ENTER_QUEUE_MS
            if (congestedEarly) {
                if (!earlyHold) {
                    earlyHold = true
                    earlyHoldSinceMs = now
                    Timber.tag(TAG).i(
                        "early_hold enter queuedAudioMs=%s enterQueueMs=%s",
                        queuedMs,
                        ENTER_QUEUE_MS,
                    )
                    return PolicyAction.EnterEarlyHold
                }
                // Example: the hold starts at t=500 and the queue stays at or above 100. The
                // update at t=1500 gives holdMs 1000 and returns SwitchToOpus.
                val holdMs = now - earlyHoldSinceMs
                if (holdMs >= ENTER_HOLD_MS || metrics.congested) {
                    Timber.tag(TAG).i(
                        "codec trigger current=PCM target=OPUS reason=early_hold queuedAudioMs=%s holdMs=%d/%d congested=%b",
                        queuedMs,
                        holdMs,
                        ENTER_HOLD_MS,
                        metrics.congested,
                    )
                    return PolicyAction.SwitchToOpus
                }
                return PolicyAction.None
            }
            // The queue fell below 100 during a hold, so the hold is dropped and its timer
            // cleared.
            if (earlyHold) {
                earlyHold = false
                earlyHoldSinceMs = 0L
                Timber.tag(TAG).i("early_hold cancel queuedAudioMs=$queuedMs")
                return PolicyAction.CancelEarlyHold
            }
            return PolicyAction.None
        }

        // current == OPUS
        if (preferOpus) {
            recoverSinceMs = 0L
            return PolicyAction.None
        }

        // Both readings must be below their exit thresholds of 40 ms queued and 1000 ms unacked.
        val healthy = queuedMs < EXIT_QUEUE_MS && unackedMs < EXIT_UNACKED_MS
        if (healthy) {
            if (recoverSinceMs == 0L) recoverSinceMs = now
            val holdMs = now - recoverSinceMs
            // Example: Opus is adopted at t=0 and readings are healthy from t=1000 on. At t=11000,
            // holdMs is 10000 and dwellMs is 11000, which is at least 3000, so the policy returns
            // SwitchToPcm.
            if (canSwitch && holdMs >= EXIT_HOLD_MS) {
                Timber.tag(TAG).i(
                    "codec trigger current=OPUS target=PCM queuedAudioMs=%s unackedAudioMs=%s exitQueueMs=%s holdMs=%d/%d dwellMs=%d/%d",
                    queuedMs,
                    unackedMs,
                    EXIT_QUEUE_MS,
                    holdMs,
                    EXIT_HOLD_MS,
                    dwellMs,
                    DWELL_MS,
                )
                return PolicyAction.SwitchToPcm
            }
        } else {
            // Any unhealthy reading restarts the full ten-second stability wait.
            recoverSinceMs = 0L
        }
        return PolicyAction.None
    }

    private fun clearEarlyHold() {
        earlyHold = false
        earlyHoldSinceMs = 0L
    }

    // Logs at most once per 5000 ms. A zero timestamp, as after reset or a codec change, logs
    // right away.
    private fun maybeLogMetrics() {
        val now = elapsedRealtime()
        if (lastMetricLogMs != 0L && now - lastMetricLogMs < METRIC_LOG_INTERVAL_MS) return
        lastMetricLogMs = now
        val dwellMs = now - codecSinceMs
        // Inactive timers show as 0 rather than as the time since the clock's origin.
        val earlyHoldMs = if (earlyHoldSinceMs == 0L) 0L else now - earlyHoldSinceMs
        val recoverMs = if (recoverSinceMs == 0L) 0L else now - recoverSinceMs
        Timber.tag(TAG).i(
            "codec_metrics current=%s queuedAudioMs=%s unackedAudioMs=%s congested=%b preferOpus=%b earlyHold=%b dwellMs=%d/%d earlyHoldMs=%d/%d recoverHoldMs=%d/%d enterQueueMs=%s forceOpusMs=%s exitQueueMs=%s",
            currentCodec,
            metrics.queuedAudioMs,
            metrics.unackedAudioMs,
            metrics.congested,
            preferOpus,
            earlyHold,
            dwellMs,
            DWELL_MS,
            earlyHoldMs,
            ENTER_HOLD_MS,
            recoverMs,
            EXIT_HOLD_MS,
            ENTER_QUEUE_MS,
            FORCE_OPUS_MS,
            EXIT_QUEUE_MS,
        )
    }
}
