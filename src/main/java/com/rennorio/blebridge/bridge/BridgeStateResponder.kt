/*
 * Answers a recording-state query by reading the last saved state from the bridge_record
 * preferences and broadcasting it back to receivers in this app's own package. This class only
 * reads those preferences.
 */
package com.rennorio.blebridge.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import timber.log.Timber

class BridgeStateResponder : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_QUERY_STATE) return

        val sp = context.getSharedPreferences(SP_BRIDGE_RECORD, Context.MODE_PRIVATE)
        val rec  = sp.getBoolean(K_IS_RECORDING, false)
        // Missing keys read as false and 0, and 0 means the value is absent in the reply below.
        val ts   = sp.getLong(K_STARTED_AT, 0L)
        val upd  = sp.getLong(K_UPDATED_AT, 0L)

        Timber.tag(TAG).d("↩️ reply state from SP -> rec=$rec ts=$ts upd=$upd")

        val out = Intent(ACTION_STATE).apply {
            // Limiting the reply to this package keeps the state broadcast from reaching other
            // apps.
            setPackage(context.packageName)
            putExtra("is_recording", rec)
            // A start time of 0 or less is sent as null instead of a number.
            putExtra("started_at_ms", ts.takeIf { it > 0 })
            // 广播上的 updatedAt 用 SP 中的时间戳优先，没有则退回 now
            putExtra("state_updated_at", if (upd > 0) upd else System.currentTimeMillis())
        }
        context.sendBroadcast(out)
    }

    companion object {
        private const val TAG = "BridgeStateResponder"

        // 录音状态查询广播
        const val ACTION_QUERY_STATE = "com.rennorio.blebridge.action.QUERY_BLE_RECORD_STATE"

        // 录音状态回执广播
        const val ACTION_STATE       = "com.rennorio.blebridge.action.BLE_RECORD_STATE"

        /**
         * These keys use the same strings as the extra names in the reply.
         */
        private const val SP_BRIDGE_RECORD = "bridge_record"
        private const val K_IS_RECORDING   = "is_recording"
        private const val K_STARTED_AT     = "started_at_ms"
        private const val K_UPDATED_AT     = "state_updated_at"
    }
}
