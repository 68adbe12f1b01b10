package com.example.dymestyandroid.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.dymestyandroid.recorder.BridgeRecordingPrepCoordinator
import timber.log.Timber

/**
 * Main-process receiver of the ordered PREPARE_FOR_BLE_RECORD broadcast that BleConnectionManager
 * sends when the glasses' record button (0x08) starts a recording: it frees the microphone and
 * closes the assistant overlay. The bridge starts recording once the ordered broadcast completes
 * (or after its 1.5 s fallback).
 */
class PrepareForBleRecordReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PREPARE_FOR_BLE_RECORD) return
        val app = context.applicationContext
        Timber.tag("BridgeRecordingPrep").i("PREPARE_FOR_BLE_RECORD -> 释放麦克风")
        BridgeRecordingPrepCoordinator.prepareMicForBridgeRecording(app)
        BridgeRecordingPrepCoordinator.dismissAssistIfOpen(app)
    }

    companion object {
        const val ACTION_PREPARE_FOR_BLE_RECORD = "com.rennorio.dymestyandroid.action.PREPARE_FOR_BLE_RECORD"
    }
}
