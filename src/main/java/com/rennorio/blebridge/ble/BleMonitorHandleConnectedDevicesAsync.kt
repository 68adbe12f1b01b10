/*
 * Logs the HEADSET, A2DP and HEALTH profile states, throttled so the dump repeats at most every 10
 * s while the last known state is connected. It then always asks BleMonitor to align BLE with the
 * classic link.
 */
package com.rennorio.blebridge.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import timber.log.Timber

private suspend fun handleConnectedDevicesAsync(adapter: BluetoothAdapter, context: Context) {
    try {
        // 节流打印：若上次状态为已连接并且距上次打印 <10s，则不打印详细日志
        val now = System.currentTimeMillis()

        // Example: the last dump was 4 s ago and lastState is true, so details are skipped; if
        // lastState is false or null, every call logs.
        val shouldLogDetails: Boolean = if ((now - BleMonitor.lastDumpMs) < 10_000 && BleMonitor.lastState == true) false else true

        if (shouldLogDetails) {
            // The timestamp moves only when a dump is printed, so the 10 s window counts from the
            // last actual dump.
            BleMonitor.lastDumpMs = now

            Timber.tag("BleMonitor").i("====== 蓝牙连接信息 ======")
            val headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
            val a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
            val health = adapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED
            Timber.tag("BleMonitor").i("HEADSET/A2DP/HEALTH connected: $headset/$a2dp/$health")
        }
        // 蓝牙变化时以系统为准对齐 BLE
        BleMonitor.ensureBleMatchesClassic(adapter, context)
    } catch (t: Throwable) {
        // Also swallows failures thrown from ensureBleMatchesClassic, so the caller never sees
        // them.
        Timber.tag("BleMonitor").w("❌ 获取蓝牙设备信息失败：$t")
    }
}
