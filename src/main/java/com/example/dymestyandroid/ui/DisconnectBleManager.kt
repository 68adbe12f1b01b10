/*
 * Disconnects the shared BleManager, then cleans it up as logged step two; any exception is
 * logged, not thrown.
 */
package com.example.dymestyandroid.ui

import android.content.Context

/**
 * 断开 BleManager
 */
internal suspend fun disconnectBleManager(context: Context) {
    try {
        com.example.dymestyandroid.bluetooth.BleManager.getInstance(context).apply {
            // Disconnect precedes cleanup.
            disconnect()
            cleanup()
        }
        timber.log.Timber.tag("FirmwareDialog").d("✅ [2/5] BleManager 已断开")
    } catch (e: Exception) {
        timber.log.Timber.tag("FirmwareDialog").e(e, "%s", "BleManager 断开失败")
    }
}
