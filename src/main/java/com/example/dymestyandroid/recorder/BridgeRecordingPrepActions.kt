/*
 * Holds one action constant, so the senders and receivers of this broadcast match on the same
 * string.
 */
package com.example.dymestyandroid.recorder

/** 桥接 BLE 开录前广播。 */
object BridgeRecordingPrepActions {
	const val ACTION_PREPARE_FOR_BLE_RECORD = "com.rennorio.dymestyandroid.action.PREPARE_FOR_BLE_RECORD"
}
