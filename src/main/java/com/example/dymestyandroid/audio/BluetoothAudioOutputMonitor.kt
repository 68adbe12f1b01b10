/*
 * Decides whether assistant replies may play by tracking whether a Bluetooth-type audio output is
 * present. A system audio-device callback, registered once on its own handler thread, keeps a
 * cached count of such outputs and sets a disconnect flag when that count falls to zero.
 * shouldAllowAssistantPlayback registers lazily, then tries the cached count, then a fresh device
 * snapshot with a Bluetooth profile fallback, then a 3.5 s grace since the last positive result.
 * The volatile fields are written by both the callback thread and callers without the lock, which
 * only guards registration.
 */
package com.example.dymestyandroid.audio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import androidx.core.content.ContextCompat
import timber.log.Timber
import kotlin.jvm.Volatile

/**
 * 监听蓝牙**音频输出**是否存在，用于判断是否允许播放助手回复。
 *
 * - 注册 [AudioDeviceCallback]：回调在独立 HandlerThread 上执行，只刷新蓝牙输出计数缓存。
 * - [shouldAllowAssistantPlayback]：优先读缓存，其次实时快照，最后 3.5s 宽限。
 */
object BluetoothAudioOutputMonitor {

    private const val TAG = "BtAudioOutMonitor"

    /** 快照失败时的播放宽限（毫秒）。 */
    private const val GRACE_MS = 3500L

    private val lock = Any()

    /** AudioDeviceCallback 回调线程，避免占用主线程。 */
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Read outside the lock as a fast path in ensureRegistered; volatile so a caller on another
     * thread sees the write made after successful registration.
     */
    @Volatile
    private var registered = false

    /** 上次判定存在蓝牙输出的时刻。 */
    @Volatile
    private var lastSnapshotTrueElapsed: Long = 0L

    /** 蓝牙输出设备被移除后置位，不再做 3.5s 宽限兜底。 */
    @Volatile
    private var disconnectedSinceLastGood: Boolean = false

