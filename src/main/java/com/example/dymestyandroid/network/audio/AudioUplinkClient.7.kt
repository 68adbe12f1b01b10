package com.example.dymestyandroid.network.audio

import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.WebSocket
import timber.log.Timber

class AudioUplinkClient(scope: CoroutineScope, options: Options) {
    private val scope: CoroutineScope = scope
    private val options: Options = options
    private val wsRef = AtomicReference<WebSocket?>(null)
    @Volatile
    private var sequence: Long = 0L
    private val finished = AtomicBoolean(false)
    private val disposed = AtomicBoolean(false)
    private val detached = AtomicBoolean(false)
    // Set while the uplink format/init is pending; paced flushes are deferred meanwhile.
    private val formatPending = AtomicBoolean(false)
    /**
     * The initial capacity is 64,000 samples, four seconds at 16,000 per second.
     */
    private val pcmQueue = ArrayDeque<Short>(16_000 * 4)
    private val gapFilling = AtomicBoolean(false)
    private val earlyHoldDrain = AtomicBoolean(false)
    private val mutex = Mutex()
    private var codec: AudioUplinkCodec? = null
    private var pumpJob: Job? = null
    private var catchUpActive = false
    private var catchUpExtraBudgetMs = 0.0
    private var lastCatchUpEarnMs: Long? = null

    private val lastPcmBacklogLogAt = AtomicLong(0L)
    private val pcmBacklogWasElevated = AtomicBoolean(false)

    /**
     * Starts the IO loop that flushes queued PCM every [PUMP_INTERVAL_MS] under [mutex],
     * reporting flush failures through [Options.onError].
     */
    private fun startPump() {
        // Any earlier loop is cancelled so only one pump flushes at a time.
        pumpJob?.cancel()
        pumpJob = scope.launch(Dispatchers.IO) {
            var nextWakeTimeMs: Long = options.now()
            while (isActive && !disposed.get() && !finished.get() && !detached.get()) {
                var flushError: Exception? = null
                var flushFatal: Throwable? = null
                try {
                    mutex.withLock {
                        flushReadyFrames(false)
                    }
                } catch (ce: CancellationException) {
                    // Propagate cancellation.
                    throw ce
                } catch (e: Exception) {
                    // A failed flush is reported but does not end the loop; the next tick tries
                    // again.
                    flushError = e
                } catch (t: Throwable) {
                    // Non-Exception throwables are reported as opus_encode_assert.
                    flushFatal = t
                }
                if (flushFatal != null) {
                    Timber.tag("TranslationAudio").e(
                        flushFatal,
                        "%s",
                        "opus_encode_assert pump flush fatal ${flushFatal.javaClass.simpleName}: ${flushFatal.message}",
                    )
                    options.onError?.invoke(IllegalStateException("opus_encode_assert", flushFatal))
                } else if (flushError != null) {
                    Timber.tag("AudioUplink").w(flushError, "%s", "pump flush failed")
                    options.onError?.invoke(flushError)
                }
                maybeLogPcmBacklog()
                // Absolute-time scheduler: the next wake target advances by a fixed
                // PUMP_INTERVAL_MS step from the previous target, not from "now" — so a slow
                // flushReadyFrames (network blip, crypto stall) doesn't drift the whole cadence
                // forward forever.
                nextWakeTimeMs += PUMP_INTERVAL_MS
                val nowMs = options.now()
                val sleepMs = computePumpSleepMs(nextWakeTimeMs, nowMs)
                when {
                    sleepMs > 0L -> delay(sleepMs)
                    // Behind schedule: resume the cadence from now rather than catching up missed ticks.
                    sleepMs < 0L -> nextWakeTimeMs = nowMs
                    else -> Unit
                }
            }
        }
    }

