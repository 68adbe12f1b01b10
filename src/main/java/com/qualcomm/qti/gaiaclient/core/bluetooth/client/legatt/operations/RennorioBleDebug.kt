/*
 * Traces BLE GATT connection lifecycle and operation traffic to Timber under one tag, keeping a
 * little shared state for a disconnect snapshot. logOpStart appends a label to a FIFO queue and
 * sets the busy flag, and logOpCallback pops the oldest label as its match, so callbacks are
 * paired with starts purely by order. logConnectionStateChange stamps the connect time and, on
 * disconnect, logs the snapshot before it clears timing, busy and queue. setQueueState lets a
 * caller add its own queue description to that snapshot.
 */
package com.qualcomm.qti.gaiaclient.core.bluetooth.client.legatt.operations

import android.bluetooth.BluetoothProfile
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import timber.log.Timber

/**
 * Lightweight BLE diagnostic tracing of GATT connection events and operations.
 */
object RennorioBleDebug {

    const val TAG = "RennorioBleDbg"

    /**
     * Labels of operations started but not yet matched to a callback, oldest first; cleared on
     * disconnect.
     */
    private val opQueue = ConcurrentLinkedQueue<String>()
    private var opIdSeq = 0L

    @Volatile
    private var connectedAtMs: Long = 0L

    @Volatile
    private var connectionState: String = "DISCONNECTED"

    @Volatile
    private var deviceAddress: String? = null

    /**
     * Set by every logOpStart and cleared only when a callback drains the queue or the link
     * disconnects.
     */
    @Volatile
    private var gattBusy: Boolean = false

    @Volatile
    private var externalQueueState: String = "empty"

    @Volatile
    private var lastCompletedOp: String = "none"

    @Volatile
    private var lastStartedOp: String = "none"

    /**
     * True only when Android's Log property check allows DEBUG for TAG.
     */
    fun needsQueueSnapshot(): Boolean = Log.isLoggable(TAG, Log.DEBUG)

    fun setQueueState(state: String) {
        externalQueueState = state
    }

    fun logConnectGatt(address: String, source: String) {
        deviceAddress = address
        Timber.tag(TAG).i("[connectGatt] time=${System.currentTimeMillis()} address=$address source=$source")
    }

