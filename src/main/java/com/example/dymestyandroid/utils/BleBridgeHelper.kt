/*
 * Asks a recording service class inside this app's own package to warm up, starting it as a
 * foreground service.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import android.content.Intent
import timber.log.Timber

object BleBridgeHelper {
    private const val TAG = "BleBridgeHelper"

    fun ensureBleBridgeRunning(context: Context) {
        val appContext = context.applicationContext
        try {
            val intent = Intent().apply {
                setClassName(
                    appContext.packageName,
                    "com.rennorio.blebridge.rec.RecordingService"
                )
                action = "com.rennorio.blebridge.action.WARM_UP"
            }
            appContext.startForegroundService(intent)
            Timber.tag(TAG).d("✅ ensureBleBridgeRunning: start service sent")
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "%s", "❌ ensureBleBridgeRunning failed: ${t.message}")
        }
    }
}
