/*
 * Moves the selected recordings to a target folder. It first resolves the folder's group code,
 * creating and caching the folder if needed. It then applies the move locally to the database, the
 * UI list and the catalog counts before syncing each recording that has an operation id to the
 * server. Server failures are written back and re-added to the list. Pending-move marks are
 * cleared only for settled ids, or for every id when an exception resets state and reloads the
 * current folder.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.UserFolderResp
import com.example.dymestyandroid.storage.FolderCatalogEvents
import com.example.dymestyandroid.storage.FolderCatalogRefreshKind
import com.example.dymestyandroid.storage.FolderLocalMutations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** [FolderRecordingsViewModel.moveRecordings] 的 IO / 列表更新协程体。 */
internal class MoveRecordingsCoroutine(
  private val targetFolder: String,
  private val uid: Int,
  private val selectedIds: Set<Long>,
  private val currentFolder: String,
  private val model: FolderRecordingsViewModel,
) {
  suspend fun run() {
    try {
      val normalizedTarget = targetFolder
      var targetGroupCode =
        withContext(Dispatchers.IO) {
          RecordingApiSupport.groupCodeForFolderName(uid, normalizedTarget)
        }
      // Folder creation is skipped for "Default" in any letter case, so a missing code there
      // leaves targetGroupCode null for the server moves.
      if (targetGroupCode.isNullOrBlank() && !normalizedTarget.equals("Default", ignoreCase = true)) {
        val createResp =
          withContext(Dispatchers.IO) {
            FolderActionSupport.createFolder(normalizedTarget)
          }
        // If creation fails or returns no code, the move continues with a null or blank group
        // code.
        if (createResp?.code == 200) {
          val gc = (createResp.data as? UserFolderResp)?.groupCode
          targetGroupCode = gc
          if (!gc.isNullOrBlank()) {
            withContext(Dispatchers.IO) { FolderActionSupport.cacheFolder(uid, normalizedTarget, gc) }
          }
        }
      }
      val currentUi = model._uiState.value
      val ids = selectedIds
      // Selection is resolved against the current list snapshot, so ids absent from it are moved
      // in the database but never synced or restored.
      val selectedRecords = currentUi.items.filter { ids.contains(it.id) }
      // Records without an operation id are not sent to the server and count as settled.
      val opRecords = selectedRecords.filter { !it.operationId.isNullOrBlank() }
      FolderLocalMutations.markRecordingMoves(selectedIds)
      FolderLocalMutations.touchRecordingFolders(uid, listOf(currentFolder, normalizedTarget))
      withContext(Dispatchers.IO) {
        val dao = AppDatabase.get(model.context).recordingDao()
        dao.moveRecordingsToFolder(
          uid = uid,
          ids = selectedIds,
          fromFolder = currentFolder,
          folderName = normalizedTarget,
        )
      }
      // The list is updated before the server call, and failures are added back afterwards.
      model.setState { state ->
        state.copy(items = state.items.filterNot { selectedIds.contains(it.id) })
      }
      FolderCatalogEvents.notify(FolderCatalogRefreshKind.RecordingCounts)
      val syncResults =
        withContext(Dispatchers.IO) {
          opRecords.map { rec ->
            val opId = rec.operationId ?: return@map rec to false
            val resp =
              RecordingApiSupport.move(
                operationId = opId,
                fileGroupCode = targetGroupCode,
                parentGroupCode = targetGroupCode,
              )
            rec to (resp?.code == 200)
          }
        }
      val failedRecords = syncResults.filterNot { it.second }.map { it.first }
      if (failedRecords.isNotEmpty()) {
        withContext(Dispatchers.IO) {
          val dao = AppDatabase.get(model.context).recordingDao()
          // 失败项仍保留移动前的文件夹信息，写回即可还原
          failedRecords.forEach { rec -> dao.update(rec) }
        }
        // Only ids not already in the list are appended, so a row is not shown twice.
        model.setState { state ->
          state.copy(items = state.items + failedRecords.filter { f -> state.items.none { it.id == f.id } })
        }
      }
      // Example: with 3 synced records, 1 failure gives 1 < 3 and the success prompt, while 3
      // failures give the request-failed message. No synced records also gives the success prompt.
      if (failedRecords.isEmpty()) {
        model.emitSnackbar(model.context.getString(R.string.file_prompt))
      } else if (failedRecords.size < opRecords.size) {
        model.emitSnackbar(model.context.getString(R.string.file_prompt))
      } else {
        model.emitSnackbar(model.context.getString(R.string.common_request_failed))
      }
      // Example: selected {1,2,3} with failed {2} clears marks for {1,3}, and 2 stays marked.
      val settledIds = selectedIds - failedRecords.map { it.id }.toSet()
      FolderLocalMutations.clearRecordingMoves(settledIds)
    } catch (e: Exception) {
      Timber.tag("FolderRecordingsVM").e(e, "%s", "moveRecordings failed")
      FolderLocalMutations.clearRecordingMoves(selectedIds)
      model.setState { s -> s.copy(error = e.message ?: "移动失败") }
      model.refreshLocal(uid, currentFolder)
    }
  }
}
