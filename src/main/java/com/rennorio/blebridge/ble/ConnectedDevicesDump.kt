/*
 * Logs whether the headset, A2DP and health profiles are connected, throttled through BleMonitor's
 * shared lastDumpMs and lastState. It then calls BleMonitor.ensureBleMatchesClassic whether or not
 * it logged. Any throwable is logged as a warning and not rethrown.
 */
package com.rennorio.blebridge.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import timber.log.Timber

internal suspend fun connectedDevicesDump(
    adapter: BluetoothAdapter,
    context: Context
) {
    try {
        val now = System.currentTimeMillis()
        // Logs at most once per 10 s while lastState is true; false or null logs every call. E.g.
        // lastDumpMs=1000 and now=9000 skip only when the state is true.
        val shouldLog = (now - BleMonitor.lastDumpMs >= 10_000L) || (BleMonitor.lastState != true)

        if (shouldLog) {
            BleMonitor.lastDumpMs = now
            Timber.tag("BleMonitor").i("====== 蓝牙连接信息 ======")
            Timber.tag("BleMonitor")
                .i("HEADSET/A2DP/HEALTH connected: ${adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED}" +
                        "/${adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED}" +
                        "/${adapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED}")
        }

        BleMonitor.ensureBleMatchesClassic(adapter, context)
    } catch (t: Throwable) {
        Timber.tag("BleMonitor").w("❌ 获取蓝牙设备信息失败：$t")
    }
}
