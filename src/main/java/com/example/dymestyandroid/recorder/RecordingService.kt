/*
 * Runs microphone recording as a foreground service that is driven entirely by intent actions sent
 * through the companion helpers or BLE broadcasts. onStartCommand turns each action into a
 * StopReason plus a pendingRestart flag. Starts go through startForegroundAndStartRecording into
 * startRecording. Stops go through safeStopAndSelf, which may wait for a minimum length, then
 * reallyStopAndSelf, which finalizes the file, saves or discards it, broadcasts, and either starts
 * the next segment or ends the service. capturePipeline being non-null is the shared recording
 * flag, and startTime and filePath describe the current or last segment.
 */
package com.example.dymestyandroid.recorder

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.rennorio.blebridge.audio.CaptureAudioPipeline
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.analytics.RecordAnalytics
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.service.RecordingProgressNotifier
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.FileUtils

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * A partial wake lock and the shutdown receiver live from onCreate to onDestroy, so they cover the
 * whole service lifetime rather than each recording.
 */
class RecordingService : Service() {

    companion object {
        private const val TAG = "RecordingService"
        private const val NOTI_ID = 1001
        private const val CHANNEL_ID = "rec_running"
        private const val CHANNEL_NAME = "Recording"
        /**
         * 2 × 60 × 60 × 1000 = 7,200,000 ms; startDurationCheck waits this long before cutting the
         * segment and starting a new one.
         */
        private const val TWO_HOUR_MS = 7_200_000L

        // === Actions ===
        const val ACTION_START = "com.example.dymestyandroid.recorder.START"
        const val ACTION_STOP = "com.example.dymestyandroid.recorder.STOP"
        /**
         * Treated like a user stop except that the reason becomes SHUTDOWN, which suppresses the
         * RECORD_FINISHED broadcast.
         */
        const val ACTION_STOP_SHUTDOWN = "com.example.dymestyandroid.recorder.STOP_SHUTDOWN"

        // 查询/状态广播
        const val ACTION_QUERY_STATE = "com.example.dymestyandroid.recorder.QUERY_STATE"
        /**
         * Sent by broadcastState with the three EXTRA_* values and restricted to this package
         * through setPackage.
         */
        const val ACTION_STATE_UPDATED = "com.example.dymestyandroid.recorder.STATE_UPDATED"

        /**
         * Sent only when a recording of at least minDurationMs was saved successfully and the stop
         * reason was neither TASK_REMOVED nor SHUTDOWN.
         */
        const val ACTION_RECORD_FINISHED = "com.example.dymestyandroid.recorder.RECORD_FINISHED"

        // BLE 触发
        const val ACTION_BLE_START = "com.example.dymestyandroid.ble.START_RECORD"
        /**
         * Maps to StopReason.BLE, which unlike USER is held back until the recording reaches
         * minDurationMs.
         */
        const val ACTION_BLE_STOP  = "com.example.dymestyandroid.ble.STOP_RECORD"

        // Extras
        const val EXTRA_IS_RECORDING = "isRecording"
        const val EXTRA_STARTED_AT = "startedAt"
        const val EXTRA_FILE_PATH = "filePath"

        /**
         * startForegroundService is needed because the START path calls startForeground, directly
         * or after a segment cut.
         */
        fun start(context: Context) {
            val intent = Intent(context, RecordingService::class.java).apply {
                action = ACTION_START
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Plain startService, so this only works while the service is already allowed to run, for
         * example while it is recording in the foreground.
         */
        fun stop(context: Context) {
            val intent = Intent(context, RecordingService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }

        fun shutdown(context: Context) {
            val intent = Intent(context, RecordingService::class.java).apply {
                action = ACTION_STOP_SHUTDOWN
            }
            // Only a running recording needs this stop; its foreground service lets startService
            // through, so a refusal means there is nothing to stop.
            try {
                context.startService(intent)
            } catch (_: IllegalStateException) {}
        }

        /**
         * The service answers with a STATE_UPDATED broadcast and stops itself again when it is not
         * recording.
         */
        fun queryState(context: Context) {
            val intent = Intent(context, RecordingService::class.java).apply {
                action = ACTION_QUERY_STATE
            }
            context.startService(intent)
        }
    }

    /**
     * Set just before safeStopAndSelf. USER skips the minimum-length wait, RESTART together with
     * pendingRestart starts a new segment, and TASK_REMOVED or SHUTDOWN suppress the finished
     * broadcast. It is reset to UNKNOWN after each stop.
     */
    private enum class StopReason { UNKNOWN, USER, BLE, TASK_REMOVED, SHUTDOWN, RESTART }

    private var stopReason: StopReason = StopReason.UNKNOWN
    /**
     * Written both on the main thread and from the duration-check coroutine, and read on the main
     * thread in reallyStopAndSelf.
     */
    @Volatile private var pendingRestart: Boolean = false

    /**
     * Recordings shorter than this are deleted instead of saved. Non-user stops wait until the
     * recording is this old: a BLE stop at 400 ms runs 800 ms later.
     */
    private val minDurationMs = 1200L
    /**
     * No dispatcher is given, so launched jobs run on Dispatchers.Default. The SupervisorJob keeps
     * one failed child from cancelling the scope.
     */
    private val recordingScope = CoroutineScope(SupervisorJob())

    /**
     * Non-null exactly while a segment is recording; broadcastState, onStartCommand and the
     * duration check all read it as the recording flag.
     */
    private var capturePipeline: CaptureAudioPipeline? = null
    /**
     * Epoch milliseconds of the current or last start; it stays 0 until the first recording and is
     * kept after a stop, so broadcasts still report the last start.
     */
    private var startTime: Long = 0L
    private var filePath: String? = null
    private var durationCheckJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Holds at most one delayed stop from safeStopAndSelf, because each new stop request clears it
     * first.
     */
    private val stopHandler = Handler(Looper.getMainLooper())

    private val shutdownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Handled the same way as ACTION_STOP_SHUTDOWN, from a receiver registered at runtime.
            if (intent?.action == Intent.ACTION_SHUTDOWN) {
                Timber.tag(TAG).d("🔌 收到 ACTION_SHUTDOWN（服务内动态接收器）")
                stopReason = StopReason.SHUTDOWN
                pendingRestart = false
                safeStopAndSelf()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        
        // The channel must exist before startForeground posts its notification on CHANNEL_ID.
        ensureChannel()
        acquireWakeLock()
        Timber.tag(TAG).d("onCreate")

        val f = IntentFilter(Intent.ACTION_SHUTDOWN)
        // From API 33 an export flag is passed. A not-exported receiver still gets protected
        // system broadcasts such as ACTION_SHUTDOWN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(shutdownReceiver, f, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(shutdownReceiver, f)
        }
    }

    override fun onDestroy() {
        // Unregistering throws if registration never happened; that is ignored so cleanup
        // continues.
        try { unregisterReceiver(shutdownReceiver) } catch (_: Exception) {}
        releaseWakeLock()
        // Cancelling here keeps a pending two-hour cut from posting a stop after the service is
        // gone.
        durationCheckJob?.cancel()
        durationCheckJob = null
        Timber.tag(TAG).d("onDestroy")
        super.onDestroy()
    }

    /**
     * Every branch either starts, stops or reports. The service ends itself when it gets a query
     * or a null intent and is not recording.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.tag(TAG).d("onStartCommand action=${intent?.action}")
        when (intent?.action) {
            // A START while recording becomes a segment cut: the current file is stopped with
            // RESTART and reallyStopAndSelf starts the next one in the same service.
            ACTION_START, ACTION_BLE_START -> {
                if (capturePipeline != null) {
                    Timber.tag(TAG).d("▶️ START 来时处于录音中 → 切段：先停当前，再接力开始新段")
                    stopReason = StopReason.RESTART
                    pendingRestart = true
                    // RESTART is not USER, so a segment younger than minDurationMs is cut only
                    // once it reaches that age: at 500 ms the cut runs 700 ms later.
                    safeStopAndSelf()
                } else {
                    stopReason = StopReason.UNKNOWN
                    pendingRestart = false
                    startForegroundAndStartRecording()
                }
            }
            ACTION_STOP, ACTION_BLE_STOP -> {
                // Only ACTION_STOP and ACTION_BLE_STOP reach this branch, so anything other than
                // ACTION_STOP is the BLE stop.
                stopReason = if (intent?.action == ACTION_STOP) StopReason.USER else StopReason.BLE
                pendingRestart = false
                safeStopAndSelf()
            }
            ACTION_STOP_SHUTDOWN -> {
                stopReason = StopReason.SHUTDOWN
                pendingRestart = false
                safeStopAndSelf()
            }
            ACTION_QUERY_STATE -> {
                broadcastState()
                if (capturePipeline == null) stopSelf(startId)
            }
            null -> if (capturePipeline == null) stopSelf(startId)
        }
        // After a sticky restart the intent is null and nothing is recording, so the service stops
        // itself until a new command arrives.
        return START_STICKY
    }

    /**
     * The foreground notification goes up before recording starts, and on failure it is removed
     * and the service stopped.
     */
    private fun startForegroundAndStartRecording() {
        val noti = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_small)
            .setContentTitle("Recordin")
            .setContentText("Nimbus is recording…")
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_SERVICE).apply {
                // From API 31 the notification is shown at once instead of after the system's
                // usual deferral for foreground services.
                if (Build.VERSION.SDK_INT >= 31) {
                    setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                }
            }
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the microphone service type is declared along with the notification.
            startForeground(NOTI_ID, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTI_ID, noti)
        }

