/*
 * Fetches the stored entity for this view model's record id from the repository; the result may be
 * null.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity

internal suspend fun RecordDetailViewModel.latestRecord(): RecordingEntity? {
    return repository.getById(recordId)
}
