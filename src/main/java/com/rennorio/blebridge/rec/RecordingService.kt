/*
 * Tracks the session, pause and elapsed-time state of a recording service, saves it, and
 * broadcasts it to listeners. Recorded time is the committed total of finished segments plus the
 * running segment, measured with SystemClock.elapsedRealtime, so paused time is never counted.
 * Once finalize starts, that value can be frozen. persistRecState writes the full state to the
 * "rec_state" preferences and copies a smaller form into "bridge_record". replyRecState reads
 * "rec_state" back, mixes in live counters, and broadcasts ACTION_REC_STATE. clearSessionLocked
 * returns every session field to its idle value.
 */
package com.rennorio.blebridge.rec

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.rennorio.blebridge.audio.CaptureAudioPipeline
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import timber.log.Timber
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A Service driven by intents whose actions are listed below; the shown members keep session
 * bookkeeping and answer state queries.
 */
class RecordingService : Service() {
    companion object {
        /**
         * ACTION_LEVEL uses a different prefix from the other actions, so receivers must match
         * each string exactly rather than by prefix.
         */
        const val ACTION_FORCE_ABORT_MERGE = "com.rennorio.blebridge.action.FORCE_ABORT_MERGE"
        const val ACTION_GLASSES_DISCONNECTED = "com.rennorio.blebridge.action.GLASSES_DISCONNECTED"
        /** 录音波形/录音状态变化 本地Action*/
        const val ACTION_LEVEL = "com.example.dymestyandroid.recorder.LEVEL"
        const val ACTION_LOSS_SCREEN_NOTIFY = "com.rennorio.blebridge.action.LOSS_SCREEN_NOTIFY"
        const val ACTION_PAUSE_RECORD = "com.rennorio.blebridge.action.PAUSE_RECORD"
        const val ACTION_QUERY_REC_STATE = "com.rennorio.blebridge.action.QUERY_REC_STATE"
        const val ACTION_RECORD_COMPLETE = "com.rennorio.blebridge.action.RECORD_COMPLETE"
        const val ACTION_REC_STATE = "com.rennorio.blebridge.action.REC_STATE"
        const val ACTION_REQUEST_BATTERY = "com.rennorio.blebridge.action.REQUEST_BATTERY"
        const val ACTION_RESUME_RECORD = "com.rennorio.blebridge.action.RESUME_RECORD"
        const val ACTION_START = "com.rennorio.blebridge.action.START"
        const val ACTION_START_RECORD = "com.rennorio.blebridge.action.START_RECORD"
        const val ACTION_STOP = "com.rennorio.blebridge.action.STOP"
        const val ACTION_STOP_RECORD = "com.rennorio.blebridge.action.STOP_RECORD"
        const val ACTION_SWITCH_TO_GLASSES_MIC = "com.rennorio.blebridge.action.SWITCH_TO_GLASSES_MIC"
        const val ACTION_TRY_RESUME_AUDIO_FOCUS_PAUSE = "com.rennorio.blebridge.action.TRY_RESUME_AUDIO_FOCUS_PAUSE"
        /**
         * Several of these values equal the literal extra keys that replyRecState writes (for
         * example "isPaused", "pausedAt", "reason", "sessionId"), so a value change here must be
         * mirrored in those literals.
         */
        const val EXTRA_ACCUMULATED_MS = "accumulatedMs"
        const val EXTRA_DB = "db"
        /** 录音总时长*/
        const val EXTRA_DURATION_MS = "extra_duration_ms"
        const val EXTRA_ELAPSED_MS = "elapsedMs"
        /** 录制文件路径*/
        const val EXTRA_FILE_PATH = "extra_file_path"
        const val EXTRA_IS_PAUSED = "isPaused"
        const val EXTRA_PAUSED_AT = "pausedAt"
        const val EXTRA_PAUSED_TOTAL_MS = "pausedTotalMs"
        const val EXTRA_REASON = "reason"
        const val EXTRA_SALVAGED_STOP = "salvagedStop"
        const val EXTRA_SEGMENT_T0_ER = "segmentT0Er"
        const val EXTRA_SESSION_ID = "sessionId"
        /** 录音文件大小*/
        const val EXTRA_SIZE_BYTES = "extra_size_bytes"
        const val EXTRA_SPLIT_INGEST_COUNT = "splitIngestCount"
        const val EXTRA_STOP_REASON = "stopReason"
        const val EXTRA_WALL_ELAPSED_MS = "wallElapsedMs"

        /**
         * Volatile so a write from one thread is seen by others; the WeakReference does not keep a
         * destroyed service reachable.
         */
        @Volatile private var instanceRef: WeakReference<RecordingService>? = null
        private val createdOnce = AtomicBoolean(false)
    }

