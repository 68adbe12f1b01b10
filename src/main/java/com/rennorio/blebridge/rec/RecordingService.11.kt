/*
 * Records audio as an Android Service, and a companion object lets other code control it. Each
 * companion entry point first looks for a live service instance through a weak reference and
 * queues the command on it. If there is none, it starts the service in the foreground with an
 * action string, plus a stop reason where one applies. Inside the service, small helpers check
 * file name prefixes and format durations and sizes. A broadcast asks another package to ingest a
 * finished file, tagged with the session id and the stop reason.
 */
package com.rennorio.blebridge.rec

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.lang.ref.WeakReference
import java.util.Locale
import timber.log.Timber

class RecordingService : Service() {

    /**
     * The companion cannot read this instance property, so it repeats the tag as string literals,
     * and changing it here does not change them.
     */
    private val TAG = "BleMonitor - BridgeRecService"
    // ===== 会话与状态旗标 =====
    private var sessionId: String = ""
    /**
     * Volatile so a value written on one thread is seen by the thread that sends the ingest
     * broadcast, where it is the default stop reason.
     */
    @Volatile private var finalizeReason: String = ""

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

    companion object {
        /**
         * Weak, so this reference does not keep a destroyed service in memory; a cleared or null
         * reference makes every helper fall back to intents.
         */
        @Volatile private var instanceRef: WeakReference<RecordingService>? = null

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

    /**
     * Private to RecordingService, so the companion's callers cannot refer to these values.
     */
    private enum class FgsMode { ConnectedDevice, Microphone }

}
