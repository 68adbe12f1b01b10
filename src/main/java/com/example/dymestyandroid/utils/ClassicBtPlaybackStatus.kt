/*
 * Decides whether a classic Bluetooth audio path is connected by combining two sources. One is a
 * cached flag pushed by a bridge broadcast; the other is a synchronous query of the adapter's A2DP
 * and headset profile states. ensureRegistered installs the receiver once per process on the
 * application context, and isOnline calls it before reading state. A cached "up" is trusted
 * directly, while an "off" or missing value always falls back to the probe. The receiver updates
 * the cache and fires the optional listener only when the value changes.
 */
package com.example.dymestyandroid.utils

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import timber.log.Timber

/**
 * 判断经典蓝牙音频设备是否在线：
 * - **同步探针**：**A2DP (profile 2)** 或 **HFP (profile 1)** 之一为 [BluetoothAdapter.STATE_CONNECTED] → 视为耳机在线。
 * - 可辅以 BroadcastReceiver 快速拉新状态；**但若桥接尚未发过广播而缓存为 offline，仍不应盲信缓存**，最终以 [syncProbeOnline] 校正。
 */
object ClassicBtPlaybackStatus {

    private const val TAG = "ClassicBtPlayback"
    /**
     * Broadcasts carrying any other action are ignored by the receiver, so this string must match
     * what the bridge sends.
     */
    private const val ACTION_CLASSIC_BT_STATE_CHANGED = "com.rennorio.blebridge.ACTION_CLASSIC_BT_STATE_CHANGED"
    private const val EXTRA_IS_CONNECTED = "extra_is_connected"

    private val lock = Any()
    /**
     * Keeps the application context rather than the caller's context, so this singleton does not
     * retain an Activity.
     */
    private var appContext: Context? = null

    /**
     * Stays false if registerReceiver threw, so the next ensureRegistered call tries again.
     */
    @Volatile
    private var registered = false

    /** 桥接最近广播的状态：用于检测边沿并回调监听器。 */
    @Volatile
    private var bridgeClassicUp: Boolean? = null

    /** 经典 **BT** 在线状态变化的额外回调（仅边沿触发）。 */
    @Volatile
    private var onClassicChangedListener: ((Boolean) -> Unit)? = null

    /**
     * Only one listener is kept; passing null clears it.
     */
    fun setOnClassicChangedListener(listener: ((Boolean) -> Unit)?) {
        onClassicChangedListener = listener
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.action != ACTION_CLASSIC_BT_STATE_CHANGED) return
            // A broadcast without the extra counts as offline.
            val v = intent.getBooleanExtra(EXTRA_IS_CONNECTED, false)
            val prev = bridgeClassicUp
            bridgeClassicUp = v
            // The cache starts at null, so the first broadcast always counts as a change. For
            // example, null→true notifies the listener, while a following true→true does not.
            if (prev != v) {
                Timber.tag(TAG).d("bridge classicBtUp %s → %s", prev, v)
                // Runs on the thread that delivers the broadcast, which by default is the main
                // thread.
                onClassicChangedListener?.invoke(v)
            }
        }
    }

    fun ensureRegistered(context: Context) {
        synchronized(lock) {
            if (registered) return
            // The application context keeps the receiver registered for the life of the process,
            // independent of any screen.
            val app = context.applicationContext
            appContext = app
            val filter = IntentFilter(ACTION_CLASSIC_BT_STATE_CHANGED)
            try {
                // On API 33 and higher the receiver is registered as not exported; older versions
                // have no flag parameter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    app.registerReceiver(receiver, filter)
                }
                registered = true
                Timber.tag(TAG).d("registered ACTION_CLASSIC_BT_STATE_CHANGED")
            } catch (t: Throwable) {
                Timber.tag(TAG).w(t, "register classic BT receiver failed")
            }
        }
    }

    /** 当前是否应视为「耳机经典蓝牙路径在线」。 */
    fun isOnline(context: Context): Boolean {
        ensureRegistered(context)
        // 桥接报告「上线」即可信；否则以系统 profile 状态为准。
        if (bridgeClassicUp == true) return true
        // When the cache is false or null, the system profile state decides.
        return syncProbeOnline(context)
    }

    /** 桥接最近广播值；尚无广播时为 null，不得当成永远离线。 */
    fun bridgeCacheOrNull(): Boolean? = bridgeClassicUp

    /**
     * 用系统 profile connectionState 校准。
     */
    fun syncProbeOnline(context: Context): Boolean {
        // Before Android 12 no runtime permission is needed; without it the probe reports offline
        // instead of throwing.
        if (!hasBtConnectPermission(context)) return false
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        if (!adapter.isEnabled) return false
        // getProfileConnectionState can throw SecurityException; any throwable is treated as
        // offline.
        return try {
            val a2dpOk =
                adapter.getProfileConnectionState(BluetoothProfile.A2DP) ==
                    BluetoothProfile.STATE_CONNECTED
            val headsetOk =
                adapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
                    BluetoothProfile.STATE_CONNECTED
            // Either profile is enough: A2DP connected with the headset disconnected still returns
            // true.
            a2dpOk || headsetOk
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "syncProbeOnline failed")
            false
        }
    }

    private fun hasBtConnectPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }
}
