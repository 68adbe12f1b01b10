/*
 * Resolves or creates the target folder's group code, moves the selected recordings locally first,
 * then reports each move to the server and rolls back the ones that fail. Local rows and UI state
 * change before any network sync, so the screen updates at once, and moves stay marked in
 * FolderLocalMutations until their outcome is known. Any exception outside the per-recording sync
 * clears every mark and reloads the current folder from the local database.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.UserFileUpdateReq
import com.example.dymestyandroid.api.UserFolderResp
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.storage.FolderCatalogEvents
import com.example.dymestyandroid.storage.FolderCatalogRefreshKind
import com.example.dymestyandroid.storage.FolderLocalMutations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Moves the selected recordings to [targetFolder], creating the folder remotely when it has no
 * group code yet, then syncs the moves and keeps failed ones marked as pending local moves.
 */
internal suspend fun FolderRecordingsViewModel.moveRecordingsBody(
    targetFolder: String,
    selected: Set<Long>,
    uid: Int,
    currentFolder: String,
) {
    try {
        var target = withContext(Dispatchers.IO) {
            FindTargetGroupCode(this@moveRecordingsBody, uid, targetFolder)()
        }
        // The Default folder is never created remotely, so its target may stay null, and moves are
        // then sent with a null toGroupCode.
        if (target.isNullOrBlank() && !targetFolder.equals("Default", ignoreCase = true)) {
            val resp: ApiResponse<UserFolderResp>? = withContext(Dispatchers.IO) {
                createMovedFolder(this@moveRecordingsBody, targetFolder)
            }
            // If creation fails or returns no code while some selected recording must be synced,
            // the move is abandoned before any local change; the group is cached locally only when
            // the code is non-blank.
            if (resp != null && resp.code == 200) {
                val code = resp.data?.groupCode
                target = code
                if (!code.isNullOrBlank()) {
                    withContext(Dispatchers.IO) {
                        updateFolderSyncStatus(targetFolder, uid, code)
                    }
                }
            }
            if (target.isNullOrBlank() &&
                _uiState.value.items.any { selected.contains(it.id) && !it.operationId.isNullOrBlank() }
            ) {
                showToast(context.getString(R.string.common_request_failed))
                return
            }
        }

        // This list is captured before the state update below removes these items; recordings
        // without an operationId are moved only locally and never synced.
        val toSync = _uiState.value.items.filter { selected.contains(it.id) && !it.operationId.isNullOrBlank() }
        FolderLocalMutations.markRecordingMoves(selected)
        FolderLocalMutations.touchRecordingFolders(uid, listOf(currentFolder, targetFolder))
        withContext(Dispatchers.IO) {
            moveRecordingsToFolder(selected, targetFolder, uid, currentFolder)
        }
        // Moved items are dropped from the list before the server has confirmed anything.
        setState { copy(items = items.filterNot { selected.contains(it.id) }) }
        FolderCatalogEvents.notify(FolderCatalogRefreshKind.RecordingCounts)

        val syncResults: List<Pair<RecordingEntity, Boolean>> = withContext(Dispatchers.IO) {
            toSync.map { rec ->
                var success = false
                try {
                    val resp = service.updateFile(
                        UserFileUpdateReq(
                            operationId = rec.operationId.orEmpty(),
                            userGroupCode = target,
                        ),
                    ).handle()
                    // A success needs a body code of 200; an exception leaves it false.
                    success = resp.code == 200
                } catch (e: Exception) {
                    Timber.tag("FolderRecordingsVM").e(e, "sync extend failed: %s", rec.operationId ?: "")
                }
                rec to success
            }
        }

        val failed = syncResults.filterNot { it.second }.map { it.first }
        if (failed.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                // The failed rows go back to the folder they were moved from.
                moveRecordingsToFolder(failed.map { it.id }.toSet(), currentFolder, uid, targetFolder)
            }
            // The rolled-back rows are shown again in the current folder.
            setState { copy(items = items + failed.filter { f -> items.none { it.id == f.id } }) }
            showToast(context.getString(R.string.common_request_failed))
        }
        // Only confirmed or never-synced moves are unmarked; failed ones stay marked as pending.
        FolderLocalMutations.clearRecordingMoves(selected - failed.map { it.id }.toSet())
    } catch (e: Exception) {
        Timber.tag("FolderRecordingsVM").e(e, "%s", "moveRecordings failed")
        // This is reached from lookup, creation or database errors; every mark is dropped and
        // refreshLocal reloads the list.
        FolderLocalMutations.clearRecordingMoves(selected)
        setState { copy(error = e.message ?: "移动失败") }
        refreshLocal(uid, currentFolder)
    }
}
