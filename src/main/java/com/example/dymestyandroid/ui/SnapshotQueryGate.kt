/*
 * Sends the device-state query broadcast, limited to this app's package, on every call with no
 * rate limit.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent

/** 主动触发一次 BLE 状态快照请求；不限流。 */
internal object SnapshotQueryGate {
    fun trySend(context: Context) {
        val intent = Intent("com.rennorio.blebridge.ACTION_QUERY_DEVICE_STATE").setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
