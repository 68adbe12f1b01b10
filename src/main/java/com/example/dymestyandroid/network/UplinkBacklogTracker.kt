/*
 * Tracks how many seconds of produced audio are waiting in an upload queue and turns that into a
 * congested flag that changes only after a condition has held for a while. onAudioProduced feeds
 * byte samples into a sliding window that yields a production rate. sample then divides the
 * current queue size by that rate, or uses a caller-supplied figure, and advances the enter and
 * exit hold timers. One lock guards all mutable state, so producers, samplers and diagnostic
 * readers may call in from different threads.
 */
package com.example.dymestyandroid.network

import android.os.SystemClock
import java.util.ArrayDeque
import timber.log.Timber

/**
 * Estimates upload backlog as `queueBytes / productionBytesPerSecond` and derives [isCongested]
 * with hysteresis (enter &gt;2s sustained 5s; exit &lt;0.5s sustained 3s).
 */
class UplinkBacklogTracker(
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
) {
    companion object {
        private const val TAG = "UplinkBacklog"
        const val ENTER_BACKLOG_SECONDS = 2.0
        const val EXIT_BACKLOG_SECONDS = 0.5
        const val ENTER_HOLD_MS = 5_000L
        const val EXIT_HOLD_MS = 3_000L
        const val PRODUCTION_WINDOW_MS = 5_000L
        /** Larger gaps clear hysteresis without clearing [rateSource]/kbps. */
        const val SAMPLE_GAP_RESET_MS = 2_500L
        /** Weight kept from the previous estimate when the effective upload rate drops. */
        private const val KBPS_EMA_RETAIN = 0.8
    }

    // One onAudioProduced call: its clock reading and byte count.
    private data class ProdSample(val elapsedMs: Long, val bytes: Long)

    private val lock = Any()
    // Oldest sample first, since samples are appended with a non-decreasing clock and trimmed from
    // the head.
    private val productionWindow = ArrayDeque<ProdSample>()

    private var congested = false
    // Start of the current run of high-backlog samples; 0 means no run is being timed, and the
    // same holds for lowBacklogSinceMs.
    private var highBacklogSinceMs = 0L
    private var lowBacklogSinceMs = 0L
    private var lastQueueBytes = 0L
    private var lastBacklogSeconds = 0.0
    // 0 means no earlier sample, so sample skips the gap check and the drain-rate update.
    private var lastSampleElapsedMs = 0L

    // Rate / diagnostic fields
    private var lastValidProductionBps = 0.0
    // Set by onAudioProduced when a rate is measured, and on every sample call past the gap check.
    private var rateSource = "none" // "none" | "measured" | "retained"
    private var audioEnqueuedBytes = 0L
    private var sendRejectedCount = 0L
    private var peakQueueBytes = 0L

    // --- Synchronized accessors ---

    fun isCongested(): Boolean = synchronized(lock) { congested }

    fun lastBacklogSeconds(): Double = synchronized(lock) { this.lastBacklogSeconds }

    fun lastQueueBytes(): Long = synchronized(lock) { this.lastQueueBytes }

    fun productionBytesPerSecond(): Double = synchronized(lock) { this.lastValidProductionBps }

    fun rateSource(): String = synchronized(lock) { this.rateSource }

    fun peakQueueBytes(): Long = synchronized(lock) { this.peakQueueBytes }

    fun audioEnqueuedBytes(): Long = synchronized(lock) { this.audioEnqueuedBytes }

    fun sendRejectedCount(): Long = synchronized(lock) { this.sendRejectedCount }

    // Updated only by updateEffectiveUploadKbps, which follows rises at once but smooths drops.
    private var lastEffectiveUploadKbps = 0.0
    fun effectiveUploadKbps(): Double = synchronized(lock) { this.lastEffectiveUploadKbps }

    fun onSessionStart() {
        resetForNewSession()
        Timber.tag(TAG).i("session_start")
    }

    fun onSessionEnd() {
        // clear keeps the production rate, rate source, kbps and counters, so they stay readable
        // after the session ends until the next reset.
        clear()
        Timber.tag(TAG).i("session_end")
    }

    fun clear() {
        synchronized(lock) {
            productionWindow.clear()
            congested = false
            highBacklogSinceMs = 0L
            lowBacklogSinceMs = 0L
            lastQueueBytes = 0L
            lastBacklogSeconds = 0.0
            lastSampleElapsedMs = 0L
            peakQueueBytes = 0L
        }
    }

    /**
     * Resets all backlog, rate and diagnostic state for a new session without emitting session_start.
     */
    fun resetForNewSession() {
        synchronized(lock) {
            productionWindow.clear()
            congested = false
            highBacklogSinceMs = 0L
            lowBacklogSinceMs = 0L
            lastQueueBytes = 0L
            lastBacklogSeconds = 0.0
            lastSampleElapsedMs = 0L
            audioEnqueuedBytes = 0L
            sendRejectedCount = 0L
            peakQueueBytes = 0L
            lastValidProductionBps = 0.0
            rateSource = "none"
            lastEffectiveUploadKbps = 0.0
        }
    }

    /**
     * Clears backlog state for a new connection without re-emitting session_start.
     * The retained production rate, rate source and counters are kept.
     */
    fun resetForNewConnection() {
        // Unlike clear, this also zeroes the effective kbps, while keeping lastValidProductionBps
        // and rateSource.
        synchronized(lock) {
            productionWindow.clear()
            highBacklogSinceMs = 0L
            lowBacklogSinceMs = 0L
            lastSampleElapsedMs = 0L
            lastQueueBytes = 0L
            lastBacklogSeconds = 0.0
            peakQueueBytes = 0L
            lastEffectiveUploadKbps = 0.0
            congested = false
            Timber.tag(TAG).i("connection_reset")
        }
    }

    fun onAudioProduced(bytes: Int) {
        // Zero or negative sizes are ignored and neither counted nor added to the window.
        if (bytes <= 0) return
        val now = elapsedRealtime()
        synchronized(lock) {
            productionWindow.addLast(ProdSample(now, bytes.toLong()))
            audioEnqueuedBytes += bytes
            trimProductionWindow(now)
            val bps = computeProductionBps(now)
            // A lone sample in the window gives 0, so the last valid rate is kept rather than
            // overwritten.
            if (bps > 0.0) {
                lastValidProductionBps = bps
                rateSource = "measured"
            }
        }
    }

    /** Records a rejected send; returns the count before this one. */
    fun recordSendRejected(): Long = synchronized(lock) { sendRejectedCount++ }

    /**
     * @return the current congested state.
     */
    fun sample(queueBytes: Long, backlogSecondsOverride: Double? = null): Boolean {
        // The clock is read before taking the lock, so a wait for the lock is not counted in the
        // gap.
        val now = elapsedRealtime()
        synchronized(lock) {
            val previousSampleMs = lastSampleElapsedMs
            val prevQueueBytes = lastQueueBytes
            val gapMs = if (previousSampleMs > 0L) now - previousSampleMs else 0L
            // For example, samples at 1000 and 4000 ms give a 3000 ms gap, above 2500, so both
            // timers restart; the congested flag itself is left as it was.
            if (previousSampleMs > 0L && gapMs > SAMPLE_GAP_RESET_MS) {
                Timber.tag(TAG).i("sample_gap_reset gapMs=$gapMs")
                highBacklogSinceMs = 0L
                lowBacklogSinceMs = 0L
            }
            lastSampleElapsedMs = now
            trimProductionWindow(now)
            val measuredBps = computeProductionBps(now)
            // If the window cannot yield a rate, the last valid one is reused and reported as
            // retained.
            val productionBytesPerSecond = measuredBps.takeIf { it > 0.0 } ?: lastValidProductionBps
            rateSource = when {
                measuredBps > 0.0 -> "measured"
                productionBytesPerSecond > 0.0 -> "retained"
                else -> "none"
            }
            val q = queueBytes.coerceAtLeast(0L)

            // Track effective realized drain rate.
            if (productionBytesPerSecond > 0.0 && previousSampleMs > 0L && gapMs in (1..SAMPLE_GAP_RESET_MS)) {
                // Runs only for gaps of 1 to 2500 ms, so a gap reset or a repeated timestamp never
                // feeds the drain estimate.
                updateEffectiveUploadKbps(productionBytesPerSecond, prevQueueBytes, q, gapMs)
            }

            lastQueueBytes = q
            if (q > peakQueueBytes) peakQueueBytes = q

            // NaN or infinite overrides are dropped and fall back to the computed backlog;
            // negative ones become 0.
            val overrideSeconds = backlogSecondsOverride
                ?.takeIf { it.isFinite() }
                ?.coerceAtLeast(0.0)
            // Without an override or a known production rate the hysteresis is left untouched.
            if (overrideSeconds == null && productionBytesPerSecond <= 0.0) {
                lastBacklogSeconds = 0.0
                return congested
            }
            // For example, a 64000-byte queue at 16000 B/s gives 4 s, which counts as high
            // backlog.
            val backlogSeconds = overrideSeconds ?: (q.toDouble() / productionBytesPerSecond)
            lastBacklogSeconds = backlogSeconds

            when {
                backlogSeconds > ENTER_BACKLOG_SECONDS -> {
                    if (highBacklogSinceMs == 0L) highBacklogSinceMs = now
                    lowBacklogSinceMs = 0L
                    // For example, high since 10000 ms and now 15000 ms gives 5000, which meets
                    // the hold and sets congested.
                    if (!congested && (now - highBacklogSinceMs) >= ENTER_HOLD_MS) {
                        congested = true
                        Timber.tag(TAG).i(
                            "%s",
                            "congested=true backlog=${"%.2f".format(lastBacklogSeconds)}s " +
                                "queue=$lastQueueBytes bps=${"%.0f".format(productionBytesPerSecond)}",
                        )
                    }
                }
                // With no production rate, an empty queue still gives 0 s here only when an
                // override is supplied; otherwise the early return above applies.
                backlogSeconds < EXIT_BACKLOG_SECONDS -> {
                    if (lowBacklogSinceMs == 0L) lowBacklogSinceMs = now
                    highBacklogSinceMs = 0L
                    if (congested && (now - lowBacklogSinceMs) >= EXIT_HOLD_MS) {
                        congested = false
                        Timber.tag(TAG).i(
                            "%s",
                            "congested=false backlog=${"%.2f".format(lastBacklogSeconds)}s " +
                                "queue=$lastQueueBytes bps=${"%.0f".format(productionBytesPerSecond)}",
                        )
                    }
                }
                else -> {
                    // Between the two thresholds both runs end, so any later entry or exit must be
                    // held again from scratch.
                    highBacklogSinceMs = 0L
                    lowBacklogSinceMs = 0L
                }
            }
            return congested
        }
    }

    private fun updateEffectiveUploadKbps(bps: Double, prevQueue: Long, queueBytes: Long, gapMs: Long) {
        val elapsedSec = gapMs / 1000.0
        if (elapsedSec <= 0 || bps <= 0) return
        // Production rate minus queue growth per second. For example, 16000 B/s with the queue
        // growing 8000 bytes over 1 s gives 8000 B/s, or 64 kbps.
        val effectiveBps = (bps - (queueBytes - prevQueue) / elapsedSec).coerceAtLeast(0.0)
        val currentKbps = effectiveBps * 8.0 / 1000.0
        // A drop from 100 to 64 kbps gives 100*0.8 + 64*0.2 = 92.8; a rise or a first value is
        // taken as is.
        lastEffectiveUploadKbps = if (lastEffectiveUploadKbps <= 0 || currentKbps >= lastEffectiveUploadKbps) {
            currentKbps
        } else {
            lastEffectiveUploadKbps * KBPS_EMA_RETAIN + currentKbps * (1.0 - KBPS_EMA_RETAIN)
        }
    }

    // How long the current high-backlog run has lasted; clamped to 0 if the given time is before
    // its start.
    fun highHoldMs(now: Long = elapsedRealtime()): Long = synchronized(lock) {
        if (highBacklogSinceMs == 0L) 0L else (now - highBacklogSinceMs).coerceAtLeast(0L)
    }

    fun lowHoldMs(now: Long = elapsedRealtime()): Long = synchronized(lock) {
        if (lowBacklogSinceMs == 0L) 0L else (now - lowBacklogSinceMs).coerceAtLeast(0L)
    }

    private fun trimProductionWindow(now: Long) {
        val cutoff = now - PRODUCTION_WINDOW_MS
        while (true) {
            val head = productionWindow.peekFirst() ?: break
            // Samples exactly at the cutoff are kept, so the window covers the last 5000 ms
            // inclusive.
            if (head.elapsedMs >= cutoff) break
            productionWindow.removeFirst()
        }
    }

    private fun computeProductionBps(now: Long): Double {
        if (productionWindow.size < 2) return 0.0
        // The span runs from the oldest kept sample to now, not to the newest sample, and is
        // floored at 1 ms to avoid dividing by zero. For example, 3200 bytes at t=0 and 3200 at
        // t=100 with now=100 give 6400*1000/100 = 64000 B/s, while a lone sample gives no
        // measured rate.
        val spanMs = (now - (productionWindow.peekFirst() ?: return 0.0).elapsedMs).coerceAtLeast(1L)
        // Counts the bytes of every sample in the window, including the oldest, across the span
        // measured from that oldest sample.
        val bytes = productionWindow.sumOf { it.bytes }
        return bytes * 1000.0 / spanMs
    }
}