    private val TAG = "BleMonitor - BridgeRecService"

    /**
     * A coroutine Mutex; the methods named with a Locked suffix do no locking of their own.
     */
    private val recMutex = Mutex()

    // session state
    private var sessionId = ""
    /**
     * A sessionStartedAt of 0 or less means no session is active, and effectiveElapsedMs then
     * returns 0.
     */
    private var sessionStartedAt = 0L
    private var currentSegmentStartedAt = 0L

    private var segmentIndex = 0            // current segment number
    private val segmentPaths = mutableListOf<String>()

    /**
     * Volatile because the audio focus listener reads this flag on whatever thread delivers focus
     * callbacks.
     */
    @Volatile private var isPaused = false
    private var pausedAt = 0L
    private var pausedTotalMs = 0L
    // Paused because of audio focus loss; auto-resumed when focus is regained.
    @Volatile private var pausedByAudioFocus = false

    @Volatile private var manualStopRequested: Boolean = false

    // force-abort flag
    @Volatile private var forceAbortRequested: Boolean = false

    @Volatile private var usingPhoneMic = true //录音是否是从手机端拾音

    @Volatile private var didAutoSwitchToGlassesMic: Boolean = false
    /**
     * Sum of committed segment durations in milliseconds; in the shown code only
     * commitCurrentSegmentElapsedLocked adds to it, and clearSessionLocked resets it.
     */
    private var recordedAccumulatedMs = 0L
    /** 当前分段开始时刻 SystemClock.elapsedRealtime()*/
    private var segmentT0Er: Long = 0L
    @Volatile private var pausedWhileUsingPhoneMic = false // true when paused while still on phone mic
    // Set while switching to glasses mic; audio focus loss is ignored meanwhile.
    @Volatile private var isSwitchingToGlassesMic = false
    private var glassesSwitchRetryCount: Int = 0
    private var glassesSwitchRetryJob: Job? = null

    @Volatile private var lastScoReady: Boolean = false

    private var bluetoothAdapter: BluetoothAdapter? = null

    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioManager: AudioManager? = null
    @Volatile private var autoFinalizingInProgress = false
    private var autoSegmentJob: Job? = null
    private var deferredScoReleaseJob: Job? = null
    @Volatile private var fgsMicOk = false
    private var finalizeJob: Job? = null
    private var lastBatteryRequestAt = 0L
    @Volatile private var micFgsHold = false
    @Volatile private var pendingAutoFinalize = false

    // Whether a deferred Bluetooth SCO release is pending.
    private val scoReleasePending = AtomicBoolean(false)
    /**
     * TWO_HOUR_MS is 2 hours and ORPHAN_CLAIM_WINDOW_MS is 48 hours, both in milliseconds.
     */
    private val DEFERRED_SCO_RELEASE_MS = 3000L
    private val TWO_HOUR_MS = 7_200_000L
    private val AUTO_SEGMENT_POLL_MS = 5000L
    private val finalizeInProgress = AtomicBoolean(false)
    @Volatile private var finalizeReason = "unknown"
    private val ORPHAN_CLAIM_WINDOW_MS = 172_800_000L
    private val BATTERY_REQ_THROTTLE_MS = 800L
    /**
     * Handler bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Audio focus loss pauses the recording; regaining focus resumes a focus-caused pause.
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // All three loss kinds are handled alike, including the duckable one, so even a brief
            // duck request pauses capture.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Focus changes are expected while the mic is being switched; returning here
                // prevents that switch from pausing the session.
                if (isSwitchingToGlassesMic) {
                    Timber.tag(TAG).i("🎧 AudioFocus lost during glasses mic switch, ignore")
                    return@OnAudioFocusChangeListener
                }
                // Pauses only when a pipeline exists and the session is not already paused, so
                // repeated loss events do not queue duplicate pauses.
                if (capturePipeline != null && !isPaused) {
                    Timber.tag(TAG).w("🎧 AudioFocus lost ($focusChange) → auto pause/seal")
                    enqueuePauseRecording(true)
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Resumes only a focus-caused pause in a live session that is not being
                // force-aborted; a pause without pausedByAudioFocus set stays paused when focus
                // returns.
                if (pausedByAudioFocus && isPaused && sessionStartedAt > 0L && !forceAbortRequested) {
                    Timber.tag(TAG).i("🎧 AudioFocus gained → auto resume after focus pause")
                    enqueueResumeRecording()
                }
            }
        }
    }

    private var capturePipeline: CaptureAudioPipeline? = null

    // File of the current segment
    private var currentFile: File? = null

    /**
     * Each call looks up the private "rec_state" preferences; every key written by persistRecState
     * lives there.
     */
    private fun recSp(): SharedPreferences = getSharedPreferences("rec_state", MODE_PRIVATE)

