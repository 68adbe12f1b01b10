/*
 * Suspending callable that runs the manager's scan for the one stored MAC address and returns its
 * Boolean result.
 */
package com.example.dymestyandroid.bluetooth

/**
 * 优先连接时扫描指定设备。
 */
internal class PriorityConnectScan(
    private val manager: BleManager,
    private val connectMac: String
) {
    suspend operator fun invoke(): Boolean {
        return manager.scanForSpecificDevice(connectMac)
    }
}
