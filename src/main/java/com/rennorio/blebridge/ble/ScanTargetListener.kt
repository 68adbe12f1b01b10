/*
 * Reacts to a scan hit by swapping BleMonitor's scan timeout for a 2.5 s connection timeout,
 * marking the link as connecting and starting a GATT connect. BleMonitor holds the shared handler
 * and task.
 */
package com.rennorio.blebridge.ble

import android.content.Context
import timber.log.Timber

internal class ScanTargetListener(
    private val context: Context
) : SimpleBleScanner.Listener {

    override fun onTargetFound(address: String) {
        Timber.tag("BleMonitor").i("✅ 扫描到目标 $address")

        // 取消扫描超时 Runnable
        BleMonitor.cancelScanTimeout()

        // 启动连接超时检测
        BleMonitor.currentConnectionTimeoutTask = Runnable {
            // Reports failure only if polling is still active and no connection came up within the
            // delay.
            if (BleMonitor.isPollingConnection && !BleConnectionManager.isConnected()) {
                Timber.tag("BleMonitor").w("⏱️ 扫描命中后 GATT 连接超时：$address")
                BleMonitor.onDeviceConnectionFailed(context)
            }
        }
        BleMonitor.connectionTimeoutHandler.postDelayed(
            BleMonitor.currentConnectionTimeoutTask!!,
            2500L
        )

        // 标记为连接中
        BleMonitor.onGattConnecting()

        // 发起主动连接
        BleConnectionManager.connect(address)
    }
}
