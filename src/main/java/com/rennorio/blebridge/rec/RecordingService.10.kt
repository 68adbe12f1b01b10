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
package com.rennorio.blebridge.rec

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.rennorio.blebridge.audio.BridgeAudioRouteHold
import com.rennorio.blebridge.audio.BridgeScoHelper
import com.rennorio.blebridge.audio.BridgeStewardHelper
import com.rennorio.blebridge.audio.CaptureAudioPipeline
import com.rennorio.blebridge.ble.BleConnectionManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

class RecordingService : android.app.Service() {

    /**
     * The requested foreground type. startAsForegroundSafe can upgrade ConnectedDevice to
     * Microphone, but it never downgrades Microphone.
     */
    private enum class FgsMode { ConnectedDevice, Microphone }
    private val TAG: String

    private lateinit var audioManager: AudioManager
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var sessionId: String? = null

    /**
     * While true, startAsForegroundSafe keeps the microphone type even when it is called with
     * ConnectedDevice. demoteToConnectedDeviceIfIdle is where it is reset.
     */
    @Volatile private var micFgsHold = false

    /**
     * Set only inside startAsForegroundSafe and demoteToConnectedDeviceIfIdle. On Q and later it
     * is true only when startForeground succeeded with the microphone type. It is volatile because
     * the sampler coroutine reads it.
     */
    @Volatile private var fgsMicOk = false

    /**
     * A value of zero or less means no session has started. demoteToConnectedDeviceIfIdle relies
     * on this.
     */
    private var sessionStartedAt: Long = 0L

    @Volatile private var usingPhoneMic = false
    @Volatile private var lastScoReady = false

    // ===== CAPTURE AUDIO PIPELINE ======================================
    private var capturePipeline: CaptureAudioPipeline? = null

    /**
     * A live GATT link wins at once. Otherwise the result depends on the HFP profile state, which
     * needs an enabled adapter and, on Android 12 and later, BLUETOOTH_CONNECT. Any missing piece
     * or a SecurityException yields false.
     */
    private fun isGlassesConnected(): Boolean {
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

}
