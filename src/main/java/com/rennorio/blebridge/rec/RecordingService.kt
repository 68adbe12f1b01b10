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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex
import timber.log.Timber
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import com.rennorio.blebridge.logging.BridgeDailyLog
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import android.os.Process
import com.rennorio.blebridge.ble.BleMonitor
import com.rennorio.blebridge.logging.BridgeTimberBootstrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.ContextCompat
import com.rennorio.blebridge.audio.BridgeAudioRouteHold
import com.rennorio.blebridge.ble.BleConnectionManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import com.rennorio.blebridge.audio.BridgeScoHelper
import com.rennorio.blebridge.audio.BridgeStewardHelper
import java.text.SimpleDateFormat
import java.util.Locale
import android.os.IBinder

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

        /**
         * Only logged by callers; a false result does not stop the start or stop request from
         * being sent.
         */
        private fun canResolveService(ctx: Context): Boolean {
            return try {
                val ri = ctx.packageManager.resolveService(
                    Intent(ctx, RecordingService::class.java),
                    0
                )
                Timber.tag("BleMonitor - BridgeRecService").i("resolveService -> $ri")
                ri != null
            } catch (t: Throwable) {
                Timber.tag("BleMonitor - BridgeRecService").e(t, "%s", "resolveService 异常: ${t.message}")
                false
            }
        }

        fun startRecording(context: Context) {
            val tag = "BleMonitor - BridgeRecService"
            Timber.tag(tag).i("startRecording(): 入口, ctx=${context.packageName}")
            val canResolve = canResolveService(context)
            Timber.tag(tag).i("startRecording(): canResolveService=$canResolve")

            // A live instance takes the request directly, and no intent is sent.
            val inst = instanceRef?.get()
            if (inst != null) {
                Timber.tag(tag).i("startRecording(): 通过实例排队（IO线程）")
                inst.enqueueStartRecording()
                return
            }

            Timber.tag(tag).i("startRecording(): 通过 Intent 启动 Service")
            // Android expects a service started this way to call startForeground soon after it
            // starts.
            context.startForegroundService(Intent(context, RecordingService::class.java).apply {
                action = "com.rennorio.blebridge.action.START_RECORD"
            })
        }

        fun stopRecording(context: Context, reason: String = "stopRecording_unspecified") {
            val tag = "BleMonitor - BridgeRecService"
            Timber.tag(tag).w("stopRecording(): STOP_ROOT=$reason ctx=${context.packageName}")
            val canResolve = canResolveService(context)
            Timber.tag(tag).i("stopRecording(): canResolveService=$canResolve")

            val inst = instanceRef?.get()
            if (inst != null) {
                Timber.tag(tag).i("stopRecording(): 通过实例排队（IO线程） STOP_ROOT=$reason")
                inst.enqueueStopRecording(reason)
                return
            }

            Timber.tag(tag).i("stopRecording(): 通过 Intent 通知 Service 停止录音 STOP_ROOT=$reason")
            // A stop request is also a foreground start, so it can create the service when none is
            // running.
            context.startForegroundService(Intent(context, RecordingService::class.java).apply {
                action = "com.rennorio.blebridge.action.STOP_RECORD"
                putExtra("stopReason", reason)
            })
        }

        /**
         * Always sent as an intent, even when an instance is alive; a failure is only logged.
         */
        fun tryResumeAfterAudioFocusPause(context: Context) {
            val intent = Intent(context, RecordingService::class.java).apply {
                action = "com.rennorio.blebridge.action.TRY_RESUME_AUDIO_FOCUS_PAUSE"
            }
            runCatching { context.startForegroundService(intent) }
                .onFailure { Timber.tag("BridgeRecService").w("tryResumeAfterAudioFocusPause failed: ${it.message}") }
        }

        fun requestSwitchToGlassesMicIfNeeded(context: Context) {
            val inst = instanceRef?.get()
            if (inst != null) {
                Timber.tag("BleMonitor - BridgeRecService").i("requestSwitchToGlassesMicIfNeeded: via instance")
                inst.enqueueSwitchToGlassesMic()
                return
            }
            // Without an instance, the persisted isRecording flag decides whether starting the
            // service is worthwhile.
            val prefs = context.applicationContext.getSharedPreferences("rec_state", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("isRecording", false)) {
                Timber.tag("BleMonitor - BridgeRecService").i("requestSwitchToGlassesMicIfNeeded: no active session")
                return
            }

            Timber.tag("BleMonitor - BridgeRecService").i("requestSwitchToGlassesMicIfNeeded: via Intent")
            context.startForegroundService(
                Intent(context, RecordingService::class.java).apply {
                    action = "com.rennorio.blebridge.action.SWITCH_TO_GLASSES_MIC"
                }
            )
        }

        /**
         * Always sent as an intent; a failure is logged with its exception and not rethrown.
         */
        fun requestForceAbortMerge(context: Context, reason: String = "logout_force_exit") {
            val intent = Intent(context, RecordingService::class.java).apply {
                action = "com.rennorio.blebridge.action.FORCE_ABORT_MERGE"
                putExtra("stopReason", reason)
            }
            runCatching { context.startForegroundService(intent) }.onFailure {
                Timber.tag("BridgeRecService").e(it, "%s", "requestForceAbortMerge failed: ${it.message}")
            }
        }

        /**
         * A live instance gets the event queued; otherwise the service is started only if the
         * stored flags say a recording is active.
         */
        fun onGlassesDisconnectedDuringRecording(context: Context) {
            val inst = instanceRef?.get()
            if (inst != null) {
                Timber.tag("BleMonitor - BridgeRecService").i("onGlassesDisconnectedDuringRecording: via instance → 切手机麦（不断录）")
                inst.enqueueGlassesDisconnected()
                return
            }
            val prefs = context.applicationContext.getSharedPreferences("rec_state", Context.MODE_PRIVATE)
            val isRec = prefs.getBoolean("isRecording", false)
            val isPaused = prefs.getBoolean("isPaused", false)
            // isPaused and pendingAutoFinalize are read only to be logged here and do not change
            // which path runs.
            val pendingFin = prefs.getBoolean("pendingAutoFinalize", false)
            if (!isRec) {
                Timber.tag("BleMonitor - BridgeRecService").i("onGlassesDisconnectedDuringRecording: no active session")
                return
            }
            val tag = "BleMonitor - BridgeRecService"
            Timber.tag(tag).w(
                "onGlassesDisconnectedDuringRecording: Service 未存活，将 startService；isRecording=$isRec isPaused=$isPaused pendingAutoFinalize=$pendingFin；" +
                    "若未暂停/有 pending，onCreate 可能走 STOP_ROOT=onCreate_auto_finalize（不是切手机麦）"
            )
            context.startForegroundService(
                Intent(context, RecordingService::class.java).apply {
                    action = "com.rennorio.blebridge.action.GLASSES_DISCONNECTED"
                }
            )
        }
}


    // 统一 TAG：用于所有录音链路日志过滤
    internal val TAG = "BleMonitor - BridgeRecService"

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
    internal var sessionStartedAt = 0L

    /**
     * A value of 0 or less means no segment has started yet; the loop also compares it with a
     * saved snapshot to notice that the segment changed.
     */
    private var currentSegmentStartedAt = 0L


    /**
     * Zero for the first segment of a session, incremented once per resumed segment.
     */
    private var segmentIndex = 0            // current segment number

    /**
     * Kept in recording order without duplicates, because recovery fills it from a LinkedHashSet.
     */
    private val segmentPaths = mutableListOf<String>()

    /**
     * Volatile because the audio focus listener reads this flag on whatever thread delivers focus
     * callbacks.
     */
    @Volatile private var isPaused = false

    /**
     * Wall-clock milliseconds; when no positive value was saved, recovery stamps the current time.
     */
    private var pausedAt = 0L

    /**
     * Accumulated paused time, passed unchanged to persistRecState on every switch, so a new
     * segment does not reset it.
     */
    private var pausedTotalMs = 0L
    // Paused because of audio focus loss; auto-resumed when focus is regained.
    @Volatile private var pausedByAudioFocus = false


    /**
     * Recovery resets this to false, so a restored session starts without a pending manual stop.
     */
    @Volatile private var manualStopRequested: Boolean = false

    // force-abort flag
    @Volatile private var forceAbortRequested: Boolean = false


    // ====== SCO / 麦克风 ======
    @Volatile internal var usingPhoneMic = true //录音是否是从手机端拾音


    /** true = already switched to the glasses mic in this session. */
    @Volatile internal var didAutoSwitchToGlassesMic: Boolean = false
    /**
     * Sum of committed segment durations in milliseconds; in the shown code only
     * commitCurrentSegmentElapsedLocked adds to it, and clearSessionLocked resets it.
     */
    private var recordedAccumulatedMs = 0L
    /** 当前分段开始时刻 SystemClock.elapsedRealtime()*/
    private var segmentT0Er: Long = 0L

    /** 自动暂停发生时所用的麦（true=手机麦） */
    @Volatile private var pausedWhileUsingPhoneMic = false // true when paused while still on phone mic
    // Set while switching to glasses mic; audio focus loss is ignored meanwhile.
    @Volatile private var isSwitchingToGlassesMic = false

    /**
     * Counts the retries scheduled in the current attempt sequence; it is capped at two and reset
     * to zero by a successful switch or a glasses disconnect.
     */
    internal var glassesSwitchRetryCount: Int = 0
    private var glassesSwitchRetryJob: Job? = null

    @Volatile private var lastScoReady: Boolean = false

    private var bluetoothAdapter: BluetoothAdapter? = null

    private var audioFocusRequest: AudioFocusRequest? = null
    private lateinit var audioManager: AudioManager

    /**
     * Raised together with pendingAutoFinalize when recovery picks auto-finalize, and cleared when
     * it restores a paused session.
     */
    @Volatile private var autoFinalizingInProgress = false

    /**
     * startRecordingWork launches the loop only while this is null, so one loop serves every
     * segment of a session.
     */
    private var autoSegmentJob: Job? = null
    private var deferredScoReleaseJob: Job? = null

    /**
     * Read just before the pipeline starts; when false, ensureMicrophoneFgs is called again and a
     * false result aborts the start through the catch block.
     */
    @Volatile private var fgsMicOk = false

    /** Задача финализации, запущенная последним STOP. */
    private var finalizeJob: Job? = null
    private var lastBatteryRequestAt = 0L

    /**
     * While true, startAsForegroundSafe keeps the microphone type even when it is called with
     * ConnectedDevice. demoteToConnectedDeviceIfIdle is where it is reset.
     */
    @Volatile private var micFgsHold = false

    /**
     * Destroy sets this when the session was actively recording, and recovery reads the
     * "pendingAutoFinalize" key as one of three triggers for auto-finalizing.
     */
    @Volatile private var pendingAutoFinalize = false

    // Whether a deferred Bluetooth SCO release is pending.
    private val scoReleasePending = AtomicBoolean(false)
    /**
     * TWO_HOUR_MS is 2 hours and ORPHAN_CLAIM_WINDOW_MS is 48 hours, both in milliseconds.
     */
    private val DEFERRED_SCO_RELEASE_MS = 3000L
    private val TWO_HOUR_MS = 7_200_000L
    private val AUTO_SEGMENT_POLL_MS = 5000L

    /**
     * The STOP branch checks this together with finalizeJob before it launches another finalize,
     * so a stop that arrives during a finalize is only logged.
     */
    private val finalizeInProgress = AtomicBoolean(false)

    /**
     * Recovery records all three triggers here, e.g.
     * "onCreate_auto_finalize:pendingFlag=false,wasPaused=true,rebooted=true".
     */
    @Volatile private var finalizeReason = "unknown"

    /**
     * Largest gap in milliseconds allowed between a file's last-modified time and the anchor for a
     * conservative orphan claim.
     */
    private val ORPHAN_CLAIM_WINDOW_MS = 172_800_000L

    /**
     * Example: a request at 1000 ms followed by one at 1250 ms gives 250 < 300, so the second is
     * skipped; one at 1300 ms passes.
     */
    private val BATTERY_REQ_THROTTLE_MS = 800L
    /**
     * Handler bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Background work of the service (start/stop/pause/resume/finalize, level sampler).
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var levelJob: Job? = null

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


    /**
     * Non-null only while a segment is being written; destroy seals only in that case, and
     * recovery always sets it to null.
     */
    internal var capturePipeline: CaptureAudioPipeline? = null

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

    /*
     * Keeps a recording session alive across service death by saving it as paused and later either
     * resuming it or marking it for automatic finalization. When the service is destroyed,
     * snapshotSessionAsPausedForDeath seals the live segment under recMutex and writes the session to
     * shared preferences as paused. On the next create, tryRecoverSessionFromSp reads that state,
     * rebuilds the segment list from disk with help from collectOrphanSegmentPaths, and chooses
     * between resuming and auto-finalizing. The volatile flags and counters below are the state both
     * paths read and write, and recFgsLog copies log lines into the daily log file.
     */

    /**
     * 从 SP 还原录音会话（总以暂停状态还原）。
     * 返回 "onCreate_auto_finalize" / "onCreate_restore_paused"；无可恢复会话时返回 null。
     */
    private fun tryRecoverSessionFromSp(): String? {
        val p = recSp()
        val wasRecording = p.getBoolean("isRecording", false)
        val persistedStartedAt = p.getLong("startedAt", 0L)
        // A leftover isRecording flag with no positive start time counts as no session.
        if (!wasRecording || persistedStartedAt <= 0L) return null

        val pendingFinalize = p.getBoolean("pendingAutoFinalize", false)
        val wasPaused = p.getBoolean("isPaused", false)
        val id = p.getString("sessionId", "").orEmpty()
        val segCsv = p.getString("segmentPaths", "").orEmpty()
        // Paths are stored one per line; blank entries, missing files and zero-byte files are
        // dropped, and the mutable set lets orphans be appended later.
        val segSet = segCsv.split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { File(it) }
            .filter { it.exists() && it.length() > 0L }
            .map { it.absolutePath }
            .toCollection(LinkedHashSet())

        val stateUpdatedAt = p.getLong("stateUpdatedAt", 0L)
        // The -1 default marks a missing key and selects the wall-clock fallback below.
        val storedElapsedRealtime = p.getLong("stateElapsedRealtime", -1L)
        val nowElapsedRealtime = SystemClock.elapsedRealtime()
        // 有存下的 elapsedRealtime 时看它是否回退；否则看状态时间是否早于估算的开机时刻
        val rebootedSinceState = if (storedElapsedRealtime >= 0L) {
            // Example: saved 5,000,000 and now 120,000 means the monotonic clock restarted. In the
            // fallback, wall time 1,000,000,000 with 200,000 elapsed puts boot at 999,800,000, so
            // a state saved at 999,700,000 counts as rebooted.
            nowElapsedRealtime < storedElapsedRealtime
        } else {
            stateUpdatedAt > 0L &&
                stateUpdatedAt < System.currentTimeMillis() - nowElapsedRealtime
        }
        // Only a session that was already paused within the same boot, with no pending flag, is
        // resumed; all other cases are finalized.
        val shouldAutoFinalizeOnOpen =
            pendingFinalize || !wasPaused || rebootedSinceState

        // The hint is checked here only for non-blankness, and its file is checked later during
        // orphan claiming.
        if (id.isEmpty() && segSet.isEmpty() && p.getString("currentFilePath", "").isNullOrBlank()) {
            Timber.tag(TAG).w("♻️ restore: isRecording but no sessionId/paths")
            return null
        }

        // A lost id becomes the first 16 hex characters of a random UUID with the dashes removed.
        val restoredId = id.ifEmpty {
            UUID.randomUUID().toString().replace("-", "").take(16)
        }
        val hintPath = p.getString("currentFilePath", "").orEmpty().ifBlank { null }

        // 在 SP 记录的段之外，从磁盘认领孤儿段
        val conservativeClaim = segSet.isEmpty()
        val orphanPaths = collectOrphanSegmentPaths(
            sessionId = restoredId,
            known = segSet,
            currentFileHint = hintPath,
            stateUpdatedAt = stateUpdatedAt,
            allowConservativeClaim = conservativeClaim,
        )
        segSet.addAll(orphanPaths)

        // An id alone is not enough; with no playable file after claiming, the session is dropped.
        if (segSet.isEmpty()) {
            Timber.tag(TAG).w("♻️ restore: isRecording but no playable segment files on disk")
            return null
        }

        sessionId = restoredId
        sessionStartedAt = persistedStartedAt
        segmentPaths.clear()
        segmentPaths.addAll(segSet)
        val persistedIdx = p.getInt("segmentIndex", (segSet.size - 1).coerceAtLeast(0))
        // The index is never below the last position, e.g. a saved value of 1 with 4 segments
        // becomes 3.
        segmentIndex = persistedIdx.coerceAtLeast(segSet.size - 1)
        pausedTotalMs = p.getLong("pausedTotalMs", 0L).coerceAtLeast(0L)
        recordedAccumulatedMs = p.getLong("recordedAccumulatedMs", -1L).let { acc ->
            if (acc < 0L) p.getLong("elapsedMs", 0L).coerceAtLeast(0L) else acc
        }
        segmentT0Er = 0L
        usingPhoneMic = p.getBoolean("usingPhoneMic", true)
        didAutoSwitchToGlassesMic = false
        pausedWhileUsingPhoneMic = usingPhoneMic
        val restoredPausedAt = p.getLong("pausedAt", 0L)
        capturePipeline = null
        currentFile = null
        currentSegmentStartedAt = 0L
        manualStopRequested = false

        isPaused = true
        pausedAt = if (restoredPausedAt > 0L) restoredPausedAt else System.currentTimeMillis()
        // The audio-focus cause carries over only if the session was already paused before death;
        // a session that was recording is restored paused without that cause.
        pausedByAudioFocus = wasPaused && p.getBoolean("pausedByAudioFocus", false)

        val wallNowRecover = System.currentTimeMillis()
        // Estimated wall-clock boot time, used only in the log lines.
        val bootApprox = wallNowRecover - nowElapsedRealtime
        val effNowRecover = effectiveElapsedMs()
        Timber.tag(TAG).w(
            "♻️ RECOVER_DECISION id=${this.sessionId} rebooted=$rebootedSinceState shouldAutoFinalize=$shouldAutoFinalizeOnOpen " +
                "sessionStart=${formatWallClock(persistedStartedAt)} pausedAt=${formatWallClock(pausedAt)} " +
                "stateUpdatedAt=${formatWallClock(stateUpdatedAt)} bootApprox=${formatWallClock(bootApprox)} " +
                "recoverNow=${formatWallClock(wallNowRecover)} storedEr=$storedElapsedRealtime nowEr=$nowElapsedRealtime " +
                "wasPaused=$wasPaused pendingFinalize=$pendingFinalize elapsedMs=$effNowRecover " +
                "accumMs=$recordedAccumulatedMs pausedTotalMs=$pausedTotalMs segs=${segmentPaths.size}",
        )

        // The session is saved again as recording and paused before returning, and the returned
        // string tells the caller which path was taken.
        if (shouldAutoFinalizeOnOpen) {
            pendingAutoFinalize = true
            autoFinalizingInProgress = true
            persistRecState(
                isRecording = true,
                startedAt = sessionStartedAt,
                paused = true,
                pausedAtMs = pausedAt,
                pausedTotal = pausedTotalMs,
            )
            finalizeReason = "onCreate_auto_finalize:pendingFlag=$pendingFinalize,wasPaused=$wasPaused,rebooted=$rebootedSinceState"
            captureFinalizeElapsedIfNeeded()
            Timber.tag(TAG).w(
                "♻️ STOP_ROOT=$finalizeReason id=${this.sessionId} segs=${segmentPaths.size} " +
                    "sessionStart=${formatWallClock(sessionStartedAt)} pausedAt=${formatWallClock(pausedAt)} " +
                    "recoverNow=" + formatWallClock(wallNowRecover) + " bootApprox=" + formatWallClock(bootApprox) +
                    " （非暂停死亡/pending/关机重启 → 自动入库；不是断连切手机麦）",
            )
            return "onCreate_auto_finalize"
        }

        pendingAutoFinalize = false
        autoFinalizingInProgress = false
        persistRecState(
            isRecording = true,
            startedAt = sessionStartedAt,
            paused = true,
            pausedAtMs = pausedAt,
            pausedTotal = pausedTotalMs,
        )
        Timber.tag(TAG).i(
            "♻️ restored paused session id=${this.sessionId} segs=${segmentPaths.size} " +
                "sessionStart=${formatWallClock(sessionStartedAt)} pausedAt=${formatWallClock(pausedAt)} " +
                "recoverNow=${formatWallClock(wallNowRecover)} " +
                "accum=$recordedAccumulatedMs elapsed=$effNowRecover byAudioFocus=$pausedByAudioFocus（进程死亡未重启，可续录）",
        )
        if (pausedByAudioFocus) requestAudioFocus()
        return "onCreate_restore_paused"
    }

    /**
     * 认领不在 [known] 中的孤儿段：先看 currentFileHint；若允许保守认领且尚无任何段，
     * 再从 recordings 目录认领修改时间在 [stateUpdatedAt] 附近窗口内的可播放 m4a 段。
     */
    private fun collectOrphanSegmentPaths(
        sessionId: String,
        known: Set<String>,
        currentFileHint: String?,
        stateUpdatedAt: Long,
        allowConservativeClaim: Boolean,
    ): List<String> {
        // Insertion order keeps the hint first, followed by disk files sorted by modification
        // time.
        val claimed = LinkedHashSet<String>()
        // A file is claimed only if it is new to both sets, exists, is non-empty and passes
        // RecordingSegmentMerger.isPlayableAacM4a.
        fun tryAdd(file: File?, reason: String) {
            val path = file?.absolutePath ?: return
            if (known.contains(path) || claimed.contains(path)) return
            if (!file.exists() || file.length() <= 0L) return
            if (!RecordingSegmentMerger.isPlayableAacM4a(file)) {
                Timber.tag(TAG).w("♻️ orphan skip unplayable ($reason): ${file.name}")
                return
            }
            claimed.add(path)
            Timber.tag(TAG).i("♻️ orphan claim ($reason): ${file.name} size=${file.length()}")
        }
        tryAdd(currentFileHint?.takeIf { it.isNotBlank() }?.let { File(it) }, "currentFilePath")

        val recDir = File(getExternalFilesDir(null), "recordings")
        // The directory scan runs only when it is allowed, the hint claimed nothing, and no
        // segment is known.
        if (allowConservativeClaim && claimed.isEmpty() && known.isEmpty() && recDir.isDirectory) {
            // Without a saved state time, files near the current time are matched instead.
            val anchor = if (stateUpdatedAt > 0L) stateUpdatedAt else System.currentTimeMillis()
            // Merged outputs and "_head_tmp_" files are excluded. A file modified 3,000 ms before
            // the anchor has a distance of 3,000 and is kept only if the window is at least that
            // large.
            recDir.listFiles()
                ?.asSequence()
                ?.filter { f ->
                    f.isFile &&
                        isLocalRecordingDiskName(f.name) &&
                        f.name.endsWith(".m4a") &&
                        !f.name.contains("_merged") &&
                        !f.name.contains("_head_tmp_")
                }
                ?.filter { f -> kotlin.math.abs(f.lastModified() - anchor) <= ORPHAN_CLAIM_WINDOW_MS }
                ?.sortedBy { it.lastModified() }
                ?.toList()
                .orEmpty()
                .forEach { f -> tryAdd(f, "conservative") }
        }
        return claimed.toList()
    }

    /**
     * 服务销毁时封口当前段，并把会话存为暂停状态，供下次 onCreate [tryRecoverSessionFromSp] 恢复或自动入库；
     * 无有效会话时清空状态。
     */
    private fun snapshotSessionAsPausedForDeath() {
        try {
            // runBlocking holds the calling thread until the locked snapshot finishes, so
            // destruction continues only after the state is saved.
            runBlocking {
                recMutex.withLock {
                    // Computed before isPaused is changed below, so it reflects whether recording
                    // was live at destroy time.
                    val wasActive = !isPaused && sessionStartedAt > 0L
                    if (capturePipeline != null) {
                        sealCurrentSegmentLocked("onDestroy")
                    }
                    // With no start time or no segment, nothing is worth restoring, so the state
                    // is cleared and saved as not recording.
                    if (sessionStartedAt <= 0L || segmentPaths.isEmpty()) {
                        clearSessionLocked()
                        persistRecState(isRecording = false, startedAt = null)
                        replyRecState("onDestroy_idle")
                        return@withLock
                    }
                    val now = System.currentTimeMillis()
                    // An active session is paused now, while an already-paused one keeps its
                    // original pausedAt unless that was never set.
                    if (!isPaused) {
                        isPaused = true
                        pausedAt = now
                    } else if (pausedAt <= 0L) {
                        pausedAt = now
                    }
                    // Active session => next onCreate may auto-finalize.
                    pendingAutoFinalize = wasActive
                    persistRecState(
                        isRecording = true,
                        startedAt = sessionStartedAt,
                        paused = true,
                        pausedAtMs = pausedAt,
                        pausedTotal = pausedTotalMs,
                    )
                    replyRecState(if (wasActive) "onDestroy_pending_finalize" else "onDestroy_paused")
                    Timber.tag(TAG).w(
                        "♻️ onDestroy snapshot STOP_HINT=${if (wasActive) "next_onCreate_may_auto_finalize" else "next_onCreate_restore_paused_unless_reboot"} " +
                            "segs=${segmentPaths.size} pendingAutoFinalize=$pendingAutoFinalize wasActive=$wasActive",
                    )
                }
            }
        } catch (t: Throwable) {
            // Any failure is logged and swallowed so that service destruction still goes on.
            Timber.tag(TAG).e(t, "%s", "onDestroy snapshot failed: ${t.message}")
        }
    }

    /**
     * "E" and "W" choose error and warning, and any other level logs as info. The daily-log copy
     * appends the stack trace cut to 4,000 characters.
     */
    private fun recFgsLog(level: String, msg: String, t: Throwable? = null) {
        when (level) {
            "E" -> if (t != null) Timber.tag(TAG).e(t, "%s", msg) else Timber.tag(TAG).e(msg)
            "W" -> Timber.tag(TAG).w(msg)
            else -> Timber.tag(TAG).i(msg)
        }
        val out = if (t != null) "$msg | ${t.stackTraceToString().take(4_000)}" else msg
        BridgeDailyLog.append(applicationContext, level, TAG, out)
    }

    /*
     * Runs as an Android service that takes intents with action strings and turns each one into
     * recording-session, BLE-monitor or state-reply work. onCreate uses the companion createdOnce flag
     * so a repeated creation is ignored. Otherwise it keeps a weak instance reference and either
     * recovers a persisted session or resets to idle. onDestroy releases audio resources, snapshots
     * the session and clears that flag so the next creation runs in full. onStartCommand dispatches on
     * the action and always returns START_STICKY, sending longer work to serviceScope on
     * Dispatchers.IO. The volatile and atomic flags are shared between the main thread and those
     * background jobs.
     */

    override fun onCreate() {
        super.onCreate()
        BridgeTimberBootstrap.plant(this)
        // 先进入前台，再判断是否重复创建
        startAsForegroundSafe()
        // compareAndSet succeeds only for the first creation, or the first after onDestroy resets
        // the flag; a duplicate still enters the foreground above but skips all setup below.
        if (!createdOnce.compareAndSet(false, true)) {
            Timber.tag(TAG).i("onCreate() 被重复触发，已忽略（幂等防抖）")
            return
        }
        instanceRef = WeakReference(this)
        recFgsLog(
            "I",
            "FGS_SERVICE_CREATE pid=${Process.myPid()} uid=${Process.myUid()}",
        )
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A non-null result is a reason string that is sent as the state reply; null means there
        // is no session to resume.
        val recovered = tryRecoverSessionFromSp()
        if (recovered != null) {
            replyRecState(recovered)
            // Only this exact recovered value starts an automatic finalize; any other recovered
            // value only sends the state reply.
            if (recovered == "onCreate_auto_finalize") {
                // 恢复出的会话需要自动收尾
                serviceScope.launch(Dispatchers.IO) {
                    try {
                        finalizeSessionWork(reason = finalizeReason.ifBlank { "onCreate_auto_finalize" })
                    } catch (t: Throwable) {
                        Timber.tag(TAG).e(t, "%s", "onCreate auto finalize failed: ${t.message}")
                    } finally {
                        // Runs whether the finalize returned or threw, so this flag is always
                        // cleared when the job ends.
                        autoFinalizingInProgress = false
                    }
                }
            }
        } else {
            // With nothing recovered, the session is cleared and the idle state is persisted
            // before the reply, so a listener never sees idle while stale data remains.
            clearSessionLocked()
            persistRecState(false, null)
            replyRecState("onCreate_idle")
        }
    }

    override fun onDestroy() {
        recFgsLog(
            "W",
            "FGS_DESTROY pid=${Process.myPid()} session=$sessionStartedAt paused=$isPaused " +
                "清理资源（会话落盘；非暂停/跨 reboot 下次自动 finalize）",
        )
        // Cancels the deferred SCO release first, so releaseBluetoothSCO below is the last release
        // for this instance.
        cancelDeferredScoRelease()
        scoReleasePending.set(false)
        releaseBluetoothSCO()
        abandonAudioFocus()
        mainHandler.removeCallbacksAndMessages(null)
        cancelAutoSegmentLoop()
        serviceScope.cancel()
        snapshotSessionAsPausedForDeath()
        instanceRef = null
        // Reset just before super.onDestroy so that a later onCreate in the same process passes
        // the compareAndSet guard.
        createdOnce.set(false)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Timber.tag(TAG)
            .i("onStartCommand() action=${action}, flags=$flags, startId=$startId, pid=${android.os.Process.myPid()}")

        // The two stop actions skip this foreground call; every other action, including a null
        // intent, makes it before dispatch.
        if (action != "com.rennorio.blebridge.action.STOP" && action != "com.rennorio.blebridge.action.STOP_RECORD") {
            startAsForegroundSafe()
        }

        when (action) {
            "com.rennorio.blebridge.action.START" -> {
                logEnv("ACTION_START")
                startAsForegroundSafe()
                // START_STICKY asks the system to restart the service after it is killed; on such
                // a restart the intent is null and falls into the else branch.
                return START_STICKY
            }

            "com.rennorio.blebridge.action.STOP" -> {
                val stopReason = intent?.getStringExtra("stopReason") ?: "action_stop"
                logEnv("ACTION_STOP reason=$stopReason")
                // While a forced abort is pending, a plain STOP changes nothing and starts no
                // finalize.
                if (forceAbortRequested) {
                    Timber.tag(TAG).i("🏁 ACTION_STOP ignored (force abort)")
                    return START_STICKY
                }
                cancelAutoSegmentLoop()
                captureFinalizeElapsedIfNeeded()
                replyRecState("finalizing")
                // 没有进行中的收尾时才启动新的收尾任务
                if (!finalizeInProgress.get() &&
                    finalizeJob?.isActive != true
                ) {
                    // stopForeground and stopSelf run only after finalizeSessionWork returns
                    // normally inside this job.
                    finalizeJob = serviceScope.launch(Dispatchers.IO) {
                        finalizeSessionWork(stopReason)
                        recFgsLog("I", "FGS_STOP reason=$stopReason via=ACTION_STOP")
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                } else {
                    Timber.tag(TAG).i("🏁 ACTION_STOP: finalize already in progress reason=$stopReason")
                }
                return START_STICKY
            }

            "com.rennorio.blebridge.action.FORCE_ABORT_MERGE" -> {
                val stopReason = intent?.getStringExtra("stopReason") ?: "force_abort_merge"
                logEnv("ACTION_FORCE_ABORT_MERGE reason=$stopReason")
                // Unlike STOP, this branch neither cancels the auto-segment loop nor checks the
                // in-progress flags here; all of its work is queued.
                enqueueForceAbortMerge(stopReason)
                return START_STICKY
            }

            "com.rennorio.blebridge.action.STOP_RECORD" -> {
                // Unlike STOP, this branch has no forceAbortRequested check, and it hands the stop
                // to enqueueStopRecording instead of finalizing here.
                val stopReason = intent?.getStringExtra("stopReason") ?: "action_stop_record"
                logEnv("ACTION_STOP_RECORD reason=$stopReason")
                cancelAutoSegmentLoop()
                captureFinalizeElapsedIfNeeded()
                replyRecState("finalizing")
                enqueueStopRecording(reason = stopReason)
                return START_STICKY
            }

            "com.rennorio.blebridge.action.LOSS_SCREEN_NOTIFY" -> {
                Timber.tag(TAG).i("📨 收到 LossScreen 通知：com.rennorio.blebridge.action.LOSS_SCREEN_NOTIFY")
                try {
                    // All three monitor calls share one try, so if an earlier call throws, the
                    // later ones are skipped and only an error is logged.
                    BleMonitor.start(this)
                    BleMonitor.updateThresholdFromCurrentRssi(this)
                    BleMonitor.resetAlertThrottle("calibration_success")
                } catch (t: Throwable) {
                    Timber.tag(TAG).e(t, "%s", "❌ 处理 LossScreen 通知失败: ${t.message}")
                }
                return START_STICKY
            }

            "com.rennorio.blebridge.action.REQUEST_BATTERY" -> {
                try {
                    // A failure here is logged as a warning only; the throttle check and battery
                    // request still run.
                    BleMonitor.start(this)
                } catch (t: Throwable) {
                    Timber.tag(TAG).w(t, "%s", "BleMonitor.start() 异常: ${t.message}")
                }
                val now = System.currentTimeMillis()
                if (now - lastBatteryRequestAt < BATTERY_REQ_THROTTLE_MS) {
                    Timber.tag(TAG).d("⚠️ 跳过电量请求（节流）：${now - lastBatteryRequestAt}ms")
                    return START_STICKY
                }
                // The timestamp is stored before the request is sent, so a request that then
                // throws still starts the throttle window.
                lastBatteryRequestAt = now
                Timber.tag(TAG)
                    .i("🔋 下发电量请求 → BleConnectionManager.requestBattery()/sendCommand(0x02)")
                try {
                    BleMonitor.requestBattery()
                } catch (t: Throwable) {
                    Timber.tag(TAG).e(t, "%s", "❌ 下发电量请求失败: ${t.message}")
                }
                return START_STICKY
            }

            "com.rennorio.blebridge.action.GLASSES_DISCONNECTED" -> {
                logEnv(
                    "ACTION_GLASSES_DISCONNECTED (期望切手机麦；若刚走完 onCreate_auto_finalize 则不会续录)",
                )
                enqueueGlassesDisconnected()
                return START_STICKY
            }

            "com.rennorio.blebridge.action.START_RECORD" -> {
                logEnv("ACTION_START_RECORD")
                startAsForegroundSafe()
                enqueueStartRecording()
                return START_STICKY
            }

            "com.rennorio.blebridge.action.PAUSE_RECORD" -> {
                logEnv("ACTION_PAUSE_RECORD")
                startAsForegroundSafe()
                enqueuePauseRecording(byAudioFocus = false)
                return START_STICKY
            }

            "com.rennorio.blebridge.action.TRY_RESUME_AUDIO_FOCUS_PAUSE" -> {
                logEnv("ACTION_TRY_RESUME_AUDIO_FOCUS_PAUSE")
                // Auto-resume happens only if the pause came from audio focus, the service is
                // still paused, a session exists and no forced abort is pending; otherwise it only
                // logs.
                if (pausedByAudioFocus && isPaused && sessionStartedAt > 0 && !forceAbortRequested) {
                    Timber.tag(TAG).i("🎧 foreground → try auto resume after audio-focus pause")
                    startAsForegroundSafe()
                    enqueueResumeRecording()
                } else {
                    Timber.tag(TAG).d(
                        "🎧 foreground resume skip byFocus=$pausedByAudioFocus paused=$isPaused session=$sessionStartedAt",
                    )
                }
                return START_STICKY
            }

            "com.rennorio.blebridge.action.RESUME_RECORD" -> {
                logEnv("ACTION_RESUME_RECORD")
                startAsForegroundSafe()
                enqueueResumeRecording()
                return START_STICKY
            }

            "com.rennorio.blebridge.action.SWITCH_TO_GLASSES_MIC" -> {
                logEnv("ACTION_SWITCH_TO_GLASSES_MIC")
                startAsForegroundSafe()
                enqueueSwitchToGlassesMic()
                return START_STICKY
            }

            "com.rennorio.blebridge.action.QUERY_REC_STATE" -> {
                Timber.tag(TAG).i("ACTION_QUERY_REC_STATE → will reply state")
                // Replies with the current state without entering the foreground again beyond the
                // call above.
                replyRecState("QUERY")
                return START_STICKY
            }

            else -> {
                // Also handles a null intent or any unknown action: the BLE monitor is started,
                // the foreground is entered and the state is replied.
                logEnv("NO_ACTION")
                try {
                    BleMonitor.start(this)
                } catch (t: Throwable) {
                    Timber.tag(TAG).w(t, "%s", "启动 BleMonitor 异常: ${t.message}")
                }
                startAsForegroundSafe()
                replyRecState("NO_ACTION")
                return START_STICKY
            }
        }
    }

    private fun enqueueStartRecording() {
        // The start work runs on an IO coroutine, so onStartCommand returns START_STICKY without
        // waiting for it.
        serviceScope.launch(Dispatchers.IO) {
            startRecordingWork(false)
        }
    }

    /*
     * Runs a recording session's stop and abort paths and hands pause, resume, microphone switching
     * and disconnect handling to background coroutines on serviceScope. A normal STOP starts one
     * finalize job unless a finalize or force abort is already running. A force abort sets its flags
     * at once, cancels that job and then, under recMutex, seals the current segment and deletes every
     * tracked file before clearing state and stopping the foreground service. The volatile flags are
     * read without the mutex, so a request is seen before any queued coroutine gets the lock.
     */

    private fun enqueueStopRecording(reason: String) {
        if (forceAbortRequested) {
            Timber.tag(TAG).i("🏁 ignore STOP (force abort in progress) reason=$reason")
            return
        }
        // A STOP starts work when nothing has run yet, or when an earlier job has finished and the
        // flag is false: then neither branch matches and a new job is launched.
        if (!finalizeInProgress.get() && finalizeJob == null) {
            // OK
        } else if (finalizeInProgress.get() || (finalizeJob?.isActive == true)) {
            Timber.tag(TAG).i("🏁 finalize already in progress → ignore duplicate STOP reason=$reason")
            // повторно сообщаем состояние finalizing
            captureFinalizeElapsedIfNeeded()
            replyRecState("finalizing")
            return
        }
        Timber.tag(TAG).i("🏁 enqueueStopRecording STOP_ROOT=$reason")

        finalizeJob = serviceScope.launch(Dispatchers.IO) {
            finalizeSessionWork(reason)
        }
    }

// Запрос на принудительное завершение.
//
// Это действие:
// -помечает force abort, чтобы новые STOP игнорировались;
// -отменяет текущую задачу финализации;
// -запускает abort с удалением файлов сессии.
    private fun enqueueForceAbortMerge(reason: String = "force_abort_merge") {
        // The flag is set before the cancel and the launch, so a STOP that arrives meanwhile
        // already returns early.
        forceAbortRequested = true
        finalizeReason = reason.ifBlank { "force_abort_merge" }
        // Как при обычном STOP: помечаем остановку как явную.
        manualStopRequested = true
        cancelAutoSegmentLoop()
        // прерываем текущую задачу финализации.
        finalizeJob?.cancel()
        Timber.tag(TAG).w("🛑 FORCE_ABORT enqueue STOP_ROOT=$finalizeReason")
        serviceScope.launch(Dispatchers.IO) {
            abortMergeAndClearWork()
        }
    }

    /**
     * Исполнение force abort:
     * - под Mutex: seal current segment (если есть конвейер захвата) и удаление файлов сессии,
     * - освобождение audio focus, level sampler и Bluetooth SCO,
     * - под Mutex: clear session + persist state=false,
     * - reply finalize_empty,
     * - остановка foreground-сервиса.
     */
    private suspend fun abortMergeAndClearWork() {
        // The session id is taken inside the first lock, before clearSessionLocked, so the final
        // reply still carries it. If sessionId is empty, the stored "sessionId" value is used
        // instead.
        val sid = recMutex.withLock {
            // закрываем текущий сегмент, если еще пишем
            runCatching {
                if (capturePipeline != null) {
                    sealCurrentSegmentLocked("force_abort", true)
                }
            }.onFailure { t ->
                Timber.tag(TAG).w(t, "%s", "force_abort seal failed: ${t.message}")
            }
            val sid = sessionId.ifEmpty { recSp().getString("sessionId", "") ?: "" }
            // Удаляем все файлы сессии: сегменты и текущий файл.
            deleteTrackedSessionFiles(segmentPaths.toList() + listOfNotNull(currentFile?.absolutePath))
            sid
        }
        abandonAudioFocus()
        stopLevelSampler()
        releaseBluetoothSCO()
        recMutex.withLock {
            clearSessionLocked()
            persistRecState(false, null)
        }
        // The flag is reset before the reply, so later STOPs are no longer treated as duplicates
        // because of it.
        finalizeInProgress.set(false)
        replyRecState("finalize_empty", sessionIdOverride = sid)
        Timber.tag(TAG).w("🛑 FORCE_ABORT done sid=$sid")
        // Stopping the service is wrapped so that a failure there cannot throw out of the
        // coroutine.
        runCatching {
            recFgsLog("I", "FGS_STOP reason=force_abort sid=$sid via=FORCE_ABORT")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Удаляет список файлов сегментов + текущего. */
    private fun deleteTrackedSessionFiles(paths: List<String>) {
        // distinct() stops a path that is both a segment and the current file from being deleted
        // twice. Each file sits in its own runCatching, so one failed delete does not stop the
        // rest.
        paths.distinct().forEach { p ->
            if (p.isBlank()) return@forEach
            runCatching {
                val f = File(p)
                if (f.exists()) f.delete()
            }
        }
    }

    /** Ставит паузу записи в очередь на serviceScope. */
    private fun enqueuePauseRecording(byAudioFocus: Boolean = false) {
        // Each enqueue call starts a separate coroutine and returns at once. These methods do not
        // order separately launched jobs against each other.
        serviceScope.launch(Dispatchers.IO) { pauseRecordingWork(byAudioFocus) }
    }

    /** Ставит возобновление записи в очередь на serviceScope. */
    private fun enqueueResumeRecording() {
        serviceScope.launch(Dispatchers.IO) { resumeRecordingWork() }
    }

    /** Ставит переключение на микрофон очков в очередь на serviceScope. */
    private fun enqueueSwitchToGlassesMic() {
        serviceScope.launch(Dispatchers.IO) { switchToGlassesMicWork() }
    }

    /** Ставит обработку отключения очков во время записи в очередь на serviceScope. */
    private fun enqueueGlassesDisconnected() {
        serviceScope.launch(Dispatchers.IO) { onGlassesDisconnectedDuringRecordingWork() }
    }

    /*
     * Records audio in segments inside an Android service. startRecordingWork takes recMutex, checks
     * permissions, requests audio focus and the microphone foreground-service hold, opens a new file,
     * picks the Bluetooth SCO or the default microphone, and starts a CaptureAudioPipeline whose
     * presence marks a live segment. sealCurrentSegmentLocked, also run under recMutex, stops and
     * releases that pipeline, can release SCO and audio focus, and keeps the file in segmentPaths only
     * if it is non-empty. Session clocks, the segment index and the pause fields are shared by both
     * and reset only when a fresh session starts, so resumed segments extend the same session.
     */

    // ====== AudioFocus ======
    private fun requestAudioFocus(): Boolean {
        return try {
            val afr = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(audioFocusChangeListener, mainHandler)
                .setAcceptsDelayedFocusGain(false)
                .build()
            // Stored before asking so abandonAudioFocus can release this same request object, even
            // when the grant is refused.
            audioFocusRequest = afr
            val res = audioManager.requestAudioFocus(afr)
            // True only for an immediate grant, since delayed gain is disabled; any exception
            // while building or requesting gives false.
            res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "%s", "requestAudioFocus failed: ${t.message}")
            false
        }
    }

    private fun abandonAudioFocus() {
        try {
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "%s", "abandonAudioFocus failed: ${t.message}")
        } finally {
            // The stored request is dropped even if abandoning throws, so a repeated call does
            // nothing.
            audioFocusRequest = null
        }
    }

    // ====== 通用小工具 ======
    private fun readMediaDurationMs(path: String): Long {
        // Returns 0 for an empty path, an unreadable file, or a missing or non-numeric duration
        // tag; the retriever is released on every path.
        if (path.isEmpty()) return 0L
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(path)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            try { mmr.release() } catch (_: Exception) {}
        }
    }

    // ====== 片段封存 ======

    /**
     * 封存"当前正在采集的那一段"：
     * - 停止并释放采集流水线，停止电平采样；
     * - 按参数释放 SCO、放弃音频焦点；
     * - 有效段（文件存在且非空）加入 [segmentPaths]；空段文件删除，不入段表。
     *
     * **前提**：必须在 [recMutex] 内调用。
     */
    private fun sealCurrentSegmentLocked(
        reason: String,
        releaseSco: Boolean = true,
        abandonFocus: Boolean = true
    ): Boolean {
        // With no live pipeline there is nothing to seal: returns false and leaves the file, SCO
        // and focus untouched.
        val p = capturePipeline ?: return false
        val localFile = currentFile

        Timber.tag(TAG).i(
            "📦 sealCurrentSegment($reason) " +
                "releaseSco=$releaseSco abandonFocus=$abandonFocus file=${localFile?.absolutePath}"
        )
        // Elapsed time is committed before the pipeline stops, while the segment still counts as
        // running.
        commitCurrentSegmentElapsedLocked()

        try {
            // A failing stop is only logged; release and clearing capturePipeline still run, so a
            // later start is not blocked by a dead pipeline.
            try {
                p.stop()
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "%s", "seal stop() 异常: ${e.message}")
            }
        } finally {
            try { p.release() } catch (_: Exception) {}
            capturePipeline = null
        }

        stopLevelSampler()
        // Passing false leaves SCO and any pending deferred SCO release as they are, and the same
        // holds for abandonFocus and audio focus.
        if (releaseSco) {
            cancelDeferredScoRelease()
            scoReleasePending.set(false)
            releaseBluetoothSCO()
        }
        if (abandonFocus) abandonAudioFocus()

        val path = localFile?.absolutePath.orEmpty()
        // The duration is read only for the log lines; keeping or discarding depends on file size
        // alone.
        val dur = if (path.isNotEmpty()) readMediaDurationMs(path) else 0L

        // A file that exists with 0 bytes is deleted and false returned, while even a 1-byte file
        // is appended to segmentPaths and true returned.
        if (path.isNotEmpty() && localFile != null && localFile.exists() && localFile.length() > 0L) {
            segmentPaths.add(path)
            Timber.tag(TAG).i(
                "✅ sealed segment #$segmentIndex dur=${dur}ms size=${localFile.length()} path=$path " +
                    "totalSegs=${segmentPaths.size}"
            )
            currentFile = null
            return true
        } else {
            Timber.tag(TAG).w("⛔ discard empty segment dur=${dur}ms path=$path")
            localFile?.delete()
            currentFile = null
            return false
        }
    }

    // ====== 启动录音（在 recMutex 内执行）======
    /**
     * 启动一段录音。本方法自行获取 [recMutex]，在锁内读写所有共享状态。
     *
     * @param isResumeSegment true=在已有会话中接续新的一段；false=新开会话
     * @param scoAlreadyReady 上游已经确认 SCO 路径就绪
     * @param forcePhoneMic 强制走手机麦克风
     * @param stateReason 回复状态时使用的原因；为 null 时按 resume/开始取默认值
     * @param notifyUi 是否回复录音状态
     */
    private suspend fun startRecordingWork(
        isResumeSegment: Boolean,
        scoAlreadyReady: Boolean = false,
        forcePhoneMic: Boolean = false,
        stateReason: String? = null,
        notifyUi: Boolean = true
    ) {
        // Every early return below happens before any shared state is changed, so an ignored
        // request leaves the session as it was.
        recMutex.withLock {
            if (capturePipeline != null) {
                Timber.tag(TAG).w("⚠️ 已经有录音在进行，忽略本次开始请求")
                return
            }

            // A resume needs an existing session; without one, no segment can join it.
            if (isResumeSegment && sessionStartedAt <= 0L) {
                Timber.tag(TAG).w("⚠️ resume 段但无会话，忽略")
                return
            }

            val granted =
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
            Timber.tag(TAG).i("🎙️ RECORD_AUDIO 权限=$granted resumeSeg=$isResumeSegment")
            if (!granted) {
                Timber.tag(TAG).e("❌ 没有 RECORD_AUDIO 权限，无法开始录音")
                return
            }

            // A missing BLUETOOTH_CONNECT grant on Android 12 and later is only logged; recording
            // continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                Timber.tag(TAG).w("⚠️ 没有 BLUETOOTH_CONNECT 权限，无法优先使用蓝牙麦克风")
            }

            // Refused focus is not fatal; capture starts anyway.
            if (!requestAudioFocus()) {
                Timber.tag(TAG).w("⚠️ AudioFocus 未授予，仍尝试开录")
            }

            // 在创建文件与启动采集之前先确保麦克风前台服务
            micFgsHold = true
            // This failure happens before any file or pipeline exists, so failStartDueToMicFgs
            // handles it instead of the catch block.
            if (!ensureMicrophoneFgs()) {
                failStartDueToMicFgs(isResumeSegment, notifyUi)
                return
            }

            val baseDir = getExternalFilesDir(null)
            val dir = File(baseDir, "recordings").also { safeMkdirs(it) }

            try {
                if (!isResumeSegment) {
                    // 全新开录 / 全新会话 —— 清零基线
                    clearSessionLocked()
                    forceAbortRequested = false
                    // IdTrace：记录录音 sessionId 的创建
                    val newSid = UUID.randomUUID().toString().replace("-", "").take(16)
                    sessionId = newSid
                    Timber.tag("IdTrace").i("op=CREATE domain=recording bridgeSessionId=%s", sessionId)
                    sessionStartedAt = System.currentTimeMillis()
                    recordedAccumulatedMs = 0L
                    segmentT0Er = 0L
                    pausedTotalMs = 0L
                    isPaused = false
                    pausedAt = 0L
                    segmentIndex = 0
                } else {
                    // resume：分段索引自增，其它基线保持
                    segmentIndex++
                }

                // Created before routing is decided, so any later failure in the try block must
                // delete it if it is still empty.
                currentFile = createLocalRecordingFile(dir).canonicalFile

                // forcePhoneMic skips glasses detection entirely, so no route hold is marked.
                val glassesConnected = !forcePhoneMic && isGlassesConnected()
                if (glassesConnected) {
                    BridgeAudioRouteHold.mark(this, "startRecordingWork_glasses")
                }
                // Order sets precedence: a forced phone mic wins, then SCO confirmed upstream,
                // then a live SCO attempt when glasses are connected; e.g. forcePhoneMic=true with
                // scoAlreadyReady=true still gives false.
                val scoReady = when {
                    forcePhoneMic -> {
                        Timber.tag(TAG).i("📱 强制使用手机麦克风")
                        false
                    }
                    scoAlreadyReady -> {
                        Timber.tag(TAG).i("🎧 SCO 已在切麦路径就绪，直接用蓝牙麦")
                        true
                    }
                    glassesConnected -> {
                        tryEnableBluetoothSCO()
                    }
                    else -> {
                        Timber.tag(TAG).i("📱 未连接眼镜，直接使用手机麦克风")
                        false
                    }
                }

                // The throw message is matched in the catch block, which then replies
                // start_fail_fgs for a fresh start.
                if (!fgsMicOk && !ensureMicrophoneFgs()) {
                    throw IllegalStateException("mic FGS demoted before pipeline start")
                }

                // ===== 本段音源决策：SCO 就绪用蓝牙麦（VOICE_COMMUNICATION），否则用默认麦（DEFAULT）=====
                val audioSource: Int
                val micChannelSource: String
                val localFile: File = checkNotNull(currentFile)
                // Only a ready SCO path selects VOICE_COMMUNICATION; glasses without SCO and no
                // glasses both use DEFAULT and differ only in the log.
                when {
                    scoReady -> {
                        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        micChannelSource = "VOICE_COMMUNICATION"
                        Timber.tag(TAG).i("🎧 SCO 已就绪，使用蓝牙麦克风，音频源：$micChannelSource")
                    }
                    glassesConnected -> {
                        audioSource = MediaRecorder.AudioSource.DEFAULT
                        micChannelSource = "DEFAULT"
                        Timber.tag(TAG).w("🔊 眼镜已连接但 SCO 未就绪/超时，回退手机麦克风，音频源：$micChannelSource")
                    }
                    else -> {
                        audioSource = MediaRecorder.AudioSource.DEFAULT
                        micChannelSource = "DEFAULT"
                        Timber.tag(TAG).i("🔊 使用默认麦克风，音频源：$micChannelSource")
                    }
                }

                // 固定增益 +4.0
                val captureGain = 4.0f

                // 48kHz、单声道、192kbps
                val pipeline = CaptureAudioPipeline(
                    localFile,
                    audioSource,
                    48000, 1,
                    192000,
                    captureGain,
                )
                // capturePipeline is assigned only after start returns, so a throwing start leaves
                // it null for the next attempt.
                pipeline.start()
                capturePipeline = pipeline

                currentSegmentStartedAt = System.currentTimeMillis()
                // Both clocks restart and the pause fields clear for every segment, fresh or
                // resumed.
                segmentT0Er = SystemClock.elapsedRealtime()
                isPaused = false
                pausedAt = 0L

                // Any route other than a ready SCO path counts as the phone mic.
                usingPhoneMic = !scoReady
                lastScoReady = scoReady

                Timber.tag(TAG).i(
                    "🎙️ 开始录音成功 → ${checkNotNull(currentFile).absolutePath} " +
                        "(session=$sessionId, seg=$segmentIndex, resume=$isResumeSegment, " +
                        "glassesConnected=$glassesConnected, scoReady=$scoReady, usingPhoneMic=$usingPhoneMic, fgsMicOk=$fgsMicOk, " +
                        "source=$audioSource, gain=$captureGain)"
                )

                // Saved as recording and not paused, keeping the session start and the total
                // paused time already accumulated.
                persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)

                // 启动电平采样
                startLevelSampler()

                if (notifyUi) {
                    replyRecState(stateReason ?: if (isResumeSegment) "RESUME_SEGMENT" else "ACTION_START_RECORD")
                }

                if (autoSegmentJob == null) {
                    manualStopRequested = false
                    startAutoSegmentLoop()
                }

            } catch (e: Exception) {
                // Demotion is recognised only by the text of the message thrown by the earlier
                // foreground-service check.
                val fgsDemoted = e.message?.contains("mic FGS demoted") == true
                Timber.tag(TAG).e(e, "%s", "❌ 开始录音失败: ${e.message}")

                safeReleaseRecorder()
                releaseBluetoothSCO()
                abandonAudioFocus()
                BridgeAudioRouteHold.clear(this, if (fgsDemoted) "start_fail_fgs" else "start_fail")

                // 清理"已创建但未写入任何数据"的空段文件：若 currentFile 还在且 length==0 则删掉
                currentFile?.let { f ->
                    if (f.exists() && f.length() == 0L) f.delete()
                }
                // Cleared on every failure, even when the non-empty file is kept on disk.
                currentFile = null

                // A failed fresh start leaves no session at all; a failed resume keeps the
                // session, its accumulated time and its earlier segments, and is stored as paused
                // from now so a later attempt can resume it.
                if (!isResumeSegment) {
                    // 全新开录失败：既没段也没会话，抹状态 + 持久化为"未录"
                    clearSessionLocked()
                    persistRecState(false, null)
                    demoteToConnectedDeviceIfIdle()

                    if (fgsDemoted && notifyUi) {
                        replyRecState("start_fail_fgs")
                    }
                } else {
                    // resume 段新开失败：累计时长保留，把当前状态置为"paused"等下次尝试
                    isPaused = true
                    pausedAt = System.currentTimeMillis()
                    persistRecState(true, sessionStartedAt, true, pausedAt, pausedTotalMs)
                }

                if (notifyUi) replyRecState("start_fail")
            }
        }
    }

    /*
     * Keeps a recording session alive while audio capture moves between the phone mic and the glasses
     * mic. Both directions follow the same pattern: check and update flags under recMutex, seal the
     * current segment, persist the session state, then start a new resume segment through
     * startRecordingWork with a chosen microphone. A switch to the glasses mic that ends on the phone
     * mic schedules a delayed retry that calls the switch again. A glasses disconnect clears the
     * switch flags, so a later reconnect can switch again.
     */

    /** Moves capture from the phone mic to the glasses mic once the glasses are connected; retries if SCO is not ready. */
    suspend fun switchToGlassesMicWork() {
        // The guard checks and the claim of isSwitchingToGlassesMic happen in one critical
        // section, so two callers cannot both pass the checks.
        val proceed = recMutex.withLock {
            if (isSwitchingToGlassesMic) { Timber.tag(TAG).i("👓 switch glasses: already switching, skip"); return@withLock false }
            if (didAutoSwitchToGlassesMic || !usingPhoneMic) { Timber.tag(TAG).i("👓 switch glasses: skip didSwitch=$didAutoSwitchToGlassesMic usingPhone=$usingPhoneMic"); return@withLock false }
            val pipe = capturePipeline
            if (pipe == null || sessionStartedAt <= 0L) { Timber.tag(TAG).i("👓 switch glasses: skip (no capturePipeline) rec=${capturePipeline != null} paused=$isPaused session=$sessionStartedAt"); return@withLock false }
            if (!isGlassesConnected()) { Timber.tag(TAG).i("👓 switch glasses: skip (glasses not connected)"); return@withLock false }
            isSwitchingToGlassesMic = true
            true
        }
        if (!proceed) return
        try {
            cancelDeferredScoReleasePending()
            // Sealing clears the pause state because the next segment starts out running; a
            // segment sealed while paused becomes the device-switch boundary.
            recMutex.withLock {
                if (capturePipeline != null) {
                    if (isPaused) Timber.tag(TAG).i("👓 switch glasses: seal while paused → device-switch segment")
                    sealCurrentSegmentLocked("auto_switch_glasses", false)
                    isPaused = false; pausedAt = 0L; pausedByAudioFocus = false
                }
                persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)
            }
            val scoOk = tryEnableBluetoothSCO()
            Timber.tag(TAG).i("👓 switch glasses: SCO=$scoOk")
            // With SCO ready start on the glasses mic, otherwise stay on the phone mic.
            startRecordingWork(isResumeSegment = true, scoAlreadyReady = scoOk, forcePhoneMic = !scoOk, notifyUi = false)
            // Success is judged after startRecordingWork, because that call may still leave
            // capture on the phone mic or paused even when SCO was ready.
            val switched = recMutex.withLock {
                scoOk && capturePipeline != null && !usingPhoneMic && !isPaused
            }
            if (switched) {
                didAutoSwitchToGlassesMic = true
                glassesSwitchRetryCount = 0
                glassesSwitchRetryJob?.cancel(); glassesSwitchRetryJob = null
                persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)
                try {
                    BleConnectionManager.sendStartWithAck()
                    Timber.tag(TAG).i("👓 switch glasses: done, resent 0x08 (silent UI)")
                } catch (ex: Throwable) {
                    Timber.tag(TAG).w("👓 switch glasses: send 0x08 failed: ${ex.message}")
                }
            } else if (usingPhoneMic && capturePipeline != null && !isPaused) {
                scheduleGlassesSwitchRetry()
            }
        } finally {
            isSwitchingToGlassesMic = false
        }
    }

    /** Retries the glasses mic switch with a short backoff, at most twice. */
    private fun scheduleGlassesSwitchRetry() {
        if (didAutoSwitchToGlassesMic || !usingPhoneMic) return
        if (glassesSwitchRetryCount >= 2) { Timber.tag(TAG).i("👓 switch glasses: retry exhausted"); return }
        glassesSwitchRetryCount++
        val delayMs = if (glassesSwitchRetryCount == 1) 2_500L else 5_000L
        glassesSwitchRetryJob?.cancel()
        glassesSwitchRetryJob = serviceScope.launch(Dispatchers.IO) {
            delay(delayMs)
            // The conditions are checked again after the delay, because a disconnect, pause or
            // successful switch may have happened in the meantime; switchToGlassesMicWork then
            // checks them once more under the lock.
            if (!didAutoSwitchToGlassesMic && usingPhoneMic && capturePipeline != null && !isPaused && isGlassesConnected()) {
                switchToGlassesMicWork()
            }
        }
    }

    /** Glasses disconnected during recording: fall back to the phone mic without finalizing the session. */
    private suspend fun onGlassesDisconnectedDuringRecordingWork() {
        cancelDeferredScoReleasePending()
        val needPhoneFallback = recMutex.withLock {
            if (sessionStartedAt <= 0L) { Timber.tag(TAG).i("👓 glasses disconnect: no active session"); return@withLock false }
            val wasUsingGlassesMic = !usingPhoneMic
            didAutoSwitchToGlassesMic = false
            glassesSwitchRetryCount = 0
            glassesSwitchRetryJob?.cancel(); glassesSwitchRetryJob = null
            usingPhoneMic = true
            persistRecState(true, sessionStartedAt, isPaused, pausedAt, pausedTotalMs)
            // If a switch is in progress, it is left to finish on its own, and a session already
            // on the phone mic needs no new segment; in both cases only SCO is released.
            val need = !isSwitchingToGlassesMic && wasUsingGlassesMic && capturePipeline != null
            Timber.tag(TAG).i("👓 glasses disconnect: reset switch flags, needPhoneFallback=$need switching=$isSwitchingToGlassesMic wasGlassesMic=$wasUsingGlassesMic hasRecorder=${capturePipeline != null} paused=$isPaused (断连不结束录音；仅切手机麦)")
            need
        }
        if (!needPhoneFallback) {
            Timber.tag(TAG).i("👓 glasses disconnect: no phone fallback needed → keep session")
            releaseBluetoothSCO()
            return
        }

        val wasPaused = recMutex.withLock {
            val paused = isPaused
            if (capturePipeline != null) {
                if (paused) Timber.tag(TAG).i("👓 glasses disconnect: seal while paused → device-switch segment")
                sealCurrentSegmentLocked("glasses_disconnect", true)
                isPaused = false; pausedAt = 0L; pausedByAudioFocus = false
            }
            persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)
            paused
        }
        // Start a new segment on the phone mic; if it was paused, pause it again.
        startRecordingWork(isResumeSegment = true, forcePhoneMic = true, notifyUi = false)
        // Restores the pause that sealing cleared, so a session that was paused on the glasses mic
        // stays paused on the phone mic, but only if the new segment started.
        if (wasPaused && capturePipeline != null && !isPaused) {
            pauseRecordingWork(byAudioFocus = false)
        }
        Timber.tag(TAG).i("👓 glasses disconnect: fallback to phone mic (silent, NOT finalize)")
    }

    /*
     * Pauses and resumes a recording session and runs a single guarded finalize. Pause and resume both
     * run under recMutex, so each one's flag changes, persisted state and reply happen as one step.
     * Resume first tries a soft resume of the existing capture pipeline. Failing that, it clears the
     * pause and starts a new segment once the lock is released. scoReleasePending keeps the Bluetooth
     * SCO route across a pause: resume consumes it to decide whether the new segment reuses the route,
     * and a delayed release job checks it before releasing.
     */

    private suspend fun pauseRecordingWork(byAudioFocus: Boolean = false) {
        recMutex.withLock {
            if (isPaused) { Timber.tag(TAG).w("⚠️ 已暂停，忽略 PAUSE"); replyRecState("pause_noop"); return }
            // A session counts as existing if there is a pipeline, a saved segment or a start
            // time; with none of these the call returns without any reply.
            if (capturePipeline == null && segmentPaths.isEmpty() && sessionStartedAt <= 0L) { Timber.tag(TAG).w("⚠️ 无会话可暂停"); return }

            // Captured before any state changes, so the SCO branch below acts on the mic in use
            // when the pause began.
            val pauseWasPhoneMic = usingPhoneMic
            pausedWhileUsingPhoneMic = usingPhoneMic

            // The running segment's elapsed time is committed before isPaused flips, so it is
            // counted for the session.
            commitCurrentSegmentElapsedLocked()
            isPaused = true
            pausedByAudioFocus = byAudioFocus
            pausedAt = System.currentTimeMillis()
            pendingAutoFinalize = false
            // State is persisted before the pipeline is touched, so a pauseSoft failure still
            // leaves the pause recorded.
            persistRecState(true, sessionStartedAt, true, pausedAt, pausedTotalMs)
            replyRecState(if (byAudioFocus) "PAUSE_AUDIO_FOCUS" else "PAUSE")

            capturePipeline?.let {
                try {
                    it.pauseSoft()
                    Timber.tag(TAG).i("⏸️ CaptureAudioPipeline.pauseSoft() OK focus=$byAudioFocus file=${currentFile?.name}")
                } catch (e: Throwable) {
                    Timber.tag(TAG).e(e, "%s", "❌ pauseSoft failed → seal fallback: ${e.message}")
                    // If the soft pause throws, the segment is sealed instead; the last flag is
                    // true for a user pause and false for an audio-focus pause.
                    sealCurrentSegmentLocked(
                        if (byAudioFocus) "pause_fallback_seal_focus" else "pause_fallback_seal",
                        false,
                        !byAudioFocus
                    )
                }
            }

            stopLevelSampler()
            cancelDeferredScoRelease()
            // With the Bluetooth mic, pending is set so a later resume reuses the SCO route; with
            // the phone mic it is cleared so resume will not.
            if (!pauseWasPhoneMic) {
                scoReleasePending.set(true)
                BridgeAudioRouteHold.mark(this@RecordingService, "pause_keep_sco")
                // 暂停时不释放 SCO，RESUME 时复用已建立的路由。
            } else {
                scoReleasePending.set(false)
                BridgeAudioRouteHold.mark(this@RecordingService, "pause_keep_route")
            }
        }
    }

    private suspend fun resumeRecordingWork() {
        var reuseSco = false
        recMutex.withLock {
            if (!isPaused || sessionStartedAt <= 0L) {
                Timber.tag(TAG).w("⚠️ 非暂停态，忽略 RESUME isPaused=$isPaused session=$sessionStartedAt")
                replyRecState("resume_noop")
                return
            }

            // getAndSet consumes the flag, so only this resume reuses the route, and a pending
            // deferred release job then finds it false and skips.
            reuseSco = scoReleasePending.getAndSet(false)
            cancelDeferredScoRelease()

            val pipeline = capturePipeline
            if (pipeline != null) {
                try {
                    pipeline.resumeSoft()
                    isPaused = false
                    pausedByAudioFocus = false
                    pausedAt = 0L
                    // Starts a fresh segment timer, so the paused interval between the commit at
                    // pause and now is not counted.
                    segmentT0Er = SystemClock.elapsedRealtime()
                    persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)
                    startLevelSampler()
                    replyRecState("RESUME")
                    pausedWhileUsingPhoneMic = false
                    Timber.tag(TAG).i("▶️ CaptureAudioPipeline.resumeSoft() OK file=${currentFile?.name}")
                    // withLock is inline, so this returns from resumeRecordingWork itself and
                    // skips the new-segment path below.
                    return
                } catch (e: Throwable) {
                    Timber.tag(TAG).e(e, "%s", "❌ resumeSoft failed → new segment fallback: ${e.message}")
                    // runCatching stops a failing seal from aborting the fallback; the pause is
                    // still cleared and a new segment started.
                    runCatching { sealCurrentSegmentLocked("resume_fail_seal", false, false) }
                }
            }

            // 没有可恢复的管线（或恢复失败）：清除暂停态，随后开新段
            isPaused = false
            pausedByAudioFocus = false
            pausedAt = 0L
            persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)
        }
        // recMutex is released by this point, so startRecordingWork does not run under the lock.
        Timber.tag(TAG).w("▶️ resume_after_process_death_new_segment reuseSco=${reuseSco}")
        // reuseSco 告诉新段是否复用暂停期保留的 SCO 路由。
        startRecordingWork(
            true,
            reuseSco,
            false,
            "resume_after_process_death_new_segment"
        )
        pausedWhileUsingPhoneMic = false
    }

    /**
     * Releases SCO only if the session is still paused when the job runs and pending was not
     * consumed meanwhile; even with a 0 ms delay, this check runs in the launched job and not
     * inline.
     */
    private fun scheduleDeferredScoRelease() {
        cancelDeferredScoRelease()
        scoReleasePending.set(true)
        deferredScoReleaseJob = serviceScope.launch(Dispatchers.IO) {
            delay(DEFERRED_SCO_RELEASE_MS)
            if (!isPaused || sessionStartedAt <= 0L) {
                Timber.tag(TAG).i("🔇 deferred SCO release skipped (not paused anymore)")
                return@launch
            }
            if (scoReleasePending.get()) {
                Timber.tag(TAG).i("🔇 deferred SCO release after ${DEFERRED_SCO_RELEASE_MS}ms pause")
                scoReleasePending.set(false)
                releaseBluetoothSCO()
            } else {
                Timber.tag(TAG).i("🔇 deferred SCO release skipped (pending cleared)")
            }
        }
    }

    private fun cancelDeferredScoRelease() {
        deferredScoReleaseJob?.cancel()
        deferredScoReleaseJob = null
    }

    /**
     * Unlike cancelDeferredScoRelease, this also clears pending, so a later resume will not reuse
     * the route.
     */
    private fun cancelDeferredScoReleasePending() {
        cancelDeferredScoRelease()
        scoReleasePending.set(false)
    }

    private suspend fun finalizeSessionWork(reason: String = "unknown") {
        if (forceAbortRequested) {
            Timber.tag(TAG).w("🏁 finalizeSessionWork skipped (force abort) incoming=$reason")
            return
        }
        // 只允许一个 finalize 流程在跑，后来者只回报状态
        if (!finalizeInProgress.compareAndSet(false, true)) {
            Timber.tag(TAG).i("🏁 finalizeSessionWork skipped (already in progress) incoming=$reason current=$finalizeReason")
            captureFinalizeElapsedIfNeeded()
            replyRecState("finalizing")
            return
        }
        // A blank reason, such as "  ", is recorded as unknown.
        finalizeReason = if (reason.isBlank()) "unknown" else reason
        Timber.tag(TAG).w("🏁 STOP_ROOT=$finalizeReason → begin finalizeSessionWork")
        try {
            // Checked again after taking the guard, because the flag may have been set in between;
            // the finally block still clears finalizeInProgress.
            if (forceAbortRequested) {
                Timber.tag(TAG).w("🏁 finalizeSessionWork aborted before body")
                return
            }
            finalizeSessionWorkBody()
        } finally {
            finalizeInProgress.set(false)
        }
    }

    /*
     * Finalizes a recording session in stages. It first snapshots the session fields under recMutex,
     * then takes the lock again to seal the live segment and build the list of non-empty segment
     * files; if that list is empty it recovers files from the entry snapshot and from orphan files on
     * disk. Outside the lock it ends in one of three ways: drop the session, hand two or more segments
     * to split ingest, or publish the single file. sessionStartedAt, sessionId and segmentPaths are
     * changed here only while the lock is held. Every exit except split ingest and the two abort
     * checks runs the same cleanup: abandon focus, clear and persist under the lock, reply, stop the
     * sampler, release SCO and demote.
     */
    // This part of the class RecordingService holds the routine that finalizes a recording
    // session. It takes a snapshot under the lock, seals and recovers the segment files, then
    // either drops the session, ingests its segments, or publishes the single finished file.

    private suspend fun finalizeSessionWorkBody() {
        // Copy of the session fields taken at entry, so later steps can restore them if the live
        // fields are wiped while finalizing.
        data class EntrySnap(
            val sessionStart: Long,
            val sid: String,
            val paths: List<String>,
            val currentPath: String?,
        )

        // salvagedStop is true only when the segment list had to be rebuilt from the snapshot or
        // from disk.
        data class FinalizeSeal(
            val sessionStart: Long,
            val sid: String,
            val segs: List<File>,
            val salvagedStop: Boolean,
        )

        cancelDeferredScoReleasePending()
        captureFinalizeElapsedIfNeeded()
        replyRecState("finalizing")

        // toList copies the paths, so later changes to segmentPaths do not alter the snapshot.
        val snap = recMutex.withLock {
            EntrySnap(
                sessionStart = sessionStartedAt,
                sid = sessionId,
                paths = segmentPaths.toList(),
                currentPath = currentFile?.absolutePath,
            )
        }
        Timber.tag(TAG).i(
            "🏁 finalize enter STOP_ROOT=${finalizeReason} sid=${snap.sid} start=${snap.sessionStart} " +
                "sealedPaths=${snap.paths.size} hasCurrent=${!snap.currentPath.isNullOrBlank()}"
        )
        // Nothing to finalize only when all four are empty. The reply uses the live sid, or the
        // snapshot sid if the live one is empty.
        if (snap.sessionStart <= 0L &&
            snap.paths.isEmpty() &&
            snap.currentPath.isNullOrBlank() &&
            capturePipeline == null
        ) {
            Timber.tag(TAG).w("🏁 finalize noop: already idle")
            val s = sessionId.ifEmpty { snap.sid }
            persistRecState(false, null)
            replyRecState("finalize_empty", sessionIdOverride = s)
            return
        }
        if (forceAbortRequested) {
            Timber.tag(TAG).w("🏁 finalize body abort after entry snap sid=${snap.sid}")
            return
        }
        manualStopRequested = true
        cancelAutoSegmentLoop()

        // Seal the current segment and collect the segment list under the lock;
        // fall back to the entry snapshot and disk when the list is empty.
        val seal = recMutex.withLock {
            // Prefer live values and fall back to the snapshot. Example: live start 0 with
            // snapshot start 1700 gives 1700. If both ids are empty, timestamp() supplies one so
            // the reply still carries an id.
            var sessionStart = sessionStartedAt.takeIf { it > 0L } ?: snap.sessionStart
            var sid = sessionId.ifEmpty { snap.sid }
            if (sid.isEmpty()) sid = timestamp()
            // The live start was cleared but the snapshot had one. Write back the start and the
            // id, and re-add only snapshot paths whose files still exist and are non-empty.
            if (sessionStartedAt <= 0L && snap.sessionStart > 0L) {
                Timber.tag(TAG).w("🏁 session wiped mid-finalize → restore from entry snap")
                sessionStartedAt = snap.sessionStart
                if (sessionId.isEmpty()) sessionId = snap.sid
                if (segmentPaths.isEmpty()) {
                    segmentPaths.addAll(
                        snap.paths.filter { File(it).let { f -> f.exists() && f.length() > 0L } },
                    )
                }
                sessionStart = sessionStartedAt
                sid = sessionId.ifEmpty { sid }
            }
            // Only a live pipeline has a segment to seal. Both branches clear the pause state.
            if (capturePipeline != null) {
                sealCurrentSegmentLocked("finalize")
                pausedAt = 0L
                isPaused = false
            } else {
                // capture 已不在，无活 AAC 可封。
                releaseBluetoothSCO()
                pausedAt = 0L
                isPaused = false
            }
            // Missing and zero-length files are skipped, so they never reach ingest or merge.
            val sources = segmentPaths
                .map { File(it) }
                .filter { it.exists() && it.length() > 0L }
            var recoveredFromDisk = false
            val segs = if (sources.isNotEmpty()) {
                sources
            } else {
                // LinkedHashSet keeps insertion order and drops duplicates. The order is sealed
                // paths, then the current file, then orphans, so a current path already listed in
                // the snapshot is added only once.
                val ordered = LinkedHashSet<String>()
                snap.paths.forEach { p ->
                    File(p).takeIf { it.exists() && it.length() > 0L }?.let { ordered.add(it.absolutePath) }
                }
                snap.currentPath?.let { cp ->
                    File(cp).takeIf { it.exists() && it.length() > 0L }?.let { ordered.add(it.absolutePath) }
                }
                if (sid.isNotEmpty()) {
                    // The last argument is false, so only the current-file hint is tried and
                    // the recordings directory is not scanned.
                    collectOrphanSegmentPaths(
                        sid,
                        ordered,
                        snap.currentPath,
                        System.currentTimeMillis(),
                        false,
                    )
                        .forEach { ordered.add(it) }
                }
                val recovered = ordered
                    .map { File(it) }
                    .filter { it.exists() && it.length() > 0L }
                // Recovered files replace segmentPaths, and the seal is marked as salvaged.
                if (recovered.isNotEmpty()) {
                    Timber.tag(TAG).w("🏁 recovered ${recovered.size} segs from snap/disk after empty paths")
                    segmentPaths.clear()
                    segmentPaths.addAll(recovered.map { it.absolutePath })
                    recoveredFromDisk = true
                }
                recovered
            }
            Timber.tag(TAG).i("🏁 finalizeSession segs=${segs.size} sessionStart=$sessionStart sid=$sid")
            FinalizeSeal(sessionStart, sid, segs, salvagedStop = recoveredFromDisk)
        }

        val segs = seal.segs
        // No usable segments: release everything and report finalize_empty with the sealed sid.
        if (segs.isEmpty()) {
            Timber.tag(TAG).w("⛔ 无有效段，不入库")
            val emptyFinalId = seal.sid
            abandonAudioFocus()
            recMutex.withLock {
                clearSessionLocked()
                persistRecState(false, null)
            }
            replyRecState(
                "finalize_empty",
                sessionIdOverride = emptyFinalId,
            )
            stopLevelSampler()
            releaseBluetoothSCO()
            demoteToConnectedDeviceIfIdle()
            return
        }

        // If no start time survived, the current time is used as the session start.
        val sessionStart = seal.sessionStart.takeIf { it > 0L } ?: System.currentTimeMillis()
        val totalIn = segs.sumOf { it.length() }
        // Two or more segments go to ingestSplitSegments and return at once, so none of the
        // cleanup below runs on that path.
        val splitWange = segs.size >= 2

        if (splitWange) {
            Timber.tag(TAG).i(
                "🏁 finalize multi-seg split_ingest segs=${segs.size} in=${formatBytes(totalIn)} | " +
                    segs.joinToString(", ") { "${it.name}=${formatBytes(it.length())}" },
            )
            ingestSplitSegments(segs, sessionStart, seal.sid)
            return
        }

        val bridge = segs.first()
        Timber.tag(TAG).i("🏁 finalize single-seg keep file=${bridge.name} in=${formatBytes(totalIn)}")
        // A single file that fails the playability check is deleted and reported as empty, not
        // published.
        if (!RecordingSegmentMerger.isPlayableAacM4a(bridge)) {
            Timber.tag(TAG).w("⛔ single-seg unplayable → finalize_empty file=${bridge.name}")
            bridge.delete()
            abandonAudioFocus()
            recMutex.withLock {
                clearSessionLocked()
                persistRecState(false, null)
            }
            replyRecState(
                "finalize_empty",
                sessionIdOverride = seal.sid,
            )
            stopLevelSampler()
            releaseBluetoothSCO()
            demoteToConnectedDeviceIfIdle()
            return
        }
        val singleOutPath = bridge.absolutePath
        val durationMs = readMediaDurationMs(singleOutPath)
        val finalSize = bridge.length()
        val intro = frozenElapsedMsForFinalize?.coerceAtLeast(0L)
            ?: effectiveElapsedMs()

        Timber.tag(TAG).i(
            "💾 会话完成 file=${bridge.absolutePath} dur=${formatDuration(durationMs)} " +
                "size=${formatBytes(finalSize)}",
        )
        // Durations under 3000 ms count as empty. For example, 2999 ms is deleted with no
        // completion broadcast.
        if (durationMs < 3_000L) {
            Timber.tag(TAG).w("⛔ Recording shorter than 3s; suppress completion broadcast.")
            bridge.delete()
            abandonAudioFocus()
            recMutex.withLock {
                clearSessionLocked()
                persistRecState(false, null)
            }
            replyRecState(
                "finalize_empty",
                sessionIdOverride = seal.sid,
            )
            stopLevelSampler()
            releaseBluetoothSCO()
            demoteToConnectedDeviceIfIdle()
            return
        }
        if (forceAbortRequested) {
            Timber.tag(TAG).w("🛑 single-seg done but force abort → drop file sid=${seal.sid}")
            bridge.delete()
            abandonAudioFocus()
            recMutex.withLock {
                clearSessionLocked()
                persistRecState(false, null)
            }
            replyRecState(
                "finalize_empty",
                sessionIdOverride = seal.sid,
            )
            stopLevelSampler()
            releaseBluetoothSCO()
            demoteToConnectedDeviceIfIdle()
            return
        }
        // The broadcast carries the file path, duration, size in bytes and session id.
        val receipt = Intent("com.rennorio.blebridge.action.RECORD_COMPLETE").apply {
            putExtra("extra_file_path", singleOutPath)
            putExtra("extra_duration_ms", durationMs)
            putExtra("extra_size_bytes", finalSize)
            putExtra("sessionId", seal.sid)
        }
        sendBroadcast(receipt)
        // The end time passed is the current time. salvagedStop tells the receiver whether the
        // file came from disk recovery.
        notifyMainAppInsert(
            singleOutPath,
            finalSize,
            durationMs,
            sessionStart,
            System.currentTimeMillis(),
            finalizeReason,
            seal.sid,
            intro,
            seal.salvagedStop,
        )
        // Same cleanup order as the empty exits, but the reply is finalize_ok.
        abandonAudioFocus()
        recMutex.withLock {
            clearSessionLocked()
            persistRecState(false, null)
        }
        replyRecState(
            "finalize_ok",
            sessionIdOverride = seal.sid,
        )
        stopLevelSampler()
        releaseBluetoothSCO()
        demoteToConnectedDeviceIfIdle()
    }

    /*
     * RecordingService cuts long recordings into separate sessions and files each finished segment on
     * its own. startAutoSegmentLoop polls the active segment's effective elapsed time and, at
     * TWO_HOUR_MS, calls cutTimedSessionAndRestartFresh, which finalizes the current session and
     * starts a new one. ingestSplitSegments handles each segment file separately: it broadcasts the
     * segment, notifies the main app, deletes any file it did not file, then clears the session under
     * recMutex and reports the recording state. Volatile flags such as manualStopRequested, isPaused
     * and forceAbortRequested coordinate the polling coroutine with the stop and pause paths.
     */

    /**
     * Clearing the handle matters because startAutoSegmentLoop returns at once while any handle
     * exists, even a finished one.
     */
    private fun cancelAutoSegmentLoop() {
        autoSegmentJob?.cancel()
        autoSegmentJob = null
    }

    /**
     * 分段独立入库：逐段广播并通知主 App，删除未入库的分段文件，然后结束会话并回报录音状态。
     */
    private suspend fun ingestSplitSegments(segs: List<File>, sessionStart: Long, sid: String) {
        // force abort：不入库，直接删除全部分段
        if (forceAbortRequested) {
            Timber.tag(TAG).w("🛑 split_ingest skipped (force abort) sid=$sid")
            segs.forEach { runCatching { it.delete() } }
            return
        }
        // Segments that fail this check are logged here and deleted in the cleanup pass below.
        val diskSegs = segs.filter { RecordingSegmentMerger.isPlayableAacM4a(it) }
        segs.filterNot { it in diskSegs }.forEach { f ->
            Timber.tag(TAG).w("split_ingest skip unplayable: ${f.name}")
        }
        val sessionEndTime = System.currentTimeMillis()
        val insertedPaths = LinkedHashSet<String>()
        var okCount = 0
        // 每段入库文件名：录音_N/M（N=序号，M=总段数）
        val segTotal = diskSegs.size
        for ((idx, f) in diskSegs.withIndex()) {
            val part = f.absolutePath
            // 不足 3s 的分段不入库
            val dur = readMediaDurationMs(part)
            if (dur < 3000L) {
                Timber.tag(TAG).w("split_ingest skip <3s idx=$idx file=${f.name} dur=$dur")
                continue
            }
            val sz = f.length()
            val segDisplayName = "录音_${idx + 1}/$segTotal"
            // okCount is zero-based in this log line, so the first filed segment shows as #0.
            Timber.tag(TAG).i("split_ingest ingest #$okCount $segDisplayName file=${f.name} dur=${formatDuration(dur)} size=${formatBytes(sz)}")
            sendBroadcast(Intent("com.rennorio.blebridge.action.RECORD_COMPLETE").apply {
                putExtra("extra_file_path", f.absolutePath)
                putExtra("extra_duration_ms", dur)
                putExtra("extra_size_bytes", sz)
            })
            notifyMainAppInsert(f.absolutePath, sz, dur, sessionStart, sessionEndTime, "$finalizeReason|split_ingest", sessionId = sid, wallElapsedMs = frozenElapsedMsForFinalize?.coerceAtLeast(0L) ?: 0L, salvagedStop = false)
            insertedPaths.add(f.absolutePath)
            okCount++
        }
        // 删除所有未入库且仍存在的分段文件
        val allOnDisk = (segs + diskSegs).distinctBy { it.absolutePath }
        for (f in allOnDisk) {
            if (f.absolutePath !in insertedPaths && f.exists()) f.delete()
        }
        abandonAudioFocus()
        recMutex.withLock {
            clearSessionLocked()
            persistRecState(false, null)
        }
        // 即使全部分段被跳过也要回报录音状态
        if (okCount <= 0) {
            Timber.tag(TAG).w("split_ingest all skipped → finalize_empty")
            replyRecState("finalize_empty", sessionIdOverride = sid)
        } else {
            Timber.tag(TAG).i("split_ingest done count=$okCount")
            replyRecState("finalize_split_ingest", okCount, sid)
        }
        stopLevelSampler()
        releaseBluetoothSCO()
        demoteToConnectedDeviceIfIdle()
    }

    /** 轮询当前分段的有效录音时长，达到两小时后切断入库并开新会话。 */
    private fun startAutoSegmentLoop() {
        if (autoSegmentJob != null) return
        autoSegmentJob = serviceScope.launch(Dispatchers.IO) {
            Timber.tag(TAG).i("⏱️ [AUTO] 自动切断循环已启动：到时独立入库并开新会话（不合成）")
            while (isActive && !manualStopRequested) {
                // 等待录音进行中（未暂停、管线就绪、分段已开始）
                if (isPaused || capturePipeline == null || currentSegmentStartedAt <= 0L) {
                    delay(500L)
                    continue
                }
                // Snapshot of the segment start, used to detect a segment switch between polls.
                val segmentStart = currentSegmentStartedAt
                while (isActive && !manualStopRequested) {
                    delay(AUTO_SEGMENT_POLL_MS)
                    // 暂停、管线释放或分段已更换时重新等待
                    if (!isActive || manualStopRequested || isPaused || capturePipeline == null ||
                        currentSegmentStartedAt <= 0L || currentSegmentStartedAt != segmentStart
                    ) {
                        break
                    }
                    val elapsed = effectiveElapsedMs()
                    if (elapsed >= TWO_HOUR_MS) {
                        Timber.tag(TAG).i("⏩ [AUTO] 到时独立切断入库：elapsed=${elapsed}ms（不续段合成） STOP_ROOT=auto_cut_2h")
                        // The cut runs in serviceScope rather than as a child of this job, so
                        // cancelling autoSegmentJob does not cancel a cut that is already running;
                        // the loop then returns.
                        serviceScope.launch(Dispatchers.IO) {
                            cutTimedSessionAndRestartFresh()
                        }
                        return@launch
                    }
                }
            }
        }
    }

    /** 到时：先入库，再立即开新会话，两段 m4a 不合成 */
    internal suspend fun cutTimedSessionAndRestartFresh() {
        try {
            finalizeSessionWork("auto_cut_2h")
            // Cleared before restarting so the new session is not treated as manually stopped.
            manualStopRequested = false
            Timber.tag(TAG).i("⏩ [AUTO] 上一段已入库，立即开始新会话")
            startRecordingWork(false, stateReason = "AUTO_CUT_RESTART")
        } catch (e: Throwable) {
            Timber.tag(TAG).e(e, "%s", "❌ [AUTO] 到时切断并开新录失败: ${e.message}")
        }
    }

    /*
     * Runs as an Android foreground service that captures audio through Bluetooth SCO or the phone
     * microphone, and keeps its foreground-service type in step with the recording state.
     * startAsForegroundSafe posts a low-importance ongoing notification. It promotes the service to
     * microphone type whenever a mic is requested or micFgsHold or fgsMicOk is already set, so a
     * running session is not demoted by a later ConnectedDevice call. demoteToConnectedDeviceIfIdle
     * clears those flags only once there is no pipeline and no session start time. SCO is taken
     * through the route-hold, steward and SCO helpers and given back in reverse. While capturePipeline
     * is non-null, a coroutine turns its amplitude into smoothed decibels and broadcasts them every
     * 120 ms.
     */


    /**
     * The requested foreground type. startAsForegroundSafe can upgrade ConnectedDevice to
     * Microphone, but it never downgrades Microphone.
     */
    private enum class FgsMode { ConnectedDevice, Microphone }

    /**
     * A live GATT link wins at once. Otherwise the result depends on the HFP profile state, which
     * needs an enabled adapter and, on Android 12 and later, BLUETOOTH_CONNECT. Any missing piece
     * or a SecurityException yields false.
     */
    internal fun isGlassesConnected(): Boolean {
        if (BleConnectionManager.isConnected()) {
            Timber.tag(TAG).i("👓 眼镜连接：GATT=true")
            return true
        }
        // A null adapter returns false and logs through also, without leaving the expression.
        val adapter = bluetoothAdapter ?: return false.also {
            Timber.tag(TAG).i("👓 眼镜连接：蓝牙不可用")
        }
        if (!adapter.isEnabled) {
            Timber.tag(TAG).i("👓 眼镜连接：蓝牙不可用")
            return false
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Timber.tag(TAG).w("👓 眼镜连接：无 BLUETOOTH_CONNECT，无法查 HFP")
            false
        } else {
            val hfpConnected = try {
                adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
            } catch (se: SecurityException) {
                Timber.tag(TAG).w("👓 眼镜连接：查 HFP 权限失败: ${se.message}")
                false
            }
            Timber.tag(TAG).i("👓 眼镜连接：GATT=false, HFP=$hfpConnected")
            hfpConnected
        }
    }

    /**
     * Blocks the calling thread until BridgeScoHelper reports SCO ready or gives up. The order is
     * route-hold mark, then steward acquire, then SCO start. On failure only the steward
     * acquisition is undone; the route-hold mark stays until BridgeAudioRouteHold.clear runs, for
     * example in releaseBluetoothSCO.
     */
    private fun tryEnableBluetoothSCO(): Boolean {
        val adapter = bluetoothAdapter ?: run {
            Timber.tag(TAG).w("🔇 蓝牙未开启，无法使用蓝牙麦克风")
            return false
        }
        if (!adapter.isEnabled) {
            Timber.tag(TAG).w("🔇 蓝牙未开启，无法使用蓝牙麦克风")
            return false
        }
        // Without off-call SCO support, the helpers are never touched, so nothing needs releasing.
        if (!audioManager.isBluetoothScoAvailableOffCall) {
            Timber.tag(TAG).w("🔇 本机不支持通话外 SCO")
            return false
        }
        return try {
            BridgeAudioRouteHold.mark(this, "tryEnableBluetoothSCO")
            BridgeStewardHelper.acquireBridgeRecording()
            val ready = BridgeScoHelper.startAndAwaitReadyBlocking(this)
            if (ready) Timber.tag(TAG).i("🔊 蓝牙 SCO 已真正就绪")
            else {
                BridgeStewardHelper.releaseBridgeRecording()
                Timber.tag(TAG).w("🔇 等待 SCO 就绪失败/超时")
            }
            ready
        } catch (e: Exception) {
            BridgeStewardHelper.releaseBridgeRecording()
            Timber.tag(TAG).e(e, "%s", "❌ 启用蓝牙SCO失败: ${e.message}")
            false
        }
    }

    /**
     * Reverses tryEnableBluetoothSCO. If stopHardBlocking throws, the steward release is skipped,
     * but the finally block still clears the route hold.
     */
    private fun releaseBluetoothSCO() {
        try {
            BridgeScoHelper.stopHardBlocking(applicationContext)
            BridgeStewardHelper.releaseBridgeRecording()
            Timber.tag(TAG).i("🔇 蓝牙SCO资源已释放")
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "%s", "⚠️ 释放蓝牙SCO异常: ${e.message}")
        } finally {
            BridgeAudioRouteHold.clear(applicationContext, "releaseBluetoothSCO")
        }
    }

    /**
     * Release errors are swallowed and the field is nulled regardless. A null pipeline also ends
     * the level sampler loop at its next check.
     */
    private fun safeReleaseRecorder() {
        try { capturePipeline?.release() } catch (_: Exception) { }
        capturePipeline = null
    }

    // =====================================================================
    // Audio Level Sampler
    // =====================================================================
    private fun startLevelSampler() {
        val prev = levelJob
        // Idempotent: a second call while the sampler runs does nothing.
        if (prev?.isActive == true) return

        // These locals are captured by the coroutine and start fresh on each new sampler run. The
        // EMA starts at the -60 dB floor, so the meter rises from silence.
        var dbEma: Float = -60f
        /** pipeline.maxAmplitude 连续为 0 的累计时长（高频轮询）；>=13s 打一行 REC_SILENCE_DIAG，不中断录制 */
        var zeroAmpStreakMs = 0L
        var silenceDiagLogged = false

        levelJob = serviceScope.launch {
            val intervalMs = 120L
            val ln10 = kotlin.math.ln(10f)
            val zeroAmpSilenceThresholdMs = 13000L
            // The loop ends when the job is cancelled or when capturePipeline becomes null.
            while (isActive && capturePipeline != null) {
                // A throwing or null pipeline counts as zero amplitude, so it feeds the silence
                // streak.
                val amp = try { capturePipeline?.maxAmplitude() ?: 0 } catch (_: Throwable) { 0 }
                val adbNow = if (amp <= 0) -60f else {
                    // The value is dBFS = 20·log10(amp/32767). The 1e-6 floor keeps ln away from
                    // zero, and the result is clamped to [-60, 0]. For example, amp 3277 gives r ≈
                    // 0.1 and -20 dB, while amp 32 gives about -60.2, which is clamped to -60.
                    val r = (amp / 32767f).coerceIn(1e-6f, 1f)
                    // Each reading then moves the EMA a quarter of the way toward it: from -60, a
                    // -20 reading gives 0.25·-20 + 0.75·-60 = -50.
                    val ln = kotlin.math.ln(r)
                    (ln / ln10 * 20f).coerceIn(-60f, 0f)
                }

                // EMA 平滑
                dbEma = 0.25f * adbNow + 0.75f * dbEma

                // 静音诊断（仅 log）：持续 amp<=0 一段时间，说明管线无采样幅度；**不**触发 stop / 回 IDLE / 上报 Lua
                if (amp <= 0) {
                    // The streak counts loop iterations times 120 ms, not measured time. Reaching
                    // 13000 takes 109 consecutive zero samples (13080 ms).
                    zeroAmpStreakMs += intervalMs
                    // silenceDiagLogged is never reset inside the loop, so the diagnostic fires at
                    // most once per sampler run, even after sound resumes.
                    if (!silenceDiagLogged && zeroAmpStreakMs >= zeroAmpSilenceThresholdMs) {
                        silenceDiagLogged = true
                        Timber.tag(TAG).w(
                            "REC_SILENCE_DIAG streakMs=$zeroAmpStreakMs amp=$amp fgsMicOk=$fgsMicOk " +
                                "scoReady=$lastScoReady usingPhoneMic=$usingPhoneMic session=$sessionId " +
                                "(log only; recording continues)"
                        )
                    }
                } else {
                    // Any nonzero sample restarts the streak count.
                    zeroAmpStreakMs = 0L
                }

                // 广播电平
                val intent = android.content.Intent("com.example.dymestyandroid.recorder.LEVEL").apply {
                    // The broadcast is delivered only to that package. The "db" extra carries the
                    // smoothed value, not the raw reading.
                    setPackage("com.rennorio.dymestyandroid")
                    putExtra("db", dbEma)
                }
                sendBroadcast(intent)
                // delay is cancellable, so stopLevelSampler's cancel usually ends the loop here.
                kotlinx.coroutines.delay(intervalMs)
            }
        }
    }

    private fun stopLevelSampler() { levelJob?.cancel(); levelJob = null }

    /**
     * Makes two attempts, and each succeeds only if fgsMicOk ends true. On Q and later without
     * RECORD_AUDIO, both attempts fall back to connectedDevice and the method returns false.
     */
    private fun ensureMicrophoneFgs(): Boolean {
        if (startAsForegroundSafe(FgsMode.Microphone)) {
            if (fgsMicOk) return true
        }
        Timber.tag(TAG).w("⚠️ mic FGS 未就绪，重试 promote microphone fgsMicOk=$fgsMicOk hold=$micFgsHold")
        return startAsForegroundSafe(FgsMode.Microphone) && fgsMicOk
    }

    /**
     * Rolls back a refused start. Audio focus and the route hold are always dropped. Session state
     * is cleared only for a fresh start, so a resumed segment keeps its session. The demotion then
     * happens only if the service is idle.
     */
    private fun failStartDueToMicFgs(isResumeSegment: Boolean, notifyUi: Boolean) {
        Timber.tag(TAG).e("❌ FGS_BLOCK_START mic FGS 未就绪，禁止开录 fgsMicOk=$fgsMicOk hold=$micFgsHold resumeSeg=$isResumeSegment")
        abandonAudioFocus()
        BridgeAudioRouteHold.clear(this, "start_fail_fgs")
        if (!isResumeSegment) {
            clearSessionLocked()
            persistRecState(false, null)
        }
        if (notifyUi) replyRecState("start_fail_fgs")
        demoteToConnectedDeviceIfIdle()
    }

    /**
     * 统一调用：根据场景实时决定 FGS 类型。
     * - 未录音、无需麦：CONNECTED_DEVICE（没有系统“绿色麦克风”提示）
     * - 录音中/续录：MICROPHONE（此时才允许出现 Mic 指示）
     */
    private fun startAsForegroundSafe(mode: FgsMode = FgsMode.ConnectedDevice): Boolean {
        // 录音中或挂起：宁愿上 mic FGS 也不要在开录/续录时降级
        val wantMic = (mode == FgsMode.Microphone) ||
            (micFgsHold || fgsMicOk)
        // For example, a ConnectedDevice call made while micFgsHold is true still resolves to
        // Microphone.
        val effectiveMode = if (wantMic) FgsMode.Microphone else FgsMode.ConnectedDevice

        var typeLabel = "legacy"
        var hasMic = false
        // In Microphone mode the result is fgsMicOk, so falling back to connectedDevice counts as
        // failure. A successful ConnectedDevice call returns true.
        return try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "rec_bridge"
            val ch = NotificationChannel(
                channelId,
                "Rennorio Bridge Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                description = "Rennorio BLE Bridge 静默前台服务"
            }
            // 创建通知渠道（已存在时复用）
            nm.createNotificationChannel(ch)
            Timber.tag(TAG).i("前台通知渠道已创建/存在: id=$channelId, name=${ch.name}")

            // Every call uses id 1001, so startForeground replaces the same notification and
            // changes the service type in place.
            val n: Notification = NotificationCompat.Builder(this, channelId)
                .setContentTitle("Rennorio Bridge")
                .setContentText("working")
                .setSmallIcon(android.R.drawable.presence_invisible)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setGroup("rennorio_bridge_standalone")
                .setGroupSummary(false)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                hasMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                val promoteMic = (effectiveMode == FgsMode.Microphone)
                val type = if (promoteMic && hasMic) {
                    typeLabel = "microphone"
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE // mic FGS
                } else {
                    if (promoteMic && !hasMic) Timber.tag(TAG).w("要升 microphone 但无 RECORD_AUDIO，降为 connectedDevice")
                    typeLabel = "connectedDevice"
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                }
                startForeground(1001, n, type)
                // fgsMicOk is derived from the type that was actually used, not from the type that
                // was requested.
                fgsMicOk = (typeLabel == "microphone")
            } else {
                // Below Q no type is passed, so fgsMicOk simply mirrors wantMic.
                startForeground(1001, n)
                fgsMicOk = wantMic
            }
            val okMsg = "FGS_START_OK id=1001 type=$typeLabel mode=$effectiveMode hasMicPerm=$hasMic fgsMicOk=$fgsMicOk"
            recFgsLog("I", okMsg)
            if (effectiveMode == FgsMode.Microphone) fgsMicOk else true
        } catch (e: Throwable) {
            // Only a failed Microphone attempt clears fgsMicOk. A failed ConnectedDevice attempt
            // leaves the previous flag unchanged.
            if (effectiveMode == FgsMode.Microphone) fgsMicOk = false
            recFgsLog("E", "FGS_START_FAIL id=1001 type=$typeLabel mode=$effectiveMode hasMicPerm=$hasMic fgsMicOk=$fgsMicOk err=$e", e)
            false
        }
    }

    private fun demoteToConnectedDeviceIfIdle() {
        // Demotion requires both no pipeline and no session start time; either one alone keeps the
        // microphone type.
        if (capturePipeline == null && sessionStartedAt <= 0L) {
            micFgsHold = false
            fgsMicOk = false
            startAsForegroundSafe(FgsMode.ConnectedDevice)
        }
    }

    private fun safeMkdirs(dir: File) {
        if (!dir.exists()) {
            // The mkdirs result is only logged, and the caller is not told about a failure.
            val ok = dir.mkdirs()
            Timber.tag(TAG).i("mkdirs(${dir.absolutePath}) -> $ok")
        }
    }

    private fun logEnv(tag: String) {
        // 音频环境日志（使用局部 AudioManager，不覆盖 audioManager 字段）
        val am = (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
        val em = am?.mode
        val iam = am?.isMusicActive ?: false
        val mic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        Timber.tag(TAG).i("[$tag] 音频环境: mode=$em, isMusicActive=$iam, hasMicPerm=$mic")
    }

    private fun timestamp(): String =
        SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(System.currentTimeMillis())

    private fun formatWallClock(ms: Long): String =
        if (ms <= 0) "n/a" else SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(ms)

    private fun localRecordingStamp(): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis())

    /**
     * 录音文件名：recording_年月日_时分秒.m4a。
     * 碰撞时追加 ` (n)` 后缀。
     */
    private fun createLocalRecordingFile(dir: File): File {
        safeMkdirs(dir)
        val base = localRecordingStamp()
        var n = 0
        // Probes names until one is free. A second recording in the same second gets
        // recording_<stamp> (1).m4a, the next one gets (2), and so on. The file is only named
        // here, not created.
        while (true) {
            val name = if (n == 0) {
                "recording_$base.m4a"
            } else {
                "recording_$base ($n).m4a"
            }
            val f = File(dir, name)
            if (!f.exists()) return f
            n += 1
        }
    }

    /*
     * Records audio as an Android Service, and a companion object lets other code control it. Each
     * companion entry point first looks for a live service instance through a weak reference and
     * queues the command on it. If there is none, it starts the service in the foreground with an
     * action string, plus a stop reason where one applies. Inside the service, small helpers check
     * file name prefixes and format durations and sizes. A broadcast asks another package to ingest a
     * finished file, tagged with the session id and the stop reason.
     */

    /**
     * Lowercasing with Locale.US keeps the check stable under locales such as Turkish;
     * "REC_01.m4a" matches, but "record.m4a" does not, because it lacks the underscore.
     */
    private fun isLocalRecordingDiskName(name: String): Boolean {
        val n = name.lowercase(Locale.US)
        return n.startsWith("recording_") || n.startsWith("rec_") || n.startsWith("bg_rec_")
    }

    /**
     * Zero or negative gives "0.00s", and 1500 gives "1.50s"; the default locale may use a comma
     * as the decimal mark.
     */
    private fun formatDuration(ms: Long): String {
        if (ms <= 0L) return "0.00s"
        return String.format(Locale.getDefault(), "%.2fs", ms / 1000.0)
    }

    /**
     * Steps by 1024, with GB as the largest unit: 1023 gives "1023 B", 1536 gives "1.5 KB", and
     * 5242880 gives "5.00 MB".
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024L) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024.0) return String.format(Locale.getDefault(), "%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024.0) return String.format(Locale.getDefault(), "%.2f MB", mb)
        return String.format(Locale.getDefault(), "%.2f GB", mb / 1024.0)
    }

    // 广播通知主 App 将录音文件入库
    private fun notifyMainAppInsert(
        filePath: String,
        sizeBytes: Long,
        durationMs: Long,
        startedAt: Long,
        endedAt: Long,
        stopReason: String = finalizeReason,
        sessionId: String = this.sessionId,
        wallElapsedMs: Long = 0L,
        salvagedStop: Boolean = false
    ) {
        // A blank reason is sent as "unknown", so the receiver always gets a stopReason value.
        val root = stopReason.ifBlank { "unknown" }
        // setPackage makes the broadcast explicit, so only that package can receive it.
        val intent = Intent("com.rennorio.dymestyandroid.action.INGEST_RECORD")
            .setPackage("com.rennorio.dymestyandroid")
            .putExtra("filePath", filePath)
            .putExtra("sizeBytes", sizeBytes)
            .putExtra("durationMs", durationMs)
            .putExtra("startedAt", startedAt)
            .putExtra("endedAt", endedAt)
            .putExtra("source", "ble-bridge")
            .putExtra("stopReason", root)
            .putExtra("wallElapsedMs", wallElapsedMs.coerceAtLeast(0L))
            .putExtra("salvagedStop", salvagedStop)
        // This is the parameter, which defaults to the field; a blank id adds no extra at all.
        if (sessionId.isNotBlank()) {
            intent.putExtra("sessionId", sessionId)
        }
        // A failing sendBroadcast is logged and turned into sent=false instead of being thrown to
        // the caller.
        val sent = try {
            sendBroadcast(intent)
            true
        } catch (t: Throwable) {
            Timber.tag(TAG).e(t, "%s", "sendBroadcast 入库请求失败: ${t.message}")
            false
        }
        Timber.tag(TAG).i("📤 入库广播已发送 → $sent STOP_ROOT=$root sid=$sessionId file=$filePath")
    }

    /**
     * Binding is not offered, so clients can reach the service only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

}
