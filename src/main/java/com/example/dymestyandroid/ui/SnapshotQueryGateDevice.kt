/*
 * Sends the package-limited device-state query broadcast at most once per 500 ms.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent

/** 主动触发一次 BLE 状态快照请求；500ms 内最多一次。 */
internal object SnapshotQueryGateDevice {
    private const val MIN_MS = 500L
    private var lastAt = 0L

    fun trySend(context: Context) {
        val now = System.currentTimeMillis()
        // If one was sent at 1000 ms, a call at 1400 returns early, and one at 1500 sends and
        // resets lastAt.
        if (now - lastAt < MIN_MS) {
            return
        }
        lastAt = now
        val intent = Intent("com.rennorio.blebridge.ACTION_QUERY_DEVICE_STATE").setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