    // ==============================================================================
    // Elapsed-time helpers
    // ==============================================================================

    /** Recorded elapsed in ms: committed segments plus the running segment. */
    private fun effectiveElapsedMs(nowEr: Long = SystemClock.elapsedRealtime()): Long {
        // Freeze elapsed once finalize starts, so UI/timer does not keep running.
        frozenElapsedMsForFinalize?.let { return it }


        // No active session yields 0 even if leftover counters are nonzero.
        if (sessionStartedAt <= 0L) return 0L
        // Elapsed is computed from:
        // - recordedAccumulatedMs (committed duration of finished segments)
        // - segmentT0Er (elapsedRealtime at current segment start)
        // so time spent paused is not counted.
        val t0 = segmentT0Er
        // A t0 of 0 means no segment is running. Example: accumulated 60000, t0 1000000, now
        // 1005000 gives 65000. A negative difference is clamped to 0.
        val cur = if (t0 > 0L) (nowEr - t0).coerceAtLeast(0L) else 0L
        return (recordedAccumulatedMs + cur).coerceAtLeast(0L)
    }

    // ===== Finalize elapsed freeze =====
    @Volatile private var frozenElapsedMsForFinalize: Long? = null

    /**
     * Moves the running segment's time into the accumulator and zeroes segmentT0Er, so a second
     * call adds nothing and time is never counted twice. Example: t0 2000, now 9500 adds 7500.
     */
    private fun commitCurrentSegmentElapsedLocked() {
        val t0 = segmentT0Er
        if (t0 <= 0L) return
        val now = SystemClock.elapsedRealtime()
        val dt = (now - t0).coerceAtLeast(0L)
        recordedAccumulatedMs += dt
        segmentT0Er = 0L
        Timber.tag(TAG).i("⏱️ commit segment +${dt}ms → accumulated=${recordedAccumulatedMs}ms")
    }

    /**
     * Idempotent: the first call commits the running segment and fixes the value, and later calls
     * return early. From then on effectiveElapsedMs returns this frozen number until
     * persistRecState(false) or clearSessionLocked clears it.
     */
    private fun captureFinalizeElapsedIfNeeded() {
        if (frozenElapsedMsForFinalize != null) return
        if (sessionStartedAt <= 0L) return
        commitCurrentSegmentElapsedLocked()
        frozenElapsedMsForFinalize = recordedAccumulatedMs.coerceAtLeast(0L)
        Timber.tag(TAG).i("🧊 freeze elapsed for finalize: ${frozenElapsedMsForFinalize}ms")
    }