    fun logConnectionStateChange(status: Int, newState: Int, address: String?) {
        // The previous state is read before it is overwritten, so both the snapshot and the log
        // line report the state being left.
        val prev = connectionState
        val newName = stateName(newState)
        connectionState = newName

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                connectedAtMs = System.currentTimeMillis()
                // A null address keeps the one recorded by logConnectGatt.
                deviceAddress = address ?: deviceAddress
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                // The snapshot runs before the resets below, so it still sees the duration, busy
                // flag and pending operations.
                logDisconnectSnapshot(status, prev)
                connectedAtMs = 0L
                gattBusy = false
                opQueue.clear()
            }
        }

        // After a disconnect connectedAtMs is 0, so this is null and prints as "-".
        val duration = connectionDurationMs()
        Timber.tag(TAG).i(
            "[onConnectionStateChange] time=${System.currentTimeMillis()} status=$status " +
                "newState=$newState($newName) prevState=$prev address=${address ?: deviceAddress ?: "-"} " +
                "durationMs=${duration ?: "-"}",
        )
    }

    fun logDisconnect(source: String) {
        Timber.tag(TAG).i(
            "[disconnect] time=${System.currentTimeMillis()} source=$source address=${deviceAddress ?: "-"}",
        )
    }

    fun logClose(source: String) {
        Timber.tag(TAG).i(
            "[close] time=${System.currentTimeMillis()} source=$source address=${deviceAddress ?: "-"}",
        )
    }

    fun logOpStart(
        type: String,
        uuid: UUID? = null,
        dataLen: Int? = null,
        source: String,
    ): Long {
        // Ids start at 1 and grow for the life of the process; the caller passes the returned id
        // to logOpSubmitted.
        val id = ++opIdSeq
        val label = "$type(uuid=${uuid ?: "-"}, len=${dataLen ?: "-"}, " +
            "src=$source, id=$id)"
        lastStartedOp = label
        opQueue.add(label)
        gattBusy = true
        Timber.tag(TAG).d(
            "[GATT→] type=$type uuid=${uuid ?: "-"} dataLen=${dataLen ?: "-"} " +
                "time=${System.currentTimeMillis()} source=$source opId=$id " +
                "enteredCallback=pending queueSize=${opQueue.size}",
        )
        return id
    }

    fun logOpSubmitted(type: String, opId: Long, accepted: Boolean) {
        Timber.tag(TAG).d(
            "[GATT→] type=$type opId=$opId accepted=$accepted time=${System.currentTimeMillis()}",
        )
    }

    fun logOpCallback(callback: String, status: Int, uuid: UUID? = null, value: ByteArray? = null) {
        // A callback arriving with an empty queue logs matchedOp=unknown and leaves the busy flag
        // unchanged.
        val completed = opQueue.poll()
        if (completed != null) {
            lastCompletedOp = completed
            if (opQueue.isEmpty()) gattBusy = false
        }
        val hex = value?.let { bytes ->
            if (bytes.isEmpty()) {
                "[]"
            } else {
                // Only the first 16 bytes are shown: bytes 01 AB FF print as "[01 AB FF]", and a
                // 20-byte value prints 16 hex bytes followed by "…20B".
                bytes.take(16).joinToString(" ") { "%02X".format(it) }.let { hex ->
                    if (bytes.size > 16) "[$hex…${bytes.size}B]" else "[$hex]"
                }
            }
        } ?: "-"
        Timber.tag(TAG).d(
            "[GATT←] callback=$callback time=${System.currentTimeMillis()} status=$status " +
                "uuid=${uuid ?: "-"} value=$hex matchedOp=${completed ?: "unknown"} " +
                "enteredCallback=true queueSize=${opQueue.size}",
        )
    }

    fun logDisconnectSnapshot(status: Int, stateBeforeDisconnect: String? = null) {
        val duration = connectionDurationMs()
        val queue = buildString {
            // The caller's "empty" marker is dropped so it is not repeated; if neither source has
            // anything, the result is "empty".
            if (externalQueueState != "empty") append(externalQueueState)
            if (opQueue.isNotEmpty()) {
                if (isNotEmpty()) append("; ")
                append(opQueue.joinToString("; "))
            }
            if (isEmpty()) append("empty")
        }
        Timber.tag(TAG).w(
            buildString {
                appendLine("===== BLE DISCONNECT SNAPSHOT =====")
                appendLine("status=$status")
                appendLine("state=${stateBeforeDisconnect ?: connectionState}")
                appendLine("duration=${duration ?: "-"}ms")
                // lastStartedOp starts as "none" and every label is non-blank, so this always
                // prints the last started operation.
                appendLine("lastOp=${lastStartedOp.ifBlank { lastCompletedOp }}")
                appendLine("queueState=$queue")
                appendLine("rssi=-")
                appendLine("busy=$gattBusy")
                appendLine("address=${deviceAddress ?: "-"}")
                append("stack=Gaia/GattHandler")
                appendLine()
                appendLine("===================================")
            },
        )
    }

    private fun connectionDurationMs(): Long? {
        // Zero means no connect time is recorded, so null is returned instead of an epoch-sized
        // duration.
        if (connectedAtMs <= 0L) return null
        return System.currentTimeMillis() - connectedAtMs
    }

    /**
     * Unrecognised values stay visible, for example 7 becomes "UNKNOWN(7)".
     */
    private fun stateName(state: Int): String = when (state) {
        BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
        BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
        BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
        BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
        else -> "UNKNOWN($state)"
    }
}
