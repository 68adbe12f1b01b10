/*
 * Turns network quality readings and an uplink backlog tracker into a published banner state
 * (None, Weak or Offline) and an uplink-blocked flag. start() runs one evaluation, then launches
 * two coroutines in the given scope: one re-evaluates on every quality emission, the other once
 * per second so time-based congestion is re-sampled even when quality is steady. Each evaluation
 * samples the backlog tracker while a session is active, picks the desired banner by a fixed
 * priority order and publishes it only on change. Session and connection notifications reset the
 * tracker and move generation counters, which filter stale send rejections and tag log lines.
 * Dismissal either marks the weak banner as prompted for the session or starts a 60-second
 * cooldown that suppresses both banners.
 */
package com.example.dymestyandroid.network

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import timber.log.Timber

/**
 * Tracks network quality and the per-session uplink backlog and publishes the banner state.
 * The weak banner is shown once per session when the backlog tracker reports congestion.
 */
class TranslationNetworkMonitor(
    private val scope: CoroutineScope,
    private val qualityProvider: () -> NetworkQuality = { NetworkMonitor.quality.value },
    private val qualityFlow: Flow<NetworkQuality> = NetworkMonitor.quality,
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    val backlogTracker: UplinkBacklogTracker = UplinkBacklogTracker(elapsedRealtime),
    private val queueBytesProvider: () -> Long = { 0L },
    private val pendingAudioMsProvider: () -> Double? = { null },
) {
    enum class BannerState {
        None,
        Weak,
        Offline,
    }

    // Every write goes through publishBanner, so each change is logged with a reason.
    private val _bannerState = MutableStateFlow(BannerState.None)
    val bannerState: StateFlow<BannerState> = _bannerState.asStateFlow()

    // True only while quality is Offline and a session is active; recomputed on each evaluation
    // and forced false by stop().
    private val _isUplinkBlocked = MutableStateFlow(false)
    val isUplinkBlocked: StateFlow<Boolean> = _isUplinkBlocked.asStateFlow()

    // Makes start() and stop() idempotent and turns applyEvaluation into a no-op while false.
    private val started = AtomicBoolean(false)
    private var qualityJob: Job? = null
    private var tickJob: Job? = null

    @Volatile private var sessionActive = false
    // Incremented each time a session becomes active and never reset, not even by stop(), so log
    // lines from different sessions stay distinguishable.
    @Volatile private var sessionGeneration: Long = 0L
    // Supplied by the caller in notifyConnectionOpened and reset to 0 by stop();
    // recordSendRejected compares against it.
    @Volatile private var connectionGeneration: Long = 0L

    // Once set, computeDesired returns None for Weak unless the banner is already showing; cleared
    // only when a new session becomes active or on stop().
    @Volatile private var weakPromptedThisSession = false
    @Volatile private var weakShowing = false
    // elapsedRealtime deadline for the offline dismissal; 0 means no cooldown, and
    // inDismissCooldown clears it lazily once passed.
    @Volatile private var dismissCooldownUntilMs = 0L

    // Throttle timestamps for the summary and weak-miss logs; 0 means "never logged", so the first
    // call always logs.
    @Volatile private var lastSummaryElapsedMs = 0L
    @Volatile private var lastWeakMissElapsedMs = 0L
    @Volatile private var lastPendingAudioMs: Double? = null

    fun sessionGeneration(): Long = sessionGeneration

    fun connectionGeneration(): Long = connectionGeneration

    fun start() {
        if (!started.compareAndSet(false, true)) return
        Timber.tag(TAG).i("start")
        // Runs after the flag flips, because applyEvaluation returns early while started is false;
        // forceLog makes the initial banner logged even when it is still None.
        applyEvaluation(forceLog = true)
        qualityJob =
            scope.launch {
                qualityFlow.collectLatest { applyEvaluation() }
            }
        tickJob =
            scope.launch {
                while (isActive) {
                    // One-second tick; the tracker's hold timings only advance when sampled, so
                    // this loop keeps congestion detection moving without quality changes.
                    delay(TICK_INTERVAL_MS)
                    applyEvaluation()
                }
            }
    }

    fun stop() {
        if (!started.compareAndSet(true, false)) return
        Timber.tag(TAG).i("stop")
        qualityJob?.cancel()
        qualityJob = null
        tickJob?.cancel()
        tickJob = null
        // Set directly rather than through notifySessionActive, so no generation bump and no extra
        // evaluation happen during teardown.
        sessionActive = false
        backlogTracker.onSessionEnd()
        weakPromptedThisSession = false
        weakShowing = false
        dismissCooldownUntilMs = 0L
        lastEvalLogKey = ""
        connectionGeneration = 0L
        lastSummaryElapsedMs = 0L
        lastWeakMissElapsedMs = 0L
        _isUplinkBlocked.value = false
        publishBanner(BannerState.None, reason = "page_leave")
        Timber.tag(TAG).i("session_stopped reason=page_leave sessionGen=$sessionGeneration")
    }

    /** Marks whether a session is active; a newly active session resets the per-session state. */
    fun notifySessionActive(active: Boolean) {
        // Repeated notifications with the same value are ignored, so a second true does not bump
        // the generation or reset the tracker.
        if (sessionActive == active) return
        sessionActive = active
        if (active) {
            sessionGeneration++
            backlogTracker.resetForNewSession()
            weakPromptedThisSession = false
            weakShowing = false
            lastEvalLogKey = ""
            lastSummaryElapsedMs = 0L
            lastWeakMissElapsedMs = 0L
            Timber.tag(TAG).i("session_active=true sessionGen=$sessionGeneration")
        } else {
            backlogTracker.onSessionEnd()
            weakShowing = false
            // Only a Weak banner is cleared; an Offline banner does not depend on the session and
            // stays until the next evaluation decides.
            if (_bannerState.value == BannerState.Weak) {
                publishBanner(BannerState.None, reason = "session_end")
            }
            Timber.tag(TAG).i("session_active=false sessionGen=$sessionGeneration")
        }
        // Re-evaluates at once so the uplink-blocked flag and banner reflect the new session state
        // without waiting for the tick.
        applyEvaluation()
    }

    fun notifyConnectionOpened(generation: Long) {
        connectionGeneration = generation
        backlogTracker.resetForNewConnection()
        Timber.tag(TAG).i("connection_opened sessionGen=$sessionGeneration connectionGen=$connectionGeneration")
    }

    fun recordSendRejected(
        connectionGen: Long,
        expected: Boolean,
        reason: String,
    ) {
        // Rejections from an earlier connection are dropped, for example gen 2 arriving while gen
        // 3 is current.
        if (connectionGen != connectionGeneration) {
            Timber.tag(TAG).i(
                "send_rejected ignored stale gen=$connectionGen current=$connectionGeneration reason=$reason",
            )
            return
        }
        // Expected rejections are only logged; just unexpected ones reach the tracker's rejection
        // count.
        if (expected) {
            Timber.tag(TAG).i("send_rejected expected reason=$reason connectionGen=$connectionGen")
            return
        }
        backlogTracker.recordSendRejected()
        Timber.tag(TAG).w(
            "send_rejected unexpected reason=$reason sessionGen=$sessionGeneration connectionGen=$connectionGen",
        )
    }

    fun onAudioProduced(bytes: Int) {
        // Audio produced outside an active session is not counted toward the backlog.
        if (!sessionActive) return
        backlogTracker.onAudioProduced(bytes)
    }

    /** Estimated queued upload audio in ms, from the last backlog seen by [UplinkBacklogTracker]. */
    fun estimatedQueuedAudioMs(): Double {
        // Seconds to milliseconds, for example 1.5 s of backlog gives 1500.0.
        return backlogTracker.lastBacklogSeconds() * 1000.0
    }

    fun estimatedEffectiveUploadKbps(): Double {
        return backlogTracker.effectiveUploadKbps()
    }

    fun dismiss() {
        val current = _bannerState.value
        if (current == BannerState.None) return
        when (current) {
            BannerState.Weak -> {
                weakPromptedThisSession = true
                weakShowing = false
                Timber.tag(TAG).i("dismiss weak (session prompted)")
            }
            BannerState.Offline -> {
                // Example: dismissed at 100000 ms, cooldown lasts until 160000 ms; during it
                // computeDesired returns None for both Offline and Weak.
                dismissCooldownUntilMs = elapsedRealtime() + 60_000L
                Timber.tag(TAG).i("dismiss offline (cooldown 60000ms)")
            }
            BannerState.None -> Unit
        }
        publishBanner(BannerState.None, reason = "user_dismiss")
    }

    /** Hides the weak banner automatically and marks it as prompted for this session. */
    fun autoDismissWeak() {
        if (_bannerState.value != BannerState.Weak) return
        weakPromptedThisSession = true
        weakShowing = false
        Timber.tag(TAG).i("auto_dismiss weak")
        publishBanner(BannerState.None, reason = "weak_auto_dismiss")
        // Because the prompted flag is now set, this evaluation cannot bring Weak back, but it can
        // still publish Offline.
        applyEvaluation()
    }

    fun evaluateNow() {
        applyEvaluation()
    }

    private fun inDismissCooldown(): Boolean {
        if (dismissCooldownUntilMs == 0L) return false
        // Has a side effect: an expired deadline is reset to 0 so later checks take the fast path.
        if (elapsedRealtime() >= dismissCooldownUntilMs) {
            dismissCooldownUntilMs = 0L
            return false
        }
        return true
    }

    private fun applyEvaluation(forceLog: Boolean = false) {
        if (!started.get()) return
        val quality = qualityProvider()
        val blocked = quality == NetworkQuality.Offline && sessionActive
        if (_isUplinkBlocked.value != blocked) {
            _isUplinkBlocked.value = blocked
            Timber.tag(TAG).i("uplink_blocked=$blocked")
        }
        if (sessionActive) {
            // NaN and infinite readings become null and negatives are clamped, e.g. -5.0 becomes
            // 0.0; a value of 2500.0 ms reaches the tracker as 2.5 s, and null is passed as no
            // override.
            val pendingMs =
                pendingAudioMsProvider()?.takeIf { !it.isInfinite() && !it.isNaN() }?.coerceAtLeast(
                    0.0,
                )
            lastPendingAudioMs = pendingMs
            backlogTracker.sample(
                queueBytes = queueBytesProvider(),
                backlogSecondsOverride = pendingMs?.div(1000.0),
            )
            maybeLogSummary()
        }
        val desired = computeDesired(quality)
        // Entering Weak marks the session as prompted immediately, so once this banner goes away
        // it will not return this session; weakShowing keeps it up while it is the current state.
        if (desired == BannerState.Weak && _bannerState.value != BannerState.Weak) {
            weakShowing = true
            weakPromptedThisSession = true
        }
        if (desired != BannerState.Weak) {
            weakShowing = false
        }
        val next = desired
        logEvalGates(quality, desired, next, forceLog)
        maybeLogWeakMiss(quality, next)
        publishBanner(next, reason = if (forceLog) "start" else "eval", forceLog = forceLog)
    }

    private fun maybeLogWeakMiss(
        quality: NetworkQuality,
        next: BannerState,
    ) {
        // Logs why Weak was not chosen, at most once per second and only during a session.
        if (!sessionActive || next == BannerState.Weak) return
        val now = elapsedRealtime()
        if (lastWeakMissElapsedMs != 0L && (now - lastWeakMissElapsedMs) < 1_000L) return
        lastWeakMissElapsedMs = now
        val cooldown = inDismissCooldown()
        val congested = backlogTracker.isCongested()
        val backlogSeconds = backlogTracker.lastBacklogSeconds()
        val highHoldMs = backlogTracker.highHoldMs(now)
        val miss = mutableListOf<String>()
        if (quality == NetworkQuality.Offline) miss += "offline"
        if (cooldown) miss += "cooldown"
        if (weakPromptedThisSession) miss += "prompted"
        // Only the first failing backlog gate is named: not congested with backlog at most 2.0 s
        // gives "backlog", otherwise a high hold under 5000 ms gives "hold"; these are the
        // thresholds the log line prints beside the values.
        when {
            congested -> Unit
            backlogSeconds <= 2.0 -> miss += "backlog"
            highHoldMs < 5_000L -> miss += "hold"
        }
        Timber.tag(TAG).i(
            "weak_miss miss=${miss.ifEmpty { listOf("none") }.joinToString(",")} " +
                "quality=$quality cooldown=$cooldown prompted=$weakPromptedThisSession " +
                "congested=$congested backlogSeconds=${"%.2f".format(backlogSeconds)}/2.0 " +
                "pendingAudioMs=${lastPendingAudioMs?.let { "%.0f".format(it) } ?: "none"} " +
                "queueBytes=${backlogTracker.lastQueueBytes()} " +
                "bps=${"%.0f".format(backlogTracker.productionBytesPerSecond())} " +
                "rateSource=${backlogTracker.rateSource()} " +
                "highHoldMs=$highHoldMs/5000",
        )
    }

    private fun maybeLogSummary() {
        val now = elapsedRealtime()
        // Summary is throttled to one line per SUMMARY_INTERVAL_MS, 10 s.
        if (lastSummaryElapsedMs != 0L && (now - lastSummaryElapsedMs) < SUMMARY_INTERVAL_MS) {
            return
        }
        lastSummaryElapsedMs = now
        Timber.tag(TAG).i(
            "[send_backlog] sessionGen=$sessionGeneration connectionGen=$connectionGeneration " +
                "queueBytes=${backlogTracker.lastQueueBytes()} peakQueueBytes=${backlogTracker.peakQueueBytes()} " +
                "productionBytesPerSecond=${"%.0f".format(backlogTracker.productionBytesPerSecond())} " +
                "rateSource=${backlogTracker.rateSource()} backlogSeconds=${"%.2f".format(backlogTracker.lastBacklogSeconds())} " +
                "highHoldMs=${backlogTracker.highHoldMs(now)} lowHoldMs=${backlogTracker.lowHoldMs(now)} " +
                "audioEnqueuedBytes=${backlogTracker.audioEnqueuedBytes()} " +
                "sendRejectedCount=${backlogTracker.sendRejectedCount()} " +
                "bannerVisible=${_bannerState.value != BannerState.None} " +
                "promptedThisSession=$weakPromptedThisSession " +
                "congested=${backlogTracker.isCongested()}",
        )
    }

    @Volatile private var lastEvalLogKey = ""

    private fun logEvalGates(
        quality: NetworkQuality,
        desired: BannerState,
        next: BannerState,
        forceLog: Boolean,
    ) {
        val congested = backlogTracker.isCongested()
        val cooldown = inDismissCooldown()
        // Combining every gate input into one key means an eval line is written only when one of
        // them changes, unless forceLog is set.
        val key =
            listOf(
                quality.name,
                sessionActive,
                congested,
                weakPromptedThisSession,
                weakShowing,
                cooldown,
                desired.name,
                next.name,
            ).joinToString("|")
        if (!forceLog && key == lastEvalLogKey) return
        lastEvalLogKey = key
        // Names the gate that held the banner at None, checked in priority order; null adds
        // nothing to the log line.
        val gated =
            when {
                quality == NetworkQuality.Offline &&
                    desired == BannerState.None &&
                    cooldown ->
                    "blocked_by_offline_cooldown"
                sessionActive && congested &&
                    desired == BannerState.None &&
                    weakPromptedThisSession &&
                    !weakShowing -> "blocked_by_prompted"
                cooldown && desired == BannerState.None -> "blocked_by_dismiss_cooldown"
                else -> null
            }
        Timber.tag(TAG).i(
            "eval quality=$quality session=$sessionActive congested=$congested " +
                "backlog=${ "%.2f".format(backlogTracker.lastBacklogSeconds())}s prompted=$weakPromptedThisSession " +
                "weakShowing=$weakShowing cooldown=$cooldown " +
                "desired=$desired next=$next${gated?.let { " $it" } ?: ""}",
        )
    }

    // Priority order: offline (suppressed by cooldown), cooldown, no session, a Weak banner
    // already showing, already prompted, then congestion. Example: online, session active, not
    // prompted and congested gives Weak; on later evaluations Weak is kept through the weakShowing
    // check even after congestion clears, until dismissal, session end, offline or cooldown.
    private fun computeDesired(quality: NetworkQuality): BannerState {
        val cooldown = inDismissCooldown()
        if (quality == NetworkQuality.Offline) {
            return if (cooldown) BannerState.None else BannerState.Offline
        }
        if (cooldown) {
            return BannerState.None
        }
        if (!sessionActive) {
            return BannerState.None
        }
        if (weakShowing && _bannerState.value == BannerState.Weak) {
            return BannerState.Weak
        }
        if (weakPromptedThisSession) {
            return BannerState.None
        }
        return if (backlogTracker.isCongested()) {
            BannerState.Weak
        } else {
            BannerState.None
        }
    }

    private fun publishBanner(
        next: BannerState,
        reason: String,
        forceLog: Boolean = false,
    ) {
        val current = _bannerState.value
        // Unchanged state is a no-op unless forceLog, which logs the current banner without
        // writing it.
        if (current == next && !forceLog) return
        if (current != next) {
            _bannerState.value = next
            Timber.tag(TAG).i("banner $current → $next ($reason)")
        } else if (forceLog) {
            Timber.tag(TAG).i("banner=$next ($reason)")
        }
    }

    companion object {
        private const val TAG = "TranslateNet"
        /**
         * The same one-second period also matches the weak-miss log throttle.
         */
        private const val TICK_INTERVAL_MS = 1_000L
        private const val SUMMARY_INTERVAL_MS = 10_000L
    }
}