    private fun maybeLogPcmBacklog() {
        val samples = queuedSampleCount()
        val nowMs = options.now()
        val lastMs = lastPcmBacklogLogAt.get()
        // Backlog logging runs at most once every 2 s. The CAS means only one caller logs when two
        // race for the same window.
        if (nowMs - lastMs < 2_000L) return
        if (!lastPcmBacklogLogAt.compareAndSet(lastMs, nowMs)) return

        // Stay quiet while the queue is small; log when samples stack up or when the backlog clears.
        if (samples >= 1_600) {
            pcmBacklogWasElevated.set(true)
            // Converts samples to ms at 16,000 per second; for example, 1,600 samples is 100 ms.
            val localMs = samples.toLong() * 1_000L / 16_000L
            // -1 is logged when there is no socket or queueSize fails.
            val wsQ = runCatching { wsRef.get()?.queueSize() }.getOrNull() ?: -1L
            val unackedMs = if (options.trackUnackedFrames) unackedAudioMs() else 0.0
            Timber.tag("AudioUplink").i(
                "%s",
                "pcm_backlog samples=$samples localMs=$localMs unackedMs=${"%.0f".format(unackedMs)} " +
                    "max=${options.maxQueuedSamples} seq=$sequence codec=$codec pace=${options.paceRealtime} catchUp=$catchUpActive wsQueue=$wsQ",
            )
        } else if (pcmBacklogWasElevated.compareAndSet(true, false)) {
            val wsQ = runCatching { wsRef.get()?.queueSize() }.getOrNull() ?: -1L
            Timber.tag("AudioUplink").i(
                "pcm_backlog cleared samples=$samples wsQueue=$wsQ catchUp=$catchUpActive",
            )
        }
    }

    private fun stopPump() {
        pumpJob?.cancel()
        pumpJob = null
    }

    private fun resetCatchUpCredit() {
        catchUpExtraBudgetMs = 0.0
        lastCatchUpEarnMs = null
    }

    // True when no gate, socket backlog or unacked audio argues against sending extra frames.
    private fun canCatchUpNetwork(): Boolean {
        if (detached.get() || gapFilling.get() || formatPending.get()) return false
        // A missing socket counts as zero backlog here.
        val queue = runCatching { wsRef.get()?.queueSize() }.getOrNull() ?: 0L
        if (queue > options.maxBufferedBytes) return false
        if (options.trackUnackedFrames && unackedAudioMs() >= 1_000.0) return false
        return true
    }

    private fun pacedFramesBudget(): Int {
        // Without pacing, the tick drains until backpressure or an empty queue.
        if (!options.paceRealtime) return Int.MAX_VALUE

        // Without ack tracking: one 320 frame per tick (no catch-up token bucket).
        if (!options.trackUnackedFrames) return 1

        val canCatchUp = canCatchUpNetwork()
        if (!canCatchUp) {
            // When the network gate fails, catch-up ends and any banked credit is forfeited.
            catchUpActive = false
            resetCatchUpCredit()
            return 1
        }

        val localMs = localQueuedMs()
        if (catchUpActive) {
            // Hysteresis: catch-up starts at 200 ms queued (3,200 samples) and holds until the
            // queue falls to 80 ms (1,280 samples), so it does not flap around one threshold.
            if (localMs <= CATCH_UP_EXIT_LOCAL_MS) catchUpActive = false
        } else {
            if (localMs >= CATCH_UP_ENTER_LOCAL_MS) catchUpActive = true
        }

        if (!catchUpActive) {
            resetCatchUpCredit()
            // Non-catch-up: one 320-sample frame per 20ms tick.
            return 1
        }

        val now = options.now()
        val last = lastCatchUpEarnMs
        // The first catch-up tick only stamps the clock and earns nothing, so it sends a single
        // frame.
        if (last == null) {
            lastCatchUpEarnMs = now
        } else {
            // A clock that moves backwards earns zero instead of draining credit.
            val elapsed = (now - last).coerceAtLeast(0L).toDouble()
            lastCatchUpEarnMs = now
            // The bank is capped at 20 * (2 - 1) = 20 ms, so at most one extra frame is ever owed.
            // After a 35 ms stall the credit still stops at 20, giving one two-frame burst rather
            // than a larger one.
            catchUpExtraBudgetMs = (catchUpExtraBudgetMs + elapsed).coerceAtMost(PUMP_INTERVAL_MS_FOR_CATCH_UP * (MAX_CATCH_UP_BURST_FRAMES - 1))
        }

        if (catchUpExtraBudgetMs >= PUMP_INTERVAL_MS_FOR_CATCH_UP) {
            return MAX_CATCH_UP_BURST_FRAMES
        }
        return 1
    }

