/*
 * Disconnects the BleConnectionManager singleton as step three; failures are logged as warnings,
 * not errors, and swallowed.
 */
package com.example.dymestyandroid.ui

/**
 * 断开 BleConnectionManager
 */
internal suspend fun disconnectBleConnectionManager() {
    try {
        com.rennorio.blebridge.ble.BleConnectionManager.disconnect()
        timber.log.Timber.tag("FirmwareDialog").d("✅ [3/5] BleConnectionManager 已断开")
    } catch (e: Exception) {
        timber.log.Timber.tag("FirmwareDialog").w(e, "%s", "BleConnectionManager 断开失败")
    }
}
