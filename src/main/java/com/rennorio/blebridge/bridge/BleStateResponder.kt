/*
 * Declares a broadcast receiver that ignores every intent it gets. Its companion names the
 * ble_state preferences file and its keys for device type, version, left and right battery, left
 * and right privacy, MAC, connection and update time, plus two action strings.
 */
package com.rennorio.blebridge.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BleStateResponder : BroadcastReceiver() {
    /**
     * Returns at once, so nothing is read or broadcast in reply.
     */
    override fun onReceive(context: Context, intent: Intent) {}

    companion object {
        private const val TAG = "BleStateResponder"
        private const val SP  = "ble_state"

        private const val K_DEVICE_TYPE = "deviceType"
        private const val K_VERSION     = "version"
        private const val K_BATT_LEFT   = "batteryLeft"
        private const val K_BATT_RIGHT  = "batteryRight"
        private const val K_PRIV_LEFT   = "privacyLeft"
        private const val K_PRIV_RIGHT  = "privacyRight"
        private const val K_MAC         = "mac"
        private const val K_IS_CONNECTED = "isConnected"
        private const val K_UPDATED_AT  = "ble_state_updated_at"

        // 查询设备状态的广播 Action
        const val ACTION_QUERY_DEVICE_STATE = "com.rennorio.blebridge.action.QUERY_DEVICE_STATE"

        private const val ACTION_DEVICE_INFO_UPDATED = "DEVICE_INFO_UPDATED"
    }
}
