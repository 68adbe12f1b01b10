/*
 * Keeps process-wide state behind the BLE debug log lines. Each GATT operation gets an OpRecord
 * with a rising id when logOpStart runs. The record stays queued until logOpCallback removes it,
 * either directly or by matching callback type and UUID. gattBusy stays true while entries remain
 * queued. logConnectionStateChange records when a connection came up. On DISCONNECTED it first
 * prints a snapshot of the pending queue, last operation, RSSI and busy flags, and then clears the
 * queue and timing.
 */
package com.rennorio.blebridge.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import timber.log.Timber

/**
 * 统一 BLE 调试日志（tag=RennorioBleDbg）。
 *
 * 用于输出：
 * - connectGatt / onConnectionStateChange / disconnect / close
 * - 每笔 GATT 操作的提交与回调（通过 opId 对应）
 * - 断开前最后 GATT 操作快照
 */
object BleDebugLogger {

    const val TAG = "RennorioBleDbg"

    /**
     * One submitted GATT operation; its id ties together the start, submit and callback log lines.
     */
    data class OpRecord(
        val id: Long,
        val type: String,
        val uuid: String?,
        val dataLen: Int?,
        val startMs: Long,
        val source: String,
    ) {
        /**
         * Text used for lastCompletedOp, the callback's matchedOp field and each entry of the
         * snapshot queue list.
         */
        fun summary(): String =
            "$type(uuid=${uuid ?: "-"}, len=${dataLen ?: "-"}, src=$source, id=$id)"
    }

    /**
     * Pre-incremented in logOpStart, so the first record gets id 1.
     */
    private var opIdSeq = 0L
    /**
     * Operations started but not yet matched to a callback, oldest first; emptied on every
     * DISCONNECTED state change.
     */
    private val opQueue = ConcurrentLinkedQueue<OpRecord>()

    /**
     * Never reset here, so once any operation has started, the snapshot's lastOp shows it rather
     * than lastCompletedOp.
     */
    @Volatile private var lastStartedOp: OpRecord? = null
    @Volatile private var lastCompletedOp: String = "none"
    /**
     * Set true by every logOpStart; cleared when a callback leaves the queue empty, on disconnect,
     * or through setBusy.
     */
    @Volatile private var gattBusy = false
    @Volatile private var auxiliaryBusy = false
    @Volatile private var lastRssi: Int? = null
    @Volatile private var deviceAddress: String? = null
    /**
     * Zero means no live connection, which makes connectionDurationMs return null.
     */
    @Volatile private var connectedAtMs = 0L
    @Volatile private var connectionState = "DISCONNECTED"

    /** connectGatt 调用点 */
    fun logConnectGatt(address: String, source: String = caller(3)) {
        // Remembered so later disconnect, close and snapshot lines can show the address even when
        // their caller passes none.
        deviceAddress = address
        val ts = now()
        Timber.tag(TAG).i("[connectGatt] time=$ts address=$address source=$source")
    }

