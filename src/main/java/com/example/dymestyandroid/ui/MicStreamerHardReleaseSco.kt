/*
 * Forces Bluetooth SCO release using the application context; any failure is swallowed and the
 * success log skipped.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.audio.BluetoothScoController

import timber.log.Timber

internal suspend fun releaseScoHard(context: Context) {
    runCatching {
        BluetoothScoController.stopHard(context.applicationContext)
        Timber.tag("Audio").i("已强制释放蓝牙SCO资源（离页）")
    }
}
