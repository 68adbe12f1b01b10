/*
 * Provides two helpers: reading a recording by id from the repository, and resolving its local
 * path with the view model's context.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.resolveEffectiveLocalPath

internal suspend fun FolderRecordingsViewModel.loadRecording(id: Long): RecordingEntity? = repo.getById(id)

internal fun FolderRecordingsViewModel.localPathFor(fresh: RecordingEntity): String? =
    resolveEffectiveLocalPath(context, fresh)
