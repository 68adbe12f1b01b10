/*
 * Writes debug logs of the recording tab's state. It first writes a summary of sizes, then one
 * line per folder with its latest creation time, local count and sort key, or a warning when there
 * are no folders.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.utils.DateTimeFormatter

import timber.log.Timber

private fun logRecordingTabState(
    uid: Int,
    loading: Boolean,
    folders: List<FolderEntity>,
    counts: Map<String, Int>,
    folderLatestCreatedAt: Map<String, Long>
) {
    Timber.tag("RecordingTab")
        .d("🔄 UI更新: uid=$uid, loading=$loading, folders=${folders.size}, counts=${counts.size}")

    if (folders.isNotEmpty()) {
        folders.forEachIndexed { index, f ->
            val createdAtMs = folderLatestCreatedAt[f.name]
            // A formatting failure is logged as invalid followed by the caught exception, and a
            // folder with no timestamp shows null.
            val createdAtStr = createdAtMs?.let {
                runCatching { DateTimeFormatter.formatDateTime(it, "yyyy-MM-dd HH:mm:ss") }
                    .getOrElse { "invalid($it)" }
            } ?: "null"
            // A folder with no entry in counts is logged with count 0, which makes hasLocalRecords
            // false.
            val localCount = counts[f.name] ?: 0
            val hasRecords = localCount > 0
            // A folder without a timestamp logs Long.MIN_VALUE, the smallest possible key.
            val sortKeyMs = createdAtMs ?: Long.MIN_VALUE

            Timber.tag("RecordingTab")
                .d("  UI folder[$index]: name=${f.name}, uid=${f.uid}, fileCount=${f.fileCount}, createdAtMs=$createdAtMs, createdAt=$createdAtStr, localCount=$localCount, hasLocalRecords=$hasRecords, sortKeyMs=$sortKeyMs")
        }
    } else {
        Timber.tag("RecordingTab").w("⚠️ folders列表为空！")
    }
}