    /**
     * AudioDeviceCallback 维护的蓝牙输出设备数量缓存。
     */
    @Volatile
    private var routeBluetoothOutputCount = 0

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            onRouteMaybeChanged()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            // Sampled before recounting so only a nonzero-to-zero transition sets the flag; with
            // two Bluetooth outputs and one removed, the count stays 1 and the grace remains
            // usable.
            val hadBefore = routeBluetoothOutputCount > 0
            refreshRouteCount()
            if (hadBefore && routeBluetoothOutputCount == 0) {
                disconnectedSinceLastGood = true
                Timber.tag(TAG).d("📴 蓝牙输出设备已清空，作废播放宽限")
            }
        }
    }

    /**
     * Leaves the cache unchanged until ensureRegistered has stored appContext. Each matching
     * device counts separately, so one headset listed as both A2DP and SCO gives 2.
     */
    private fun refreshRouteCount() {
        val ctx = appContext ?: return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var n = 0
        for (info in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (isBluetoothOutputType(info.type)) {
                n++
            }
        }
        routeBluetoothOutputCount = n
    }

    private var appContext: Context? = null

    /**
     * Same count as refreshRouteCount but with an AudioManager the caller already holds; used for
     * the initial fill during registration.
     */
    private fun refreshRouteCountWith(am: AudioManager) {
        var n = 0
        for (info in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (isBluetoothOutputType(info.type)) {
                n++
            }
        }
        routeBluetoothOutputCount = n
    }

    /** 设备变化后刷新计数；仍有蓝牙输出时清除断开标记。 */
    private fun onRouteMaybeChanged() {
        refreshRouteCount()
        if (routeBluetoothOutputCount > 0) {
            disconnectedSinceLastGood = false
        }
    }

    /**
     * 在单例上注册系统设备变更回调。
     */
    fun ensureRegistered(context: Context) {
        if (registered) return
        synchronized(lock) {
            if (registered) return
            val app = context.applicationContext
            appContext = app
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val thread = HandlerThread("BtAudioOutMon").apply { start() }
            handlerThread = thread
            val h = Handler(thread.looper)
            handler = h
            try {
                // The callback is registered before the initial count, so changes after this point
                // reach the callback. registered becomes true only on success; on failure the
                // thread is stopped and cleared so a later call retries.
                am.registerAudioDeviceCallback(deviceCallback, h)
                refreshRouteCountWith(am)
                registered = true
                Timber.tag(TAG).d("✅ 已注册 AudioDeviceCallback, routeBtCount=$routeBluetoothOutputCount")
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "%s", "注册 AudioDeviceCallback 失败")
                thread.quitSafely()
                handlerThread = null
                handler = null
            }
        }
    }

    private fun isBluetoothOutputType(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
            type == AudioDeviceInfo.TYPE_HEARING_AID

    /**
     * 轻量查询是否存在蓝牙输出（仅缓存，无快照兜底）。
     * 首次调用可能无缓存返回 false。
     */
    fun hasBluetoothOutputCached(): Boolean {
        // Cache-only version of the decision: count, then disconnect flag, then grace. With a last
        // positive 2000 ms ago this returns true; at 4000 ms it returns false.
        if (routeBluetoothOutputCount > 0) return true
        val last = lastSnapshotTrueElapsed
        if (disconnectedSinceLastGood) return false
        if (last <= 0L) return false
        return SystemClock.elapsedRealtime() - last < GRACE_MS
    }

    /**
     * 单次快照：当前输出设备列表中是否出现蓝牙类型。
     */
    fun snapshotHasBluetoothOutput(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val bt = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { isBluetoothOutputType(it.type) }
            if (bt != null) {
                Timber.tag(TAG).d("✅ 快照: 输出设备含蓝牙: ${bt.productName}")
                return true
            }
            // 快照未发现蓝牙输出时，退回 Profile 连接状态判断。
            profileFallbackConnected(context)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "snapshotHasBluetoothOutput 失败")
            // Exceptions from the device query or the profile fallback both end here as false.
            false
        }
    }

    /**
     * 按 A2DP / HEADSET Profile 连接状态判断是否有蓝牙音频设备（Android 12+ 需 BLUETOOTH_CONNECT）。
     */
    private fun profileFallbackConnected(context: Context): Boolean {
        // Returns false only on API S and above; on older releases it goes on to query the adapter
        // even when the permission check fails.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Timber.tag(TAG).w("⚠️ 缺少 BLUETOOTH_CONNECT，Profile 降级不可用")
            return false
        }
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        val a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
        val headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
        // Either profile connected is enough, even though the device list showed no Bluetooth
        // output.
        val fallback = a2dp || headset
        if (fallback) {
            Timber.tag(TAG).d("✅ 快照: Profile 蓝牙已连接 A2DP=$a2dp HFP=$headset")
        }
        return fallback
    }

    /**
     * 是否允许播报智能体回复。
     *
     * 判定顺序（由优到劣，任一则允许）：
     * 1. [routeBluetoothOutputCount]>0（表示最近已知有蓝牙输出）
     * 2. 本次 [snapshotHasBluetoothOutput]
     * 3. 最近一次 true 后 3.5s 内的兜底宽限
     */
    fun shouldAllowAssistantPlayback(context: Context): Boolean {
        // After the first success this returns immediately via the volatile fast path.
        ensureRegistered(context)
        if (routeBluetoothOutputCount > 0) {
            // Each positive result moves the grace window's start to now and clears the disconnect
            // flag.
            lastSnapshotTrueElapsed = SystemClock.elapsedRealtime()
            disconnectedSinceLastGood = false
            return true
        }
        val snapHas = snapshotHasBluetoothOutput(context)
        val now = SystemClock.elapsedRealtime()
        if (snapHas) {
            lastSnapshotTrueElapsed = now
            disconnectedSinceLastGood = false
            return true
        }
        // Checked again because the callback thread may have raised the count while the snapshot
        // ran.
        if (routeBluetoothOutputCount > 0) {
            lastSnapshotTrueElapsed = now
            Timber.tag(TAG).d("✅ 路由仍报告蓝牙输出 routeBtCount=$routeBluetoothOutputCount，允许播放")
            return true
        }
        val last = lastSnapshotTrueElapsed
        if (disconnectedSinceLastGood) return false
        if (last <= 0L) return false
        // With last = 10000 and now = 12000, 2000 < 3500 so playback is allowed; at now = 14000 it
        // is refused. A removal that emptied the count refuses it earlier via the flag.
        if (now - last < GRACE_MS) {
            Timber.tag(TAG).d("⏳ 快照暂时失败，宽限 ${now - last}ms / ${GRACE_MS}ms")
            return true
        }
        return false
    }
}