    /**
     * Uses commit(), so the write is on disk before the method returns; apply() would defer it.
     * Stopping (isRecording false) clears the freeze and pendingAutoFinalize first, so the next
     * session starts counting from live values.
     */
    private fun persistRecState(
        isRecording: Boolean,
        startedAt: Long?,
        paused: Boolean = false,
        pausedAtMs: Long = 0L,
        pausedTotal: Long = 0L
    ) {
        // ✅ finalize 完成后 / 录音停止：清理 freeze，避免污染下一次录音的 elapsed 计算
        if (!isRecording) {
            // Cleared before the write below, so the stored pendingAutoFinalize also comes out
            // false.
            pendingAutoFinalize = false
            frozenElapsedMsForFinalize = null
        }

        // Empty when not recording or when no segment file exists yet.
        val currentFilePath = when {
            isRecording && currentFile != null -> currentFile!!.absolutePath
            else -> ""
        }
        // 计算并持久化录音时长（elapsedMs）：录音中按当前分段实时计算，停止后为 0。
        val elapsedNow = if (isRecording) effectiveElapsedMs() else 0L
        // The stored elapsedMs is a snapshot taken at write time, or the frozen value during
        // finalize. stateUpdatedAt and stateElapsedRealtime are taken together so a reader can
        // relate wall-clock time to elapsedRealtime. segmentPaths is joined with newlines, so
        // readers split on "\n".
        recSp().edit()
            .putBoolean("isRecording", isRecording)
            .putLong("startedAt", startedAt ?: 0L)
            .putBoolean("isPaused", paused)
            .putBoolean("pausedByAudioFocus", isRecording && paused && pausedByAudioFocus)
            .putLong("pausedAt", pausedAtMs)
            .putLong("pausedTotalMs", pausedTotal)
            .putLong("recordedAccumulatedMs", if (isRecording) recordedAccumulatedMs else 0L)
            .putLong("segmentT0Er", if (isRecording) segmentT0Er else 0L)
            .putString("sessionId", sessionId)
            .putString("segmentPaths", segmentPaths.joinToString("\n"))
            .putInt("segmentIndex", segmentIndex)
            .putBoolean("usingPhoneMic", usingPhoneMic)
            // 是否曾自动切到眼镜麦克风
            .putBoolean("didAutoSwitchToGlassesMic", didAutoSwitchToGlassesMic)
            .putBoolean("pendingAutoFinalize", isRecording && pendingAutoFinalize)
            .putString("currentFilePath", currentFilePath)
            .putLong("elapsedMs", elapsedNow)
            // We stamp the wall-clock time when this state was written and also mirror it into elapsedRealtime.
            .putLong("stateUpdatedAt", System.currentTimeMillis())
            .putLong("stateElapsedRealtime", SystemClock.elapsedRealtime())
            .commit()

        // ✅ Mirror state into bridge_record SP.
        syncBridgeRecordSp(isRecording, startedAt)
        // Logs the values just persisted, including the accumulator and segment start, for tracing
        // state transitions.
        Timber.tag(TAG).i(
            "💾 rec_state -> isRecording=$isRecording, isPaused=$paused, startedAt=$startedAt, accum=${recordedAccumulatedMs}, t0Er=${segmentT0Er}, segs=${segmentPaths.size}, pendingFinalize=${pendingAutoFinalize}, elapsed=${elapsedNow}"
        )

    }
    /**
     * is_paused comes from the isPaused field rather than from persistRecState's paused argument,
     * and is forced false when not recording.
     */
    private fun syncBridgeRecordSp(isRecording: Boolean, startedAt: Long?) {
        getSharedPreferences("bridge_record", MODE_PRIVATE)
            .edit()
            .putBoolean("is_recording", isRecording)
            .putBoolean("is_paused", if (isRecording) this.isPaused else false)
            .apply {
                // The key is removed, not set to 0, when there is no positive start time, so
                // readers see it as absent.
                if (isRecording && startedAt != null && startedAt > 0L) {
                    putLong("started_at_ms", startedAt)
                } else {
                    remove("started_at_ms")
                }
                putLong("state_updated_at", System.currentTimeMillis())
                commit()
            }
    }

