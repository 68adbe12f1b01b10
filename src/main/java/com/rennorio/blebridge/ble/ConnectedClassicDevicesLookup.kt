/*
 * Collects the devices currently connected over the A2DP and HEADSET profiles by requesting both
 * profile proxies and suspending until they report. The results set merges both lists, so a device
 * on both profiles appears once. The pending count starts at two and drops once per profile,
 * either in its callback or when the request is refused; the coroutine resumes at zero. A 1200 ms
 * timer on BleMonitor.handler resumes early with partial results.
 */
package com.rennorio.blebridge.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context

import kotlinx.coroutines.suspendCancellableCoroutine

import timber.log.Timber

class ConnectedClassicDevicesLookup(private val adapter: BluetoothAdapter, private val context: Context) {
    @SuppressLint("MissingPermission")
    suspend operator fun invoke(): Set<BluetoothDevice> = suspendCancellableCoroutine { cont ->
        val results = mutableSetOf<BluetoothDevice>()
        var pending = 2
        // This guards against a second resume, since tryResume, the catch block and the timeout
        // can each try to resume.
        var resumed = false

        fun tryResume() {
            if (resumed || pending > 0) return
            resumed = true
            cont.resume(results) {}
        }

        val listener = object : BluetoothProfile.ServiceListener {
            @SuppressLint("MissingPermission")
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                try {
                    val devices = proxy.connectedDevices
                    devices?.forEach { results += it }
                } finally {
                    // The finally block closes the proxy and counts the profile as done even if
                    // reading connectedDevices throws, so a failed read cannot leave pending stuck
                    // above zero.
                    runCatching { adapter.closeProfileProxy(profile, proxy) }
                    pending--
                    tryResume()
                }
            }

            override fun onServiceDisconnected(profile: Int) = Unit
        }

        try {
            val a2dpRequested = adapter.getProfileProxy(context, listener, BluetoothProfile.A2DP)
            if (!a2dpRequested) {
                pending--
                tryResume()
            }
            val headsetRequested = adapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET)
            if (!headsetRequested) {
                pending--
                tryResume()
            }
        } catch (e: Throwable) {
            Timber.tag("BleMonitor").w("❌ getProfileProxy 失败: ${e.message}")
            if (!resumed) {
                resumed = true
                cont.resume(results) {}
            }
        }

        // Resume with whatever has been collected if the profile callbacks do not arrive in time.
        BleMonitor.handler.postDelayed({
            if (resumed) return@postDelayed
            resumed = true
            cont.resume(results) {}
        }, 1200L)
    }
}
