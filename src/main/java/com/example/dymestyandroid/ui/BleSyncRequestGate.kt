/*
 * Throttles BLE sync requests, sent as a broadcast limited to this app's own package. A call
 * within 3 seconds of the last send is logged and dropped.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import timber.log.Timber

/**
 * 节流 BLE 同步请求广播。
 */
internal object BleSyncRequestGate {
    private const val MIN_INTERVAL_MS = 3000L

    @Volatile
    private var lastAt: Long = 0L

    fun trySend(context: Context, reason: String = "app-classic-up-ble-down") {
        val now = System.currentTimeMillis()
        // lastAt starts at 0, so the first call sends.
        if (now - lastAt < MIN_INTERVAL_MS) {
            Timber.tag("BleFlapDiag").i("UI_REQUEST_BLE_SYNC skipped throttle reason=$reason")
            return
        }
        lastAt = now
        val intent = Intent("com.rennorio.blebridge.ACTION_REQUEST_BLE_SYNC").setPackage(context.packageName)
            .putExtra("reason", reason)
        context.sendBroadcast(intent)
        Timber.tag("BleFlapDiag").i("UI_REQUEST_BLE_SYNC sent reason=$reason")
    }
}
