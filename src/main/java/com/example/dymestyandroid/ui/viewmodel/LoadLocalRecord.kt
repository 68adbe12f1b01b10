/*
 * Loads this view model's record from the repository, or null if none.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity

internal suspend fun RecordDetailViewModel.loadLocalRecord(): RecordingEntity? =
    repository.getById(recordId)
