/*
 * Clears the manager's pending-retry slot, then rescans only when no device is connected and no
 * scan runs.
 */
package com.example.dymestyandroid.bluetooth

/**
 * 扫描重试任务。
 */
class ScanRetryRunnable(
    private val manager: BleManager
) : Runnable {
    override fun run() {
        manager.scanRetryRunnable = null
        if (!manager.isDeviceConnected() && !manager.isScanning) {
            manager.startScan("retry-after-failure")
        }
    }
}
