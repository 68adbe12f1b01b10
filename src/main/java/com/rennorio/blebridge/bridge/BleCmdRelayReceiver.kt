/*
 * Handles relay broadcasts by first making sure logging and BleConnectionManager are set up in the
 * receiving process. It then forwards the command byte and payload over GATT, but only if that
 * process already has a connection.
 */
package com.rennorio.blebridge.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.rennorio.blebridge.ble.BleConnectionManager
import com.rennorio.blebridge.logging.BridgeTimberBootstrap
import timber.log.Timber

class BleCmdRelayReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A null action, as BleCmdRelay sends, passes this check, and only a different non-null
        // action is dropped.
        if (intent.action != null && intent.action != "com.example.dymestyandroid.action.BLE_CMD_RELAY") return
        BridgeTimberBootstrap.plant(context)
        if (!BleConnectionManager.isInitialized()) {
            BleConnectionManager.init(context.applicationContext)
        }
        // If the cmd extra is missing this reads -1, which is rejected below, after the connection
        // check.
        val cmd = intent.getIntExtra("cmd", -1)
        val data = intent.getByteArrayExtra("data") ?: ByteArray(0)
        val connected = BleConnectionManager.isConnected()
        Timber.tag("BleMonitor - BleCmdRelay").d("📥 recv relay: cmd=0x${cmd.toString(16)}, connected=$connected")

        if (!connected) {
            Timber.tag("BleMonitor - BleCmdRelay").w("⚠️ GATT not connected in this process; ignore")
            return
        }

        if (cmd < 0) {
            Timber.tag("BleMonitor - BleCmdRelay").w("⚠️ invalid cmd=$cmd")
            return
        }

        // toByte keeps only the low 8 bits, so 0x108 would be sent as 0x08.
        BleConnectionManager.sendCommand(cmd.toByte(), data)
        Timber.tag("BleMonitor - BleCmdRelay").d("📤 sent over GATT: 0x${cmd.toString(16)} data=${data.joinToString(" ") { "%02X".format(it) }}")
    }
}
