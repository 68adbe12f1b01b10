/*
 * Merges one cloud recording into the local Room store. It matches rows only by uid and
 * operationId. It derives a display name from the cloud file name and resolves a local folder from
 * the group name or the group code. It then either inserts a new RecordingEntity or patches the
 * existing row. For an existing row, the name, folder and duration are each written through their
 * own DAO update, and only when that update's condition holds, so user renames, local files and
 * pending local moves are respected.
 */
package com.example.dymestyandroid.data.recordings

import com.example.dymestyandroid.storage.FolderLocalMutations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

// This excerpt holds the cloud-sync upsert of RecordingRepository. It works out the
// display name and target folder for a synced recording, writes the changes that are
// needed, and keeps or overwrites local names depending on the local state.
// Members of the class used here and declared elsewhere:
// private fun deriveDisplayName(fileNameOrPath: String): String
// suspend fun findOrCreateFolderByGroupName(groupName: String?, userGroupCode: String?, uid: Int): String
class RecordingRepository(
    private val dao: RecordingDao,
) {

    /**
     * 将云端返回的记录 upsert 到本地 Room 数据库。
     *
     * 只按 operationId 匹配本地记录；找不到时插入新记录。
     *
     * @param uid 用户ID
     * @param opId 服务端 operationId（匹配键）
     * @param fileName 云端文件名（用于派生显示名称）
     * @param createdAtMs 录音时间戳（epoch millis）
     * @param targetFolderIfNew 未使用
     * @param userGroupCode 服务端组代码（可为空）
     * @param groupName 服务端组名称（可为空）
     * @param preferLocalFolderForExisting 为 true 时已有记录保持本地 folderName
     * @param durationMs 云端时长（毫秒，<= 0 视为无效）
     */
    suspend fun upsertFromCloud(
        uid: Int,
        opId: String,
        fileName: String,
        createdAtMs: Long,
        targetFolderIfNew: String? = null,
        userGroupCode: String?,
        groupName: String?,
        preferLocalFolderForExisting: Boolean,
        durationMs: Long? = null
    ) = withContext(Dispatchers.IO) {
            // 生成显示名称（用于展示）
            val computedDisplayName = deriveDisplayName(fileName)

            // 只使用 operationId 匹配，找不到则创建新记录
            val existing = dao.findByOperationId(uid, opId)

            // Non-positive durations become null, so a cloud value of 0 or -5 is never inserted or
            // written over a local duration, while 12000 passes through unchanged.
            val safeDurationMs = durationMs?.takeIf { it > 0 }

            /*
             * 确定本地 folderName：
             * 1) groupName 非空 -> findOrCreateFolderByGroupName(groupName, userGroupCode)
             * 2) groupName 为空且 userGroupCode 非空 -> getFolderByGroupCode 找已有，否则按 userGroupCode 查找/创建
             * 3) 两者都为空 -> findOrCreateFolderByGroupName(null, null)
             */
            val targetFolderWithOverride = when {
                // isNullOrBlank treats a whitespace-only groupName like null, so groupName " "
                // with code "A1" takes the group-code path instead of resolving a folder by a
                // blank name.
                groupName.isNullOrBlank() -> {
                    if (!userGroupCode.isNullOrBlank()) {
                        // A folder already linked to this code for this uid wins;
                        // findOrCreateFolderByGroupName is asked to resolve by code alone only
                        // when the DAO returns null.
                        val folder = dao.getFolderByGroupCode(userGroupCode, uid)
                        folder?.name ?: findOrCreateFolderByGroupName(null, userGroupCode, uid)
                    } else {
                        findOrCreateFolderByGroupName(null, null, uid)
                    }
                }
                else -> findOrCreateFolderByGroupName(groupName, userGroupCode, uid)
            }
            // The folder is resolved before the insert-or-update split because both paths use it;
            // for an existing row it is only a candidate that shouldUpdateFolder checks below.
            Timber.tag("RecordingRepository").d("📄 upsertFromCloud: fileName=${fileName}, userGroupCode=${userGroupCode}, groupName=${groupName} -> targetFolder=${targetFolderWithOverride}")

            if (existing == null) {
                // New rows get an empty filePath, which the later checks read as "no local file".
                // The derived name becomes fileName, and the raw cloud name is kept as
                // originalName.
                val inserted = RecordingEntity(
                    uid = uid,
                    folderName = targetFolderWithOverride,
                    fileName = computedDisplayName,
                    filePath = "",
                    originalName = fileName,
                    transcript = null,
                    createdAt = createdAtMs,
                    operationId = opId,
                    durationMs = safeDurationMs,
                )
                dao.insertRecording(inserted)
            } else {
                // A record flagged isRenamed never has its name touched here, but the folder and
                // duration checks after this block still run for it.
                if (!existing.isRenamed) {
                    // autoSmartRenameDone=true 但 title 缺失的异常状态
                    val isAutoSmartRenameInconsistent = existing.autoSmartRenameDone && existing.title.isNullOrBlank() && !existing.isRenamed
                    // The skip flag only counts as a server-renamed event when a local file path
                    // is also present.
                    val isServerRenamedEvent = existing.skipPostSummaryAutoTitle && existing.filePath.isNotBlank()
                    // 本地已有录音文件时保留本地 fileName：
                    // - skipPostSummaryAutoTitle=true；
                    // - 或尚未自动智能重命名且 title 为空；
                    // - 或处于上述异常状态。
                    val preserveLocalIncludingServerRenamedButTitleMissing = isServerRenamedEvent ||
                        (existing.filePath.isNotBlank() && !existing.skipPostSummaryAutoTitle &&
                            !existing.autoSmartRenameDone && existing.title.isNullOrBlank()) ||
                        (existing.filePath.isNotBlank() && !existing.skipPostSummaryAutoTitle && isAutoSmartRenameInconsistent)

                    // Taken together, the three conditions reduce to this: filePath is not blank
                    // and either skipPostSummaryAutoTitle is set or title is blank, whatever
                    // autoSmartRenameDone says. For example, filePath set, skip false and title
                    // "Meeting" falls through to the overwrite branch.
                    if (preserveLocalIncludingServerRenamedButTitleMissing) {
                        Timber.tag("RecordingRepository")
                            .d(
                                "%s",
                                "📝 本地已有文件且不应被云端 filename 覆盖：" +
                                    "同步保留列表 fileName opId=${opId} keep=${existing.fileName} cloudDisplay=$computedDisplayName " +
                                    "skipPostSummaryAutoTitle=${existing.skipPostSummaryAutoTitle} autoSmartRenameDone=${existing.autoSmartRenameDone} " +
                                    "titleBlank=${existing.title.isNullOrBlank()} inconsistentAutoDoneState=$isAutoSmartRenameInconsistent"
                            )
                        Timber.tag("TitleFlowDiag").i(
                            "%s",
                            "case=cloud_sync_preserve_local_filename opId=$opId recordId=${existing.id} " +
                                "keep=${existing.fileName} cloudDisplay=$computedDisplayName " +
                                "filePathBlank=${existing.filePath.isBlank()} isRenamed=${existing.isRenamed} " +
                                "skipPostSummaryAutoTitle=${existing.skipPostSummaryAutoTitle} " +
                                "autoSmartRenameDone=${existing.autoSmartRenameDone} " +
                                "titleBlank=${existing.title.isNullOrBlank()} " +
                                "inconsistentAutoDoneState=$isAutoSmartRenameInconsistent"
                        )
                    } else {
                        // The write is skipped when the names already match, so repeated syncs of
                        // the same cloud name cause no DAO update.
                        if (existing.fileName != computedDisplayName) {
                            Timber.tag("RecordingRepository")
                                .d(
                                    "%s",
                                    "📝 sync_overwrite_fileName_by_cloud " +
                                    "opId=${opId} old=${existing.fileName} new=${computedDisplayName} " +
                                    "isRenamed=${existing.isRenamed} " +
                                    "skipPostSummaryAutoTitle=${existing.skipPostSummaryAutoTitle} " +
                                    "filePathBlank=${existing.filePath.isBlank()}"
                                )
                            Timber.tag("TitleFlowDiag").i(
                                "%s",
                                "case=cloud_sync_overwrite_local_filename opId=$opId " +
                                    "recordId=${existing.id} old=${existing.fileName} new=$computedDisplayName " +
                                    "filePathBlank=${existing.filePath.isBlank()} isRenamed=${existing.isRenamed} " +
                                    "skipPostSummaryAutoTitle=${existing.skipPostSummaryAutoTitle} " +
                                    "autoSmartRenameDone=${existing.autoSmartRenameDone} " +
                                    "titleBlank=${existing.title.isNullOrBlank()}"
                            )
                            // 用云端显示名覆盖本地 fileName，folderName 保持不变
                            dao.updateNameAndFolder(existing.id, computedDisplayName, existing.folderName)
                        }
                        // This runs independently of the name comparison above, and only when no
                        // originalName is stored yet and the cloud supplied a non-blank file name.
                        // The existing filePath and isRenamed are passed back unchanged.
                        if (existing.originalName.isNullOrBlank() && fileName.isNotBlank()) {
                            dao.updateFileMeta(existing.id, computedDisplayName, existing.filePath, existing.isRenamed)
                        }
                    }
                } else {
                    Timber.tag("RecordingRepository")
                        .d("📝 记录已重命名，保护用户重命名: operationId=$opId, fileName=${existing.fileName}, title=${existing.title}")
                }

                // preferLocalFolderForExisting=true 时不用云端文件夹覆盖已有记录的 folderName；
                // 本地已有文件或正在本地移动的记录同样保持本地 folderName。
                val shouldUpdateFolder =
                    !preferLocalFolderForExisting &&
                        existing.filePath.isBlank() &&
                        targetFolderWithOverride != existing.folderName &&
                        !FolderLocalMutations.isPendingRecordingMove(existing.id)
                // All four conditions must hold: the flag unset, a blank filePath, a different
                // folder and no pending local move for this id. For example, a file-less row in
                // "Inbox" whose cloud folder resolves to "Work" is moved to "Work".
                if (shouldUpdateFolder) {
                    dao.updateFolder(existing.id, targetFolderWithOverride)
                }

                // durationMs 同步兜底：仅在云端时长有效且与本地不同时写入
                if (safeDurationMs != null && safeDurationMs != (existing.durationMs ?: 0L)) {
                    // A null local duration compares as 0, so any valid cloud duration fills it.
                    // An equal value skips the write, and a null safeDurationMs never clears a
                    // stored one.
                    dao.updateDurationMs(existing.id, safeDurationMs)
                }
            }
        }

}
