/*
 * Runs one alignment check by suspending on BleMonitor.ensureBleMatchesClassic with the held
 * adapter and context.
 */
package com.rennorio.blebridge.ble

import android.bluetooth.BluetoothAdapter
import android.content.Context

class BleMonitorCheckRunnableRun(private val adapter: BluetoothAdapter, private val context: Context) {
    suspend operator fun invoke() {
        BleMonitor.ensureBleMatchesClassic(adapter, context)
    }
}