        try {
            startRecording()
            broadcastState()
        } catch (e: Throwable) {
            Timber.tag(TAG).e(e, "%s", "startRecording() failed: ${e.message}")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Order: permission check, release of any leftover pipeline, new file, pipeline start,
     * startTime, analytics, state save, then the two-hour timer.
     */
    private fun startRecording() {
        Timber.tag(TAG).d("startRecording() invoked")

        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        if (!granted) {
            Timber.tag(TAG).e("RECORD_AUDIO not granted, abort recording")
            RecordAnalytics.logRecordFail(this, "permission_denied")
            // This broadcast reports isRecording false, because capturePipeline is null at this
            // point on both the normal and the restart path.
            broadcastState()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        // Releases any leftover pipeline without finalizing it and cancels the old duration job.
        // Normally capturePipeline is already null here.
        stopInternal(releaseOnly = true)

        // When getExternalFilesDir returns null, !! throws, and the callers' catch blocks respond
        // by removing the notification and stopping the service.
        val dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!
        if (!dir.exists()) dir.mkdirs()
        val file = FileUtils.createLocalRecordingFile(dir, "m4a")
        filePath = file.absolutePath
        Timber.tag(TAG).d("prepare CaptureAudioPipeline -> $filePath")

        // 使用 CaptureAudioPipeline 录制：48kHz 单声道，增益 4.0
        capturePipeline = CaptureAudioPipeline(
            file,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            48000,
            1,
            192_000,
            4.0f
        ).also { it.start() }

        // All elapsed and duration values are measured from this moment, after the pipeline has
        // started.
        startTime = System.currentTimeMillis()
        Timber.tag(TAG).d("🎙️ Recording started source=7 gain=4.0")

        // === Analytics: start_record ===
        val service = this
        // runBlocking holds the calling thread, normally the main thread, until the user loads; a
        // missing user logs a null uid.
        val userId = runBlocking {
            UserPrefs.loadUser(applicationContext)?.id
        }

        EventLogger.log(
            context = service,
            uid = userId,
            module = "record",
            action = "start_record",
            page = "AIRecordingViewController",
            ext = mapOf("source" to "siri")
        )

        RecStateStore.save(
            context = this,
            isRecording = true,
            startedAt = startTime,
            filePath = filePath
        )

        // Arms the two-hour cut for this segment; stopInternal cancels it on any stop.
        startDurationCheck()
    }

    /**
     * When no recording has started, startTime is 0, so elapsed is huge and the delay comes out 0.
     */
    private fun safeStopAndSelf() {
        // 计算 elapsed
        val elapsed = System.currentTimeMillis() - startTime
    
        // 如果是用户点 STOP → 不延迟
        val delay = if (stopReason == StopReason.USER) {
            // A user stop finishes at once, even below minDurationMs, so reallyStopAndSelf then
            // discards the file as short.
            0L
        } else {
            (minDurationMs - elapsed).coerceAtLeast(0L)
        }
    
        Timber.tag(TAG).d("safeStopAndSelf() elapsed=${elapsed}ms, delay=${delay}ms")
    
        // A newer stop request replaces any stop still waiting for its delay.
        stopHandler.removeCallbacksAndMessages(null)
        if (delay == 0L) {
            reallyStopAndSelf()
        } else {
            stopHandler.postDelayed({ reallyStopAndSelf() }, delay)
        }
    }

    private fun reallyStopAndSelf() {
        // Captured before stopInternal and before stopReason is reset at the end, so the decision
        // reflects the request that caused this stop.
        val restart = (stopReason == StopReason.RESTART && pendingRestart)
        // filePath is not cleared by stopInternal, so the path is still valid here and is reported
        // in the next broadcast.
        val savedPath = filePath

        try {
            stopInternal(releaseOnly = false)
            // Non-user stops have already waited out minDurationMs, so normally only a USER stop
            // can fall below it.
            val duration = System.currentTimeMillis() - startTime
            Timber.tag(TAG).d("🛑 Recording stopped -> $savedPath, duration=${duration}ms")
            RecStateStore.save(
                context = this,
                isRecording = false,
                startedAt = startTime,
                filePath = savedPath
            )

            val service = this
            val userId = runBlocking {
                UserPrefs.loadUser(applicationContext)?.id
            }

            // ===== 结束事件 / 短录音判定 =====
            if (savedPath != null) {
                // A short file is deleted and never reaches the database; delete errors are
                // ignored.
                if (duration < minDurationMs) {
                    // ⚠️ 短录音 → 不入库
                    try { 
                        File(savedPath).takeIf { it.exists() }?.delete() 
                    } catch (_: Exception) {}

                    EventLogger.log(
                        context = service,
                        uid = userId,
                        module = "record",
                        action = "record_short_discard",
                        page = "AIRecordingViewController",
                        result = 1,
                        durationMs = duration.toInt()
                    )
                } else {
                    // ✅ 正常录音 → 入库
                    val saved = runCatching { saveToDbImmediately(savedPath) }.isSuccess

                    // === Analytics: stop_record ===
                    EventLogger.log(
                        context = service,
                        uid = userId,
                        module = "record",
                        action = "stop_record",
                        page = "AIRecordingViewController",
                        result = 1,
                        durationMs = duration.toInt()
                    )

                    // === Analytics: save_success ===
                    if (saved) EventLogger.log(
                        context = service,
                        uid = userId,
                        module = "record",
                        action = "save_success",
                        page = "AIRecordingViewController",
                        result = 1
                    )

                    // 广播录音完成（关机/划掉任务或入库失败时不发）
                    if (saved) when (stopReason) {
                        // No finished broadcast for swiped-away tasks or device shutdown; every
                        // other reason, including RESTART, sends one.
                        StopReason.TASK_REMOVED,
                        StopReason.SHUTDOWN -> { }
                    else -> {
                            val finished = Intent(ACTION_RECORD_FINISHED).apply {
                                setPackage(packageName)
                                putExtra(EXTRA_FILE_PATH, savedPath)
                            }
                            sendBroadcast(finished)
                        }
                    }
                }
            }

            // On a cut, the next segment starts inside the same foreground service, and the return
            // skips stopForeground and stopSelf so the notification stays up.
            if (restart) {
                Timber.tag(TAG).d("⏩ 上一段已收尾，按新指令立即开始下一段录音（同一 Service 内接力）")
                pendingRestart = false
                stopReason = StopReason.UNKNOWN

                try {
                    startRecording()
                    Timber.tag(TAG).d("📣 接力启动后广播 STATE_UPDATED(isRecording=true)")
                    broadcastState()
                } catch (e: Throwable) {
                    Timber.tag(TAG).e(e, "%s", "接力 startRecording() 失败: ${e.message}")
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
                return
            } else {
                broadcastState()
                // Only a final stop dismisses the progress notification; a segment cut keeps it.
                RecordingProgressNotifier.dismiss(this)
            }

        } catch (e: Throwable) {
            // Any error is logged and control falls through, so the service is still taken out of
            // the foreground and stopped.
            Timber.tag(TAG).e(e, "%s", "reallyStopAndSelf error: ${e.message}")
        }

        // Reached after a final stop or after an error, never after a successful segment cut.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    
        // Reset last so the next command starts from a neutral state.
        stopReason = StopReason.UNKNOWN
        pendingRestart = false
    }


    /**
     * releaseOnly true discards the pipeline before a new start. false finalizes it through stop()
     * and falls back to release() if stop throws. The finally block always clears the pipeline and
     * the duration job.
     */
    private fun stopInternal(releaseOnly: Boolean) {
        try {
            capturePipeline?.let { cp ->
                if (releaseOnly) {
                    cp.release()
                } else {
                    try { cp.stop() } catch (t: Throwable) {
                        Timber.tag(TAG).e(t, "%s", "CaptureAudioPipeline.stop() error: ${t.message}")
                        runCatching { cp.release() }
                    }
                }
            }
        } catch (e: Throwable) {
            Timber.tag(TAG).e(e, "%s", "stopInternal error: ${e.message}")
        } finally {
            capturePipeline = null
            durationCheckJob?.cancel()
            durationCheckJob = null
            if (!releaseOnly) Timber.tag(TAG).d("File finalized: $filePath")
        }
    }

    /**
     * Blocks the caller while inserting on Dispatchers.IO, then exports the file. Errors are
     * logged and rethrown, so an export failure after a successful insert still reports as not
     * saved.
     */
    private fun saveToDbImmediately(absPath: String) {
        runBlocking {
            withContext(Dispatchers.IO) {
                try {
                    val repo = RecordingRepository(applicationContext)
                    val user = UserPrefs.loadUser(applicationContext)
                    // A missing user is stored as uid 0; the Long id is narrowed to Int.
                    val userId = (user?.id ?: 0L).toInt()
                    val fileName = File(absPath).name
                    val id = repo.insertInitial(
                        uid = userId,
                        folder = "Default",
                        fileName = fileName,
                        filePath = absPath,
                        language = "en"
                    )
                    Timber.tag(TAG).d("💾 [IMMEDIATE] 已即时入库: id=$id, file=$fileName")
                    // export
                    RecordingDownloadsExporter.export(applicationContext, File(absPath))
                } catch (err: Throwable) {
                    Timber.tag(TAG).e(err, "%s", "saveToDbImmediately failed: ${err.message}")
                    throw err
                }
            }
        }
    }

    /**
     * A one-shot timer: after TWO_HOUR_MS it cuts the segment, and the next startRecording re-arms
     * it, so each segment is limited to about two hours.
     */
    private fun startDurationCheck() {
        durationCheckJob?.cancel()
        durationCheckJob = recordingScope.launch {
            try {
                delay(TWO_HOUR_MS)
                if (capturePipeline != null) {
                    val elapsed = System.currentTimeMillis() - startTime
                    // The elapsed check compares against the current startTime, so the cut happens
                    // only if this segment really is two hours old.
                    if (elapsed >= TWO_HOUR_MS) {
                        Timber.tag(TAG).d("录音到时，独立切断入库并立即开始下一段新录音")
                        stopReason = StopReason.RESTART
                        pendingRestart = true
                        // Posted to the main looper so the stop runs on the same thread as every
                        // other stop and start.
                        Handler(Looper.getMainLooper()).post { safeStopAndSelf() }
                    }
                }
            } catch (_: CancellationException) {
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "%s", "录音时长检查异常: ${e.message}")
            }
        }
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            // IMPORTANCE_LOW keeps the ongoing notification silent, and public visibility shows it
            // in full on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm?.createNotificationChannel(ch)
    }

    /**
     * Derives the recording flag from capturePipeline, then publishes it three ways:
     * RecStateStore, RecordingLiveBus and a package-scoped broadcast.
     */
    private fun broadcastState() {
        val isRec = (capturePipeline != null)

        RecStateStore.save(
            context = this,
            isRecording = isRec,
            startedAt = startTime,
            filePath = filePath
        )
        com.example.dymestyandroid.recorder.RecordingLiveBus.update(isRec)

        val intent = Intent(ACTION_STATE_UPDATED).apply {
            setPackage(packageName)
            putExtra(EXTRA_IS_RECORDING, isRec)
            putExtra(EXTRA_STARTED_AT, startTime)
            putExtra(EXTRA_FILE_PATH, filePath)
        }
        sendBroadcast(intent)
    }

    private fun acquireWakeLock() {
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Nimbus::RecWakelock"
            ).apply {
                // Not reference counted, so one release frees the lock however many acquires
                // happened. It is acquired without a timeout and held until onDestroy.
                setReferenceCounted(false)
                acquire()
            }
            Timber.tag(TAG).d("Partial wakelock acquired")
        } catch (e: Throwable) {
            Timber.tag(TAG).w("acquireWakeLock failed: ${e.message}")
        }
    }

    private fun releaseWakeLock() {
        try {
            // The isHeld check avoids releasing a lock that was never acquired or was already
            // released.
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
            Timber.tag(TAG).d("Partial wakelock released")
        } catch (_: Throwable) {}
    }

    /**
     * Swiping the app away ends the recording through the normal stop path, without a restart or a
     * finished broadcast.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Timber.tag(TAG).d("被从最近任务划掉时")
        stopReason = StopReason.TASK_REMOVED
        pendingRestart = false
        safeStopAndSelf()
    }
}