    /**
     * Recording, start and pause values come from the persisted preferences, while elapsedMs,
     * accumulatedMs and segmentT0Er come from live fields. A value of -1 for splitIngestCount
     * means the extra is omitted.
     */
    private fun replyRecState(reason: String, splitIngestCount: Int = -1, sessionIdOverride: String? = null) {
        val isRec = (recSp().getBoolean("isRecording", false))
        // A stored start of 0 becomes null, and the broadcast then carries 0L.
        val startedAt = (recSp().getLong("startedAt", 0L)).takeIf { it > 0L }
        // If stateUpdatedAt is not set, default to "now".
        val lastUpdatedAt = (recSp().getLong("stateUpdatedAt", 0L)).takeIf { it > 0L } ?: System.currentTimeMillis()

        val isPaused = recSp().getBoolean("isPaused", false)
        val pausedAt = recSp().getLong("pausedAt", 0L)
        val pausedTotalMs = recSp().getLong("pausedTotalMs", 0L)

        // elapsedMs 包含当前分段增量
        val elapsedMs = if (isRec) effectiveElapsedMs() else 0L

        // 附带分段统计（便于 UI / 调试）
        val accumulatedMs = if (isRec) recordedAccumulatedMs else 0L
        val segmentT0Er = if (isRec) segmentT0Er else 0L

        // The session id is taken from the override if it is non-blank, then the live field, then
        // the persisted value. A blank result leaves the sessionId extra off the intent.
        val sid = when {
            !sessionIdOverride.isNullOrBlank() -> sessionIdOverride
            sessionId.isNotBlank() -> sessionId
            else -> (recSp().getString("sessionId", "") ?: "")
        }

        // finalize 正在进行时，任何 QUERY/空 reason 都强制回 finalizing
        val outReason = if ((autoFinalizingInProgress || finalizeInProgress.get()) && (reason == "QUERY" || reason.isEmpty())) {
            "finalizing"
        } else {
            // While a finalize is running, a "QUERY" or empty reason is reported as "finalizing";
            // any other reason passes through unchanged.
            reason
        }

        val i = Intent(ACTION_REC_STATE).apply {
            putExtra("isRecording", isRec)
            putExtra("startedAt", startedAt ?: 0L)
            putExtra("stateUpdatedAt", lastUpdatedAt)
            putExtra("isPaused", isPaused)
            putExtra("pausedAt", pausedAt)
            putExtra("pausedTotalMs", pausedTotalMs)
            putExtra("elapsedMs", elapsedMs)

            putExtra("accumulatedMs", accumulatedMs)
            putExtra("segmentT0Er", segmentT0Er)

            putExtra("reason", outReason)
            if (sid.isNotBlank()) putExtra("sessionId", sid)
            // ✅ finalize 期间 / finalize 完成后透传真正来源
            if (outReason == "finalizing") {
                // stopReason is attached only for the finalizing and finalize-result reasons,
                // carrying finalizeReason, which defaults to "unknown".
                putExtra("stopReason", finalizeReason)
            } else if (outReason == "finalize_ok") {
                putExtra("stopReason", finalizeReason)
            } else if (outReason == "onCreate_auto_finalize") {
                putExtra("stopReason", finalizeReason)
            } else if (outReason == "finalize_split_ingest") {
                putExtra("stopReason", finalizeReason)
            } else if (outReason == "finalize_empty") {
                putExtra("stopReason", finalizeReason)
            }
            // 透传切片 ingest 数量
            if (splitIngestCount >= 0) putExtra("splitIngestCount", splitIngestCount)
        }

        // ✅ REC_STATE 定向发送（setPackage）
        sendBroadcast(Intent(i).apply { setPackage(packageName) })
        // ✅ 额外发送一份给另一个应用包
        val bridgePackage = "com.rennorio.dymestyandroid"
        // Each broadcast is a copy of i restricted to one package: first this app, then the named
        // second package. Other apps receive neither.
        sendBroadcast(Intent(i).apply { setPackage(bridgePackage) })
        Timber.tag(TAG).i(
            "📣 replyRecState($outReason): isRecording=$isRec, isPaused=$isPaused, startedAt=$startedAt, elapsedMs=$elapsedMs accum=$accumulatedMs t0Er=$segmentT0Er sid=$sid${if (finalizeReason.isNotBlank() && finalizeReason!="unknown") " STOP_ROOT=$finalizeReason" else ""}${if (splitIngestCount>=0) " splitCount=$splitIngestCount" else ""}"
        )
    }

    /**
     * Resets every session field to its idle value, including usingPhoneMic back to true, and
     * cancels the glasses-switch retry job. The pipeline and file references are dropped without
     * calling anything on them, so any stopping must happen before this.
     */
    private fun clearSessionLocked() {
        sessionId = ""
        sessionStartedAt = 0L
        currentSegmentStartedAt = 0L
        segmentIndex = 0
        segmentPaths.clear()
        isPaused = false
        pausedAt = 0L
        pausedTotalMs = 0L
        pausedByAudioFocus = false
        recordedAccumulatedMs = 0L
        segmentT0Er = 0L

        usingPhoneMic = true

        didAutoSwitchToGlassesMic = false
        pausedWhileUsingPhoneMic = false
        isSwitchingToGlassesMic = false
        glassesSwitchRetryJob?.cancel()
        glassesSwitchRetryJob = null
        glassesSwitchRetryCount = 0
        cancelDeferredScoRelease()
        scoReleasePending.set(false)
        capturePipeline = null
        currentFile = null

        pendingAutoFinalize = false
        autoFinalizingInProgress = false

        // The freeze is cleared so the next session's effectiveElapsedMs computes from live
        // counters again.
        frozenElapsedMsForFinalize = null
    }

}
