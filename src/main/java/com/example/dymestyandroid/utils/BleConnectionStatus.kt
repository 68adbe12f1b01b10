/*
 * Answers a yes/no BLE connection query for callers holding a Context, reading state kept
 * elsewhere.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import com.example.dymestyandroid.device.DeviceInfoManager

/**
 * 查询当前 BLE 连接状态.
 */
object BleConnectionStatus {
    /**
     * Delegates to DeviceInfoManager.isConnected.
     */
    fun isBleConnected(context: Context): Boolean {
        return DeviceInfoManager.isConnected
    }
}
