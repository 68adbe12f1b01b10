/*
 * Classic-connection probing passes adapter and context straight to
 * BleMonitor.handleConnectedDevicesAsync.
 */
package com.rennorio.blebridge.ble

import android.bluetooth.BluetoothAdapter
import android.content.Context

/**
 * 经典蓝牙连接探测
 */
internal suspend fun probeClassicConnected(adapter: BluetoothAdapter, context: Context) {
    BleMonitor.handleConnectedDevicesAsync(adapter, context)
}
