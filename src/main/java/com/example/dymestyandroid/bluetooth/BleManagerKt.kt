/*
 * Sends start and stop recording actions to RecordingService as intents; start uses
 * startForegroundService, stop a plain startService.
 */
@file:JvmName("BleManagerKt")

package com.example.dymestyandroid.bluetooth

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.example.dymestyandroid.recorder.RecordingService

/**
 * 启动 RecordingService 开始录音。
 */
fun Context.postBleStartRecord() {
    val i = Intent(this, RecordingService::class.java)
    i.action = "com.example.dymestyandroid.ble.START_RECORD"
    // On API 26 and later the started service must call startForeground promptly, or the system
    // stops it.
    ContextCompat.startForegroundService(this, i)
}

/**
 * 停止 RecordingService 录音。
 */
fun Context.postBleStopRecord() {
    val i = Intent(this, RecordingService::class.java)
    i.action = "com.example.dymestyandroid.ble.STOP_RECORD"
    this.startService(i)
}
