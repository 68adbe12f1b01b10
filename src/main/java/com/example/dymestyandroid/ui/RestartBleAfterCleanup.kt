/*
 * Restarts BLE services by delegating directly to restartBleServices.
 */
package com.example.dymestyandroid.ui

import android.content.Context

/**
 * 重启 BLE 服务
 */
internal suspend fun restartBleAfterCleanup(context: Context) {
    restartBleServices(context)
}
