/*
 * Holds the single operation id whose summary is currently streaming and whether the record detail
 * page is visible; the notifier reads both to decide suppression. Starting a stream replaces any
 * other active id, while ending or releasing a stream clears it only when the id matches.
 */
package com.example.dymestyandroid.summary

/**
 * 记录当前正在流式写入摘要的 operationId，供通知判定是否 suppress。
 *
 * 功能说明：
 * - [shouldSuppressSummaryReadyNotification]：
 *   - 详情页不可见：不 suppress。
 *   - 详情页可见 + 本次 opId 正在流式 → suppress，避免与 UI UPDATE 抢写。
 */
object SummaryStreamActivityTracker {

    @Volatile
    private var activeOperationId: String? = null

    @Volatile
    private var recordDetailPageVisible: Boolean = false

    /** 同 opId 已在流式中则返回 false；否则记为当前 opId（覆盖其它 opId）并返回 true。 */
    @Synchronized
    fun tryBeginStream(operationId: String): Boolean {
        val id = operationId.trim()
        if (id.isEmpty()) return false
        val current = activeOperationId
        // A repeat begin for the already-active id returns false, so the caller can tell the
        // stream was already running.
        if (current == id) return false
        activeOperationId = id
        return true
    }

    @Synchronized
    fun onStreamStart(operationId: String) {
        tryBeginStream(operationId)
    }

    @Synchronized
    fun onStreamEnd(operationId: String) {
        val id = operationId.trim()
        if (id.isEmpty()) return
        if (activeOperationId == id) {
            activeOperationId = null
        }
    }

    @Synchronized
    fun releaseStream(operationId: String) {
        val id = operationId.trim()
        if (id.isEmpty()) return
        if (activeOperationId == id) {
            activeOperationId = null
        }
    }

    fun setRecordDetailPageVisible(visible: Boolean) {
        recordDetailPageVisible = visible
    }

    fun isStreamingOperation(operationId: String): Boolean {
        val id = operationId.trim()
        if (id.isEmpty()) return false
        return activeOperationId == id
    }

    /** 仅详情页可见且该 opId 正在流式时 suppress。 */
    fun shouldSuppressSummaryReadyNotification(operationId: String): Boolean {
        // Visibility is checked first, so an actively streaming id is not suppressed while the
        // page is hidden.
        if (!recordDetailPageVisible) return false
        return isStreamingOperation(operationId)
    }
}
