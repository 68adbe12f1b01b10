/*
 * Writes a debug snapshot of the recording tab's folder list under the RecordingTab log tag: one
 * summary line, then one line per folder. Each folder is matched by name against the local-count
 * and latest-creation-time maps. Nothing is returned or changed.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.utils.DateTimeFormatter
import timber.log.Timber

/**
 * 记录录音文件夹状态日志
 * 
 * 功能：详细记录当前UI展示的文件夹列表状态
 * 
 * 日志内容：
 * - 基本信息（uid、是否加载中、文件夹总数、本地计数条目数）
 * - 每个文件夹的详细信息（名称、uid、云端文件数、最新创建时间戳及格式化时间、本地录音数、是否有本地记录、排序键）
 * 
 * 注意：
 * - 如果folders列表为空，会记录警告日志
 */
internal fun logRecordingFolderState(
    uid: Int,
    loading: Boolean,
    folders: List<FolderEntity>,
    counts: Map<String, Int>,
    folderLatestCreatedAt: Map<String, Long>
) {
    Timber.tag("RecordingTab").d("🔄 UI更新: uid=$uid, loading=$loading, folders=${folders.size}, counts=${counts.size}")
    if (folders.isNotEmpty()) {
        folders.forEachIndexed { index, folder ->
            val createdAtMs = folderLatestCreatedAt[folder.name]
            // A formatting failure is caught and logged as invalid(exception) instead of aborting
            // the loop, while a missing timestamp prints null.
            val createdAtFormatted = createdAtMs?.let { 
                runCatching {
                    DateTimeFormatter.formatDateTime(it, "yyyy-MM-dd HH:mm:ss")
                }.getOrElse { e ->
                    "invalid($e)"
                }
            } ?: "null"
            // Folders missing from counts are treated as having zero local recordings, so
            // hasLocalRecords is false for them.
            val localCount = counts[folder.name] ?: 0
            val hasLocalRecords = localCount > 0
            Timber.tag("RecordingTab").d(
                "  UI folder[$index]: name=${folder.name}, uid=${folder.uid}, fileCount=${folder.fileCount}, " +
                "createdAtMs=$createdAtMs, createdAt=$createdAtFormatted, localCount=$localCount, hasLocalRecords=$hasLocalRecords, " +
                "sortKeyMs=${createdAtMs ?: Long.MIN_VALUE}"
            )
        }
    } else {
        Timber.tag("RecordingTab").w("⚠️ folders列表为空！")
    }
}
