/*
 * Keeps a per-Reason reference count of leases on the system audio route, and resets SCO,
 * communication mode and speakerphone only when no lease is held. acquire and release adjust the
 * counts. When the total reaches zero, release launches releaseGlobalMediaRoute on IO. The process
 * lifecycle observer calls healIfLeaked on start and releases the route on stop when nothing is
 * leased. Both paths are skipped while a fresh bridge hold file exists in filesDir. install must
 * run first, because until appContext is set, heal and release return without touching audio.
 */
package com.example.dymestyandroid.audio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * 系统音频路由「合约管家」。
 *
 * 设计目标：
 * 1) 每个会改动系统音频状态的业务场景都必须成对 acquire / release（本类提供引用计数）。
 * 2) 任何 release 路径都应走 [releaseGlobalMediaRoute]，统一复位 SCO / MODE_NORMAL。
 * 3) Bridge hold 与业务引用计数共同决定最终是否能复位。
 * 4) 进程回到前台时兜底扫描一次泄漏状态，覆盖 release 调用链被绕过的场景。
 *
 * 使用约定：
 * - 业务封装类在 acquire / release 方法内**不要直接碰 audioManager.mode 或 isBluetoothScoOn**，
 *   改为通过本类 [acquire] / [release]。所有路径自动汇总到这里。
 */
object SystemAudioRouteSteward {

    private const val TAG = "SystemAudioRoute"

    /** 业务场景标签：租约按此分类计数。 */
    enum class Reason {
        Translation,
        AssistantSession,
        AppRecording,
        BridgeRecording,
        AssistantSfx,
        LossAlertTts,
        AiPlayback,
        DualScreen,
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling later ones. Each launch switches to
     * Dispatchers.IO, so Main.immediate only governs where it starts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val leaseCounts = ConcurrentHashMap<Reason, AtomicInteger>()
    /**
     * Set once by install. It is read by healIfLeaked and releaseGlobalMediaRoute, which return
     * immediately while it is null.
     */
    private var appContext: Context? = null
    @Volatile
    private var registered = false

    /** 注册 ProcessLifecycle 观察者；重复调用无效。 */
    fun install(application: Context) {
        if (registered) return
        // The context is stored before addObserver because adding an observer replays lifecycle
        // events up to the current state. An already-started process calls onStart, and so
        // healIfLeaked, right away.
        appContext = application.applicationContext
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        registered = true
        Timber.tag(TAG).d("✅ 已注册 ProcessLifecycle 音频路由管家")
    }

    /** 业务场景进入时调用；与 [release] 必须成对使用。 */
    @JvmStatic
    fun acquire(reason: Reason) {
        // The first acquire for a reason creates its counter. Later calls increment the same
        // AtomicInteger.
        val counter = leaseCounts.getOrPut(reason) { AtomicInteger(0) }
        val new = counter.incrementAndGet()
        Timber.tag(TAG).d("📥 acquire $reason → count=$new total=${activeLeaseCount()}")
    }

    /** 业务场景退出后调用；当所有租约归零时自动 stop SCO + 恢复 MODE_NORMAL。 */
    @JvmStatic
    fun release(reason: Reason) {
        // A release with no counter for that reason returns here. It changes nothing and schedules
        // no route reset.
        val counter = leaseCounts[reason] ?: return
        // The count is clamped at zero, so extra releases cannot go negative and hide a later
        // acquire.
        val new = counter.updateAndGet { (it - 1).coerceAtLeast(0) }
        // The two-argument remove deletes the entry only if it still maps to this counter.
        if (new == 0) leaseCounts.remove(reason, counter)
        Timber.tag(TAG).d("📤 release $reason → count=$new total=${activeLeaseCount()}")
        // The total covers all reasons. For example, with Translation=1 and AiPlayback=1,
        // releasing Translation leaves a total of 1, so no reset is launched.
        if (activeLeaseCount() == 0) {
            scope.launch(Dispatchers.IO) { releaseGlobalMediaRoute("last_lease_released") }
        }
    }

