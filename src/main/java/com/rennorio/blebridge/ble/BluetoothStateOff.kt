/*
 * Reports that Bluetooth was switched off by passing false and the held context to
 * BleMonitor.handleBluetoothStateChange.
 */
package com.rennorio.blebridge.ble

import android.content.Context

class BluetoothStateOff(private val context: Context) {
    operator fun invoke() {
        BleMonitor.handleBluetoothStateChange(false, context)
    }
}
