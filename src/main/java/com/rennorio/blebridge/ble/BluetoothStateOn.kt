/*
 * Reports that Bluetooth was switched on by passing true and the held context to
 * BleMonitor.handleBluetoothStateChange.
 */
package com.rennorio.blebridge.ble

import android.content.Context

class BluetoothStateOn(private val context: Context) {
    operator fun invoke() {
        BleMonitor.handleBluetoothStateChange(true, context)
    }
}
