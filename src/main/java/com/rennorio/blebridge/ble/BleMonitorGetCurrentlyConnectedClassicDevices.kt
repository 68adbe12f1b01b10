/*
 * Collects the devices currently connected over the A2DP and HEADSET profiles by requesting both
 * profile proxies and suspending until both answer. It also resumes early if a request throws, or
 * after 1.2 s with whatever has been gathered. A set holds the result, so a device seen on both
 * profiles appears once.
 */
package com.rennorio.blebridge.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

private suspend fun getCurrentlyConnectedClassicDevices(adapter: BluetoothAdapter, context: Context) = suspendCancellableCoroutine<Set<BluetoothDevice>> { cont ->
    val devices = mutableSetOf<BluetoothDevice>()
    // Counts the two proxy requests still owed an answer; a refused request, a connect callback or
    // a disconnect callback each take one off.
    var pending = 2
    // Guards the continuation so that only the first of completion, exception or timeout resumes
    // it.
    var resumed = false

    fun tryResume() {
        if (!resumed && pending <= 0) {
            resumed = true
            cont.resume(devices) { _ -> }
        }
    }

    val listener = object : BluetoothProfile.ServiceListener {
        @SuppressLint("MissingPermission")
        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
            if (resumed) {
                adapter.closeProfileProxy(profile, proxy)
                return
            }
            try {
                val list = proxy.connectedDevices ?: emptyList()
                devices.addAll(list)
                Timber.tag("BleMonitor").i("✅ profile($profile) 已连接 ${list.size} 台设备")
            } catch (t: Throwable) {
                Timber.tag("BleMonitor").w("❌ 获取 profile 已连接设备失败：${t.message}")
            } finally {
                // Runs even when reading connectedDevices throws, so the proxy is released and the
                // pending count still drops.
                adapter.closeProfileProxy(profile, proxy)
                pending--
                tryResume()
            }
        }

        override fun onServiceDisconnected(profile: Int) {
            pending--
            tryResume()
        }
    }

    try {
        // A false return means no listener callback will arrive for this profile, so its share of
        // pending is taken off immediately.
        if (!adapter.getProfileProxy(context, listener, BluetoothProfile.A2DP)) {
            pending--
            tryResume()
        }
        if (!adapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET)) {
            pending--
            tryResume()
        }
    } catch (t: Throwable) {
        Timber.tag("BleMonitor").w("❌ getProfileProxy 失败: ${t.message}")
        if (!resumed) {
            resumed = true
            cont.resume(devices) { _ -> }
        }
    }

    // 超时兜底：1.2 秒内未全部回调则按已收集的设备返回
    val timeout = Runnable {
        if (!resumed) {
            resumed = true
            cont.resume(devices) { _ -> }
        }
    }
    // Posted unconditionally; if the coroutine already resumed, the resumed flag makes it a no-op.
    // Example: A2DP reports one device and HEADSET never answers, so after 1200 ms the set of one
    // is returned.
    BleMonitor.handler.postDelayed(timeout, 1_200)
}
