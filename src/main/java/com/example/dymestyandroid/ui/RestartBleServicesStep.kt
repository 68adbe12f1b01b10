/*
 * Runs restartBleServices as a suspend step, adding nothing else.
 */
package com.example.dymestyandroid.ui

import android.content.Context

// ==================== 步骤5：重启 BLE 服务 ====================
internal suspend fun restartBleServicesStep(context: Context) {
    restartBleServices(context)
}