    private suspend fun flushReadyFrames(forcePartial: Boolean) {
        // Paced:  up to MAX_CATCH_UP_BURST_FRAMES per tick only after canCatchUpNetwork + local
        //         recovery gates, otherwise ≤1 (catch-up token bucket).
        // Non-paced: loop until socket backpressure or PCM exhausted.
        // The gates are re-checked before every frame, since a frame sent in this same tick
        // can change them.
        val paceBudgetThisTick = if (forcePartial) Int.MAX_VALUE else pacedFramesBudget()
        var paceSent = 0

        // With forcePartial the budget is unlimited, and the loop ends only when the queue is
        // empty or the socket is detached.
        while (paceSent < paceBudgetThisTick) {
            if (detached.get()) {
                resetCatchUpCredit()
                break
            }
            if (gapFilling.get() && !forcePartial) {
                resetCatchUpCredit()
                break
            }
            if (!options.trackUnackedFrames && earlyHoldDrain.get() && !forcePartial) {
                resetCatchUpCredit()
                break
            }
            if (formatPending.get() && !forcePartial) {
                resetCatchUpCredit()
                break
            }
            if (options.trackUnackedFrames && unackedFrameCount() >= MAX_UNACKED_FRAMES) {
                if (!forcePartial) {
                    resetCatchUpCredit()
                    break
                }
                // A forced flush waits for ack capacity instead of giving up, so the remaining
                // audio is still sent.
                awaitUnackedCapacity()
            }
            if (wsRef.get()!!.queueSize() > options.maxBufferedBytes && !forcePartial) {
                resetCatchUpCredit()
                break
            }

            // The first frame of each tick is always allowed. Only extra burst frames must pass
            // the network gate, need a full frame queued, and spend 20 ms of credit.
            if (options.paceRealtime && !forcePartial && paceSent > 0) {
                if (!canCatchUpNetwork() || queuedSampleCount() < FRAME_SAMPLES) {
                    resetCatchUpCredit()
                    break
                }
                catchUpExtraBudgetMs -= PUMP_INTERVAL_MS_FOR_CATCH_UP
            }

            // The size check and the removals share one lock, so a frame is taken whole and in
            // FIFO order.
            val frame = synchronized(pcmQueue) {
                if (pcmQueue.size >= FRAME_SAMPLES) {
                    ShortArray(FRAME_SAMPLES) { pcmQueue.removeFirst() } to FRAME_SAMPLES
                } else if (forcePartial && pcmQueue.isNotEmpty()) {
                    val count = pcmQueue.size
                    // Zero-padded to a full frame; the real sample count travels alongside.
                    val samples = ShortArray(FRAME_SAMPLES)
                    for (i in 0 until count) samples[i] = pcmQueue.removeFirst()
                    samples to count
                } else {
                    null
                }
            } ?: break

            emitPcmOrOpusFrame(frame.first, frame.second)
            paceSent++
            if (options.paceRealtime && forcePartial) {
                // A paced forced flush still sleeps 20 ms per frame, keeping output near realtime.
                delay(20)
            }
        }
    }
}

private const val PUMP_INTERVAL_MS = 20L
private const val PUMP_INTERVAL_MS_FOR_CATCH_UP = 20.0
private const val CATCH_UP_ENTER_LOCAL_MS = 200L
private const val CATCH_UP_EXIT_LOCAL_MS = 80L
private const val MAX_CATCH_UP_BURST_FRAMES = 2
private const val FRAME_SAMPLES = 320

/** Cap on unacked frames before a flush defers or waits for capacity. */
private const val MAX_UNACKED_FRAMES = 500
