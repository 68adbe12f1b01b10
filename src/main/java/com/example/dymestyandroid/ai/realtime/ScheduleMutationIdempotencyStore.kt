/*
 * Stores one JSON-encoded Record per trimmed idempotency key in a private SharedPreferences file,
 * so a schedule mutation's progress and outcome can be found again by that key. put writes only
 * non-null fields and a non-empty key set, and get reverses this by mapping absent or empty
 * strings to null. isTerminal and receiptOrNull interpret a loaded Record.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object ScheduleMutationIdempotencyStore {
    private const val PREFS = "ai_schedule_mutation_idempotency"

    /**
     * Only SELECTING counts as non-terminal in isTerminal; the other four are treated as finished.
     */
    enum class RecordStatus {
        SELECTING,
        APPLIED,
        CANCELLED,
        FAILED,
        PARTIAL,
    }

    data class Record(
        val status: RecordStatus,
        val action: String,
        val selectedItemKeys: Set<String> = emptySet(),
        val resolvedScope: String? = null,
        val resultDraftJson: String? = null,
        val ackStatus: String? = null,
        val outcomeRef: String? = null,
        val sessionId: String? = null,
        val workflowId: String? = null,
        val claimToken: String? = null,
    ) {
        /**
         * Builds a receipt only when ackStatus is non-blank after trimming; for example, ackStatus
         * " ok " with outcomeRef "  " gives status "ok" and a null outcomeRef.
         */
        fun receiptOrNull(): CalendarWorkflowReceipt? {
            val normalizedAckStatus = ackStatus?.trim().orEmpty()
            if (normalizedAckStatus.isEmpty()) return null
            return CalendarWorkflowReceipt(
                status = normalizedAckStatus,
                outcomeRef = outcomeRef?.trim().orEmpty().ifEmpty { null },
            )
        }
    }

    /**
     * Returns null for a blank key, a missing entry, malformed JSON or a record without a status
     * field, since runCatching swallows every parse exception.
     */
    fun get(context: Context, idempotencyKey: String): Record? {
        val key = idempotencyKey.trim()
        if (key.isEmpty()) return null
        return prefs(context).getString(key, null)?.let { raw ->
            runCatching {
                val obj = JSONObject(raw)
                // The linked set keeps the stored order and drops duplicates, and empty strings in
                // the array are skipped.
                val selectedItemKeys = linkedSetOf<String>()
                val keysArray = obj.optJSONArray("selectedItemKeys")
                if (keysArray != null) {
                    for (i in 0 until keysArray.length()) {
                        val value = keysArray.optString(i).orEmpty()
                        if (value.isNotEmpty()) selectedItemKeys.add(value)
                    }
                } else {
                    // Entries written with a single selectedItemKey string are read as a
                    // one-element set, but only when no selectedItemKeys array exists.
                    val legacyKey = obj.optString("selectedItemKey").orEmpty()
                    if (legacyKey.isNotEmpty()) selectedItemKeys.add(legacyKey)
                }
                // A missing status drops the whole record; an unknown one falls back to FAILED.
                val rawStatus = obj.getString("status")
                // optString gives an empty string for absent fields and takeIf maps it to null, so
                // an empty value written by put reads back as null.
                Record(
                    status = runCatching { RecordStatus.valueOf(rawStatus) }.getOrElse {
                        RecordStatus.FAILED
                    },
                    action = obj.optString("action"),
                    selectedItemKeys = selectedItemKeys,
                    resolvedScope = obj.optString("resolvedScope").takeIf { it.isNotEmpty() },
                    resultDraftJson = obj.optString("resultDraftJson").takeIf { it.isNotEmpty() },
                    ackStatus = obj.optString("ackStatus").takeIf { it.isNotEmpty() },
                    outcomeRef = obj.optString("outcomeRef").takeIf { it.isNotEmpty() },
                    sessionId = obj.optString("sessionId").takeIf { it.isNotEmpty() },
                    workflowId = obj.optString("workflowId").takeIf { it.isNotEmpty() },
                    claimToken = obj.optString("claimToken").takeIf { it.isNotEmpty() },
                )
            }.getOrNull()
        }
    }

    /**
     * Overwrites any existing record for the trimmed key; a blank key writes nothing.
     */
    fun put(context: Context, idempotencyKey: String, record: Record) {
        val key = idempotencyKey.trim()
        if (key.isEmpty()) return
        val obj = JSONObject()
            .put("status", record.status.name)
            .put("action", record.action)
        if (record.selectedItemKeys.isNotEmpty()) {
            obj.put("selectedItemKeys", JSONArray(record.selectedItemKeys.toList()))
        }
        record.resolvedScope?.let { obj.put("resolvedScope", it) }
        record.resultDraftJson?.let { obj.put("resultDraftJson", it) }
        record.ackStatus?.let { obj.put("ackStatus", it) }
        record.outcomeRef?.let { obj.put("outcomeRef", it) }
        record.sessionId?.let { obj.put("sessionId", it) }
        record.workflowId?.let { obj.put("workflowId", it) }
        record.claimToken?.let { obj.put("claimToken", it) }
        // apply commits asynchronously, but a get in the same process sees the new value at once.
        prefs(context).edit().putString(key, obj.toString()).apply()
    }

    fun isTerminal(status: RecordStatus): Boolean {
        return status == RecordStatus.APPLIED ||
            status == RecordStatus.CANCELLED ||
            status == RecordStatus.FAILED ||
            status == RecordStatus.PARTIAL
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
