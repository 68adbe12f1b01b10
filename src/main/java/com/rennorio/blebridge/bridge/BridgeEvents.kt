/*
 * Holds the public action names for the broadcasts that report BLE recording starting and
 * stopping.
 */
package com.rennorio.blebridge.bridge

object BridgeEvents {
    /** 蓝牙录音开始/停止的广播 Action */
    const val ACTION_BLE_RECORD_STARTED = "com.rennorio.blebridge.action.BLE_RECORD_STARTED"
    const val ACTION_BLE_RECORD_STOPPED = "com.rennorio.blebridge.action.BLE_RECORD_STOPPED"
}
