/*
 * Stores AI correction task state per record in one private SharedPreferences file, with every
 * value under a key made of the record id, an underscore and the field name. save writes run id,
 * version, revision and status in one edit, and can also write the accepted items, either as JSON
 * snapshots plus their id set or as ids alone. Readers fall back to defaults when a key is
 * missing. acceptedSnapshots prefers the JSON and otherwise rebuilds items from the ids. Every
 * write uses apply, so it is committed to disk asynchronously.
 */
package com.example.dymestyandroid.ui.aicorrect

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** 按记录持久化 AI 纠错任务状态（runId、版本、已采纳项）。 */
class AiCorrectTaskPrefs(context: Context) {

    /**
     * Taken from the application context, so this object does not keep the caller's Context alive.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun save(
        recordId: String,
        runId: String,
        taskVersion: Int,
        resultRevision: Int,
        status: String,
        acceptedCandidateIds: List<String>? = null,
        acceptedSnapshots: List<AiCorrectV2AcceptedItem>? = null,
    ) {
        val editor = prefs.edit()
            .putString(key(recordId, "runId"), runId)
            .putInt(key(recordId, "taskVersion"), taskVersion)
            .putInt(key(recordId, "resultRevision"), resultRevision)
            .putString(key(recordId, "status"), status)
        // Snapshots win when both lists are given, and the id set is derived from them so the two
        // keys agree; when both are null, any earlier accepted keys are left as they were.
        if (acceptedSnapshots != null) {
            editor.putString(key(recordId, "acceptedJson"), gson.toJson(acceptedSnapshots))
            editor.putStringSet(
                key(recordId, "acceptedIds"),
                acceptedSnapshots.map { it.candidateId }.toSet(),
            )
        } else if (acceptedCandidateIds != null) {
            // Only the id set is replaced here; acceptedJson is not touched.
            editor.putStringSet(key(recordId, "acceptedIds"), acceptedCandidateIds.toSet())
        }
        editor.apply()
    }

    fun clear(recordId: String) {
        // Unlike clearAccepted, this also drops the run fields and the applied flag.
        prefs.edit()
            .remove(key(recordId, "runId"))
            .remove(key(recordId, "taskVersion"))
            .remove(key(recordId, "resultRevision"))
            .remove(key(recordId, "status"))
            .remove(key(recordId, "acceptedIds"))
            .remove(key(recordId, "acceptedJson"))
            .remove(key(recordId, "applied"))
            .apply()
    }

    /**
     * False when the record was never marked, and again after clear.
     */
    fun hasApplied(recordId: String): Boolean =
        prefs.getBoolean(key(recordId, "applied"), false)

    fun markApplied(recordId: String) {
        prefs.edit().putBoolean(key(recordId, "applied"), true).apply()
    }

    fun runId(recordId: String): String? =
        prefs.getString(key(recordId, "runId"), null)?.takeIf { it.isNotBlank() }

    fun taskVersion(recordId: String): Int =
        prefs.getInt(key(recordId, "taskVersion"), 1)

    fun resultRevision(recordId: String): Int =
        prefs.getInt(key(recordId, "resultRevision"), 0)

    fun status(recordId: String): String? =
        prefs.getString(key(recordId, "status"), null)

    fun acceptedCandidateIds(recordId: String): List<String> =
        prefs.getStringSet(key(recordId, "acceptedIds"), emptySet())?.toList() ?: emptyList()

    fun saveAcceptedCandidateIds(recordId: String, ids: List<String>) {
        prefs.edit().putStringSet(key(recordId, "acceptedIds"), ids.toSet()).apply()
    }

    fun acceptedSnapshots(recordId: String): List<AiCorrectV2AcceptedItem> {
        val json = prefs.getString(key(recordId, "acceptedJson"), null)
        // JSON that is missing or blank falls through to the id list below; JSON that fails to
        // parse yields an empty list and does not fall back.
        if (!json.isNullOrBlank()) {
            return runCatching {
                gson.fromJson<List<AiCorrectV2AcceptedItem>>(
                    json,
                    object : TypeToken<List<AiCorrectV2AcceptedItem>>() {}.type,
                ) ?: emptyList()
            }.getOrDefault(emptyList())
        }
        // Items built here carry only candidateId.
        return acceptedCandidateIds(recordId).map { AiCorrectV2AcceptedItem(candidateId = it) }
    }

    fun saveAcceptedSnapshots(recordId: String, items: List<AiCorrectV2AcceptedItem>) {
        // Writes both keys in one edit so the id set always matches the snapshots.
        prefs.edit()
            .putString(key(recordId, "acceptedJson"), gson.toJson(items))
            .putStringSet(key(recordId, "acceptedIds"), items.map { it.candidateId }.toSet())
            .apply()
    }

    fun clearAccepted(recordId: String) {
        prefs.edit()
            .remove(key(recordId, "acceptedIds"))
            .remove(key(recordId, "acceptedJson"))
            .apply()
    }

    /**
     * Record "r1" and field "status" give the key "r1_status".
     */
    private fun key(recordId: String, field: String) = "${recordId}_$field"

    companion object {
        private const val PREFS_NAME = "ai_correct_task"
    }
}
