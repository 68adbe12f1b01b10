/*
 * Handles the end of the PREPARE_FOR_BLE_RECORD ordered broadcast. It ignores context and intent
 * and passes the shared started flag and manager on to BleConnectionManager.startBridgeRecording.
 */
package com.rennorio.blebridge.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * PREPARE_FOR_BLE_RECORD ordered broadcast 完成后启动桥接录音。
 */
internal class BleStartRecordingReceiver(
    private val started: AtomicBoolean,
    private val manager: BleConnectionManager,
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.tag("BleMonitor - BleConnectionManager")
            .i(
                "🎙️ PREPARE_FOR_BLE_RECORD ordered broadcast 完成",
            )
        BleConnectionManager.startBridgeRecording(started, manager)
    }
}
