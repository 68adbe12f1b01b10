/*
 * Sends BLE commands across components by broadcasting an explicit intent to BleCmdRelayReceiver,
 * which writes them over GATT. Each helper passes its fixed command code and payload to send.
 */
package com.rennorio.blebridge.bridge

import android.content.Context
import android.content.Intent
import timber.log.Timber

/**
 * BLE 指令转发：通过广播把指令交给 BleCmdRelayReceiver，由其经 GATT 发送。
 */
object BleCmdRelay {

    const val ACTION = "com.example.dymestyandroid.action.BLE_CMD_RELAY"
    const val K_CMD = "cmd"
    const val K_DATA = "data"

    /**
     * Start and stop with ack carry a single 0x00 payload byte, while the translate commands carry
     * an empty payload.
     */
    fun sendStartWithAck(context: Context) {
        send(context, 0x08, byteArrayOf(0x00))
    }

    fun sendStopWithAck(context: Context) {
        send(context, 0x09, byteArrayOf(0x00))
    }

    /** 0x06 — 开启语音翻译 */
    fun sendStartTranslate(context: Context) {
        send(context, 0x06)
    }

    /** 0x07 — 关闭语音翻译 */
    fun sendStopTranslate(context: Context) {
        send(context, 0x07)
    }

    /**
     * The intent names the receiver class and sets no action, which the receiver's action check
     * accepts.
     */
    fun send(context: Context, cmd: Int, data: ByteArray = ByteArray(0)) {
        val intent = Intent(context, BleCmdRelayReceiver::class.java).apply {
            putExtra(K_CMD, cmd)
            putExtra(K_DATA, data)
        }
        context.sendBroadcast(intent)
        Timber.tag("BleMonitor - BleCmdRelay")
            .d("📨 relay intent sent: cmd=0x${cmd.toString(16)} len=${data.size}")
    }
}