    /** GATT 连接状态回调 */
    fun logConnectionStateChange(status: Int, newState: Int, address: String?) {
        val ts = now()
        val newName = stateName(newState)
        // Captured before the overwrite so a disconnect snapshot reports the state the link was
        // in, not DISCONNECTED.
        val prevState = connectionState
        connectionState = newName
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connectedAtMs = System.currentTimeMillis()
            // A null address in the callback keeps the previously known one.
            deviceAddress = address ?: deviceAddress
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The snapshot runs before the reset so duration, queue and busy still describe the
            // connection that just ended.
            logDisconnectSnapshot(status, prevState)
            connectedAtMs = 0L
            gattBusy = false
            opQueue.clear()
        }
        // After a disconnect connectedAtMs is already 0, so this line logs durationMs=- for that
        // event.
        val duration = connectionDurationMs()
        Timber.tag(TAG)
            .i(
                "[onConnectionStateChange] time=$ts status=$status(${statusName(status)}) " +
                    "newState=$newState($newName) prevState=$prevState address=${address ?: deviceAddress ?: "-"} " +
                    "durationMs=${duration ?: "-"}",
            )
    }

    /** disconnect 调用点 */
    fun logDisconnect(source: String = caller(3)) {
        val ts = now()
        Timber.tag(TAG).i("[disconnect] time=$ts source=$source address=${deviceAddress ?: "-"}")
    }

    /** close 调用点 */
    fun logClose(source: String = caller(3)) {
        val ts = now()
        Timber.tag(TAG).i("[close] time=$ts source=$source address=${deviceAddress ?: "-"}")
    }

    /** GATT 操作提交 */
    fun logOpStart(
        type: String,
        uuid: UUID? = null,
        dataLen: Int? = null,
        source: String = caller(3),
    ): OpRecord {
        val op = OpRecord(
            id = ++opIdSeq,
            type = type,
            uuid = uuid?.toString(),
            dataLen = dataLen,
            startMs = System.currentTimeMillis(),
            source = source,
        )
        lastStartedOp = op
        opQueue.add(op)
        gattBusy = true
        val ts = formatMs(op.startMs)
        Timber.tag(TAG)
            .d(
                "[GATT→] type=$type uuid=${uuid ?: "-"} dataLen=${dataLen ?: "-"} time=$ts source=$source opId=${op.id} " +
                    "enteredCallback=pending queueSize=${opQueue.size}",
            )
        // Callers keep this record to pass to logOpSubmitted and as matchedOp to logOpCallback.
        return op
    }

    /** 底层 API 返回值 */
    fun logOpSubmitted(op: OpRecord, accepted: Boolean) {
        val ts = now()
        Timber.tag(TAG)
            .d("[GATT→] type=${op.type} opId=${op.id} accepted=$accepted time=$ts")
    }

    /** GATT 回调入口 */
    fun logOpCallback(
        callback: String,
        status: Int,
        uuid: UUID? = null,
        value: ByteArray? = null,
        matchedOp: OpRecord? = null,
    ) {
        val ts = now()
        // A given matchedOp is removed from the queue. Without one, the
        // queue is searched and the hit is removed.
        val op = matchedOp?.also { opQueue.remove(it) } ?: findAndRemoveMatching(callback, uuid?.toString())
        if (op != null) {
            lastCompletedOp = op.summary()
            // Busy clears only once nothing is pending, so two overlapping operations keep it true
            // until both are answered.
            if (opQueue.isEmpty()) gattBusy = false
        }
        val valuePreview = value?.let { previewBytes(it) } ?: "-"
        Timber.tag(TAG)
            .d(
                "[GATT←] callback=$callback time=$ts status=$status(${statusName(status)}) uuid=${uuid ?: "-"} " +
                    "value=$valuePreview matchedOp=${op?.summary() ?: "unknown"} enteredCallback=true queueSize=${opQueue.size}",
            )
    }

    fun setRssi(rssi: Int) {
        lastRssi = rssi
    }

    fun setBusy(busy: Boolean) {
        gattBusy = busy
    }

    /** 辅助忙碌状态，与 GATT busy 一并计入快照 */
    fun setAuxiliaryBusy(busy: Boolean) {
        auxiliaryBusy = busy
    }

    /**
     * Example: connected at 1000 ms and called at 4500 ms, it returns 3500.
     */
    fun connectionDurationMs(): Long? {
        if (connectedAtMs <= 0L) return null
        return System.currentTimeMillis() - connectedAtMs
    }

    /**
     * 断开时输出连接状态快照。
     */
    fun logDisconnectSnapshot(status: Int, stateBeforeDisconnect: String? = null) {
        val duration = connectionDurationMs()
        val queueSummary =
            if (opQueue.isEmpty()) {
                "empty"
            } else {
                // Entries appear in submission order.
                opQueue.joinToString("; ") { it.summary() }
            }
        val lastOp = lastStartedOp?.summary() ?: lastCompletedOp
        val snapshot =
            buildString {
                appendLine("===== BLE DISCONNECT SNAPSHOT =====")
                appendLine("status=$status(${statusName(status)})")
                appendLine("state=${stateBeforeDisconnect ?: connectionState}")
                appendLine("duration=${duration ?: "-"}ms")
                appendLine("lastOp=$lastOp")
                appendLine("queueState=$queueSummary")
                appendLine("rssi=${lastRssi ?: "-"}")
                // Reported busy if either the GATT flag or the auxiliary flag is set.
                appendLine("busy=${gattBusy || auxiliaryBusy}")
                appendLine("address=${deviceAddress ?: "-"}")
                appendLine("stack=BleConnectionManager")
                appendLine("===================================")
            }
        Timber.tag(TAG).w(snapshot)
    }

    /**
     * Maps the callback name to an operation type by substring, for example onCharacteristicWrite
     * to writeCharacteristic. It then removes the oldest queued record whose type and UUID fit; a
     * null expected type or UUID accepts any value. If nothing fits, the oldest record is taken
     * anyway, so each callback drains one entry and null comes back only when the queue is empty.
     */
    private fun findAndRemoveMatching(callback: String, uuid: String?): OpRecord? {
        val expectedType = when {
            callback.contains("ServicesDiscovered", ignoreCase = true) -> "discoverServices"
            callback.contains("CharacteristicRead", ignoreCase = true) -> "readCharacteristic"
            callback.contains("CharacteristicWrite", ignoreCase = true) -> "writeCharacteristic"
            callback.contains("DescriptorWrite", ignoreCase = true) -> "writeDescriptor"
            callback.contains("MtuChanged", ignoreCase = true) -> "requestMtu"
            else -> null
        }
        val iter = opQueue.iterator()
        while (iter.hasNext()) {
            val op = iter.next()
            val typeMatch = expectedType == null || op.type.equals(expectedType, ignoreCase = true)
            val uuidMatch = uuid == null || op.uuid == uuid
            if (typeMatch && uuidMatch) {
                iter.remove()
                if (opQueue.isEmpty()) gattBusy = false
                return op
            }
        }
        return opQueue.poll()?.also { if (opQueue.isEmpty()) gattBusy = false }
    }

    private fun stateName(state: Int): String =
        when (state) {
            BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
            BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
            BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
            BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
            else -> "UNKNOWN($state)"
        }

    /**
     * Codes without a name print as lowercase hex, for example 255 becomes 0xff.
     */
    private fun statusName(status: Int): String =
        when (status) {
            BluetoothGatt.GATT_SUCCESS -> "GATT_SUCCESS"
            133 -> "GATT_ERROR"
            8 -> "GATT_CONN_TIMEOUT"
            19 -> "GATT_CONN_TERMINATE_PEER_USER"
            22 -> "GATT_CONN_TERMINATE_LOCAL_HOST"
            62 -> "GATT_CONN_FAIL_ESTABLISH"
            else -> "0x${status.toString(16)}"
        }

    /**
     * Shows at most the first max bytes as uppercase hex; a 20-byte value with the default 16
     * prints sixteen pairs followed by …20B.
     */
    private fun previewBytes(data: ByteArray, max: Int = 16): String {
        if (data.isEmpty()) return "[]"
        val take = data.take(max)
        val hex = take.joinToString(" ") { "%02X".format(it) }
        val suffix = if (data.size > max) "…${data.size}B" else ""
        return "[$hex$suffix]"
    }

    /**
     * Timestamps are raw Unix milliseconds, not formatted dates.
     */
    private fun now(): String = formatMs(System.currentTimeMillis())

    /** 日志展示用时间（Unix 毫秒）。 */
    private fun formatMs(ms: Long): String = ms.toString()

    /**
     * Returns the frame at index depth of the current thread's stack trace as file:line#method, or
     * unknown when the stack is shorter. The public log methods use depth 3 as their default
     * source.
     */
    fun caller(depth: Int): String {
        val stack = Thread.currentThread().stackTrace
        val frame = stack.getOrNull(depth) ?: return "unknown"
        return "${frame.fileName}:${frame.lineNumber}#${frame.methodName}"
    }
}