    /**
     * Sums each counter's current value one by one, so concurrent updates may be partly reflected.
     */
    fun activeLeaseCount(): Int = leaseCounts.values.sumOf { it.get() }

    /** 快照：用于排查时一并打印每一类租约。 */
    fun leaseSnapshot(): String = leaseCounts.entries
        .filter { it.value.get() > 0 }
        .joinToString { "${it.key}=${it.value.get()}" }
        .ifEmpty { "none" }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            healIfLeaked(trigger = "process_onStart")
        }

        // Runs on the main thread and calls releaseGlobalMediaRoute directly. That call blocks in
        // runBlocking until stopHard finishes.
        override fun onStop(owner: LifecycleOwner) {
            // 后台且无任何活跃租约时释放路由
            if (activeLeaseCount() == 0) {
                releaseGlobalMediaRoute(trigger = "process_onStop")
            } else {
                Timber.tag(TAG)
                    .d("⏸️ App 进后台但仍有租约=${leaseSnapshot()}，保留路由")
            }
        }
    }

    /**
     * 前台兜底：进程 onStart 回调时检查是否有漏抬路由——
     * 无业务租约时，若 SCO 仍在或 MODE_IN_COMMUNICATION 仍在，则清理。
     */
    fun healIfLeaked(trigger: String) {
        val ctx = appContext ?: return
        // Active leases are checked before the hold file, so no file I/O or logging happens while
        // any scenario holds the route.
        if (activeLeaseCount() > 0) return
        if (shouldPreserveBridgeAudioRoute(ctx, trigger)) return
        if (isRouteLeaked(ctx)) {
            Timber.tag(TAG).w("🩹 检测到泄漏路由 trigger=$trigger snapshot=${routeSnapshot(ctx)}")
            scope.launch(Dispatchers.IO) { releaseGlobalMediaRoute("heal_$trigger") }
        }
    }

    /**
     * 单一出口：停 HFP audio、stop SCO / CommunicationDevice / MODE_NORMAL。
     * 任何业务 stop* 都应改为调用本方法。
     */
    fun releaseGlobalMediaRoute(trigger: String) {
        val ctx = appContext ?: return
        // Checked again because release launches this asynchronously. An acquire that lands before
        // it runs cancels the reset.
        if (activeLeaseCount() > 0) {
            Timber.tag(TAG).d("⏭️ 跳过 release（仍有租约）trigger=$trigger")
            return
        }
        if (shouldPreserveBridgeAudioRoute(ctx, trigger, isReleaseAttempt = true)) return
        Timber.tag(TAG).d("🔧 releaseGlobalMediaRoute trigger=$trigger before=${routeSnapshot(ctx)}")

        // runBlocking makes stopHard finish before the audio mode is changed below. Its failure is
        // swallowed so the reset still proceeds.
        runBlocking(Dispatchers.IO) {
            // 1) 停硬件 SCO（若曾由 BluetoothScoController 拉起）
            runCatching { BluetoothScoController.stopHard(ctx) }
        }

        // 2) 恢复 MODE_NORMAL 并关 SCO / 清除通信设备
        runCatching {
            val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Mode is restored first, then SCO is turned off, then the speakerphone choice is made
            // against the now-normal route.
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isBluetoothScoOn = false
            // 有蓝牙媒体输出时关闭扬声器，否则打开扬声器
            audioManager.isSpeakerphoneOn = !hasBluetoothMediaOutput(ctx, audioManager)
            // clearCommunicationDevice exists only from API 31. It has its own runCatching so a
            // failure there is not logged as a mode failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { audioManager.clearCommunicationDevice() }
            }
        }.onFailure { Timber.tag(TAG).w("恢复 MODE_NORMAL 失败: ${it.message}") }

        Timber.tag(TAG).d("✅ releaseGlobalMediaRoute done after=${routeSnapshot(ctx)}")
    }

    /**
     * Bridge route hold：hold 文件存在且未过期时保护当前路由，跳过 release / heal；
     * 文件过期则删除并不再保护。
     */
    private fun shouldPreserveBridgeAudioRoute(context: Context, trigger: String, isReleaseAttempt: Boolean = false): Boolean {
        // Only the presence and age of this file decide whether the current route is protected.
        val bleRouteHold = File(context.applicationContext.filesDir, HOLD_FILE_NAME)
        val bleRouteHoldExists = bleRouteHold.exists()
        if (bleRouteHoldExists) {
            // 文件内容为写入时的时间戳；无法解析时退回到文件修改时间
            val ts = runCatching {
                // Empty or non-numeric content becomes 0, which selects the lastModified fallback
                // below.
                bleRouteHold.readText().trim().toLongOrNull() ?: 0L
            }.getOrDefault(0L)
            // Example: a stored timestamp from 7 hours ago gives an age of 25,200,000 ms, which
            // exceeds 21,600,000. The file is then deleted and protection is dropped. A timestamp
            // in the future gives a negative age and counts as fresh.
            val ageMs = if (ts > 0L) {
                System.currentTimeMillis() - ts
            } else {
                (System.currentTimeMillis() - bleRouteHold.lastModified()).coerceAtLeast(0L)
            }
            if (ageMs > ROUTE_HOLD_STALE_MS) {
                Timber.tag(TAG).w(
                    "%s",
                    "⚠️ bridge route_hold 已过期 fileExists=true ageMs=$ageMs trigger=$trigger，忽略并删除"
                )
                runCatching { bleRouteHold.delete() }
                return false
            }
            Timber.tag(TAG).d(
                "%s",
                "⏭️ 跳过 ${if (isReleaseAttempt) "release" else "heal"}（bridge route hold）trigger=$trigger fileExists=true ageMs=$ageMs"
            )
            return true
        }

        // 日志：帮助确认 bridge hold 文件是否存在
        Timber.tag(TAG).d(
            "%s",
            "bridge hold check fileExists=false ageMs=-1 trigger=$trigger action=${if (isReleaseAttempt) "release" else "heal"}"
        )
        return false
    }

    /** 是否存在蓝牙媒体输出设备，或 A2DP / HFP 已连接。 */
    private fun hasBluetoothMediaOutput(context: Context, am: AudioManager): Boolean {
        // Attached output devices are checked first. The adapter profile states are consulted only
        // if none of the three Bluetooth types is present.
        val outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        return outs.any {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
        } || runCatching {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            adapter != null && (
                adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED ||
                    adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                )
        }.getOrDefault(false)
    }

    /** 泄漏判定：SCO 控制器仍活跃 / MODE_IN_COMMUNICATION / SCO 仍开 时视为泄漏。 */
    private fun isRouteLeaked(context: Context): Boolean {
        // Any one of these three conditions counts as a leak. Each check returns early.
        if (BluetoothScoController.isActive()) return true
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) return true
        if (audioManager.isBluetoothScoOn) return true
        return false
    }

    fun routeSnapshot(context: Context): String {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // -1 marks either no default adapter or a failed query, keeping the snapshot printable.
        val a2dp = runCatching {
            BluetoothAdapter.getDefaultAdapter()?.getProfileConnectionState(BluetoothProfile.A2DP) ?: -1
        }.getOrDefault(-1)
        val hfp = runCatching {
            BluetoothAdapter.getDefaultAdapter()?.getProfileConnectionState(BluetoothProfile.HEADSET) ?: -1
        }.getOrDefault(-1)
        return "mode=${audioManager.mode} scoOn=${audioManager.isBluetoothScoOn} " +
            "scoActive=${BluetoothScoController.isActive()} " +
            "leases=${activeLeaseCount()}[${leaseSnapshot()}] " +
            "a2dp=$a2dp hfp=$hfp"
    }

    /** 活跃 bridge hold 的最长时长（毫秒）。超过后视为残留，不作为保护依据。 */
    private const val ROUTE_HOLD_STALE_MS = 6 * 60 * 60 * 1000L

    /**
     * A file with this name in filesDir is what enables the bridge hold.
     */
    private const val HOLD_FILE_NAME = "ble_audio_route_hold"
}
