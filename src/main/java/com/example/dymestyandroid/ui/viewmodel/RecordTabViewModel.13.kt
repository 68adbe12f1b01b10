/*
 * Reconciles one user's local recordings with a cloud listing in four passes: upsert every cloud
 * item and sync its summary language, count local rows whose operationId the cloud lacks, delete
 * those local-only rows that have a blank filePath, then collapse rows sharing a trimmed
 * operationId into one. The snapshot used for local-only detection is read before the upserts, so
 * rows the upsert loop creates are never counted as local-only.
 */
package com.example.dymestyandroid.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.ui.syncSummaryLanguageFromCloud
import timber.log.Timber

class RecordTabViewModel : ViewModel() {

    private suspend fun syncNow(uid: Int, repo: RecordingRepository, cloud: List<CloudItem>) {
        // 1) 将云端数据补到本地数据库（按 operationId 唯一）
        val cloudIds = cloud.map { it.operationId }.toSet()
        val localSnapshot = repo.listAll(uid)
        cloud.forEach { c ->
            val createdAt = parseIsoMillis(c.createdAtIso) ?: System.currentTimeMillis()
            // Zero or negative seconds become null rather than 0 ms; for example, 12 s becomes
            // 12000 ms.
            val durationMs = c.durationSec?.let { if (it > 0) it * 1000L else null }
            repo.upsertFromCloud(
                userId = uid,
                operationId = c.operationId,
                displayName = c.fileName,
                createdAtIso = createdAt,
                groupName = "Default",
                userGroupCode = c.userGroupCode,
                userGroupName = c.groupName,
                isShared = false,
                durationMs = durationMs
            )

            syncSummaryLanguageFromCloud(
                repo = repo,
                userId = uid,
                operationId = c.operationId,
                summaryLanguage = c.summaryLanguage,
                remoteHasSummary = c.hasSummary
            )
        }

        // 2) 本地有但云端没有的记录：这里先保守不删，只统计
        val localOnly = localSnapshot.filter { it.operationId?.let { id -> id in cloudIds } != true }
        // Because the test is "!= true", rows with a null operationId also count as local-only.
        if (localOnly.isNotEmpty()) {
            Timber.tag("RecordTabViewModel").w("LocalOnly.size=${localOnly.size} (consider upload)")
        }

        // 3) 清理“占位记录”：仅存在于本地且 filePath 为空的记录直接删除
        val emptyPathRows = localOnly.filter { it.filePath.isBlank() }
        // The rows come from the pre-upsert snapshot, so a row whose filePath is blank is removed
        // only when the cloud has no matching operationId.
        if (emptyPathRows.isNotEmpty()) {
            emptyPathRows.forEach { e -> repo.deleteById(e.id) }
            Timber.tag("RecordTabViewModel").d("🧹 清理云端已删除占位记录: removed=${emptyPathRows.size}")
        }

        // 4) 如果本地库里已经存在同一个 operationId 的多条记录（trim 后相同），做一次去重，只保留最新一条。
        val allRows = repo.listAll(uid)
        // The list is read again so that it reflects the upserted and deleted rows.
        val withOperationId = allRows.filter { !it.operationId.isNullOrBlank() }
        val dupGroups = withOperationId.groupBy { it.operationId!!.trim() }.filter { it.value.size > 1 }
        if (dupGroups.isNotEmpty()) {
            // The newest createdAt wins, and a tie keeps the larger id; for example, ids 4 and 7
            // with equal times keep 7.
            dupGroups.values.forEach { group ->
                val keep = group.sortedWith(
                    compareByDescending<RecordingEntity> { it.createdAt }.thenByDescending { it.id }
                ).first()
                val remove = group.filter { it.id != keep.id }
                remove.forEach { repo.deleteById(it.id) }
            }
            Timber.tag("RecordTabViewModel").d("🧹 operationId 去重完成: groups=${dupGroups.size}")
        }
    }
}
