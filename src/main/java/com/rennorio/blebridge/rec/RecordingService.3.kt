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
package com.rennorio.blebridge.rec

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.rennorio.blebridge.ble.BleMonitor
import com.rennorio.blebridge.logging.BridgeTimberBootstrap
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

class RecordingService : Service() {

    private val TAG = ""

    private var audioManager: AudioManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Cleared in onDestroy after the deferred release is cancelled, so no pending release is left
     * marked once the service is gone.
     */
    private val scoReleasePending = AtomicBoolean(false)
    /**
     * Read as a session marker: the resume branch treats any value above zero as a live session,
     * and onDestroy logs it.
     */
    internal var sessionStartedAt: Long = 0L
        private set

    @Volatile private var isPaused = false
    @Volatile private var pausedByAudioFocus = false
    @Volatile private var forceAbortRequested = false
    @Volatile private var autoFinalizingInProgress = false
    /**
     * The STOP branch checks this together with finalizeJob before it launches another finalize,
     * so a stop that arrives during a finalize is only logged.
     */
    private val finalizeInProgress = AtomicBoolean(false)
    /**
     * An empty value falls back to "onCreate_auto_finalize" through ifBlank when a recovered
     * session is finalized.
     */
    @Volatile private var finalizeReason: String = ""

    private var finalizeJob: Job? = null
    private var lastBatteryRequestAt = 0L
    /**
     * Example: a request at 1000 ms followed by one at 1250 ms gives 250 < 300, so the second is
     * skipped; one at 1300 ms passes.
     */
    private val BATTERY_REQ_THROTTLE_MS = 300L
    /**
     * onDestroy removes all of its callbacks and messages, so nothing posted here runs after the
     * service is torn down.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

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

    /**
     * Companion state lives for the whole process, which lets the createdOnce guard span separate
     * service instances.
     */
    companion object {
        // ===== 单例 & 只创建一次 =====
        @Volatile private var instanceRef: WeakReference<RecordingService>? = null
        private val createdOnce = AtomicBoolean(false)
    }
}
