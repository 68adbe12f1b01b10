/*
 * Disconnects and shuts down the OTA manager after fixed waits, then restarts the BLE services; an
 * exception at any step is logged and skips the steps after it.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.ota.GaiaOTAManager
import kotlinx.coroutines.delay
import timber.log.Timber

internal suspend fun releaseGaiaAndRestartServices(otaManager: GaiaOTAManager, context: Context) {
    // 步骤4: 在服务重启前断开并释放 GaiaOTAManager
    try {
        delay(800) // 等待断开连接和回调注销
        // 断开连接并释放 GaiaOTAManager
        otaManager.disconnectDevice(true)
        delay(300) // 等待断开连接和回调注销
        // Shutdown comes only after the pause, so the disconnect can finish first.
        otaManager.shutdown()
        
        // 步骤5: 重启后台的扫描和连接操作
        restartBleServices(context)
        
        Timber.tag("FirmwareDialog").d("✅ GAIA 已释放,服务已恢复")
        
    } catch (e: Exception) {
        Timber.tag("FirmwareDialog").e(e, "清理/恢复失败")
    }
}
