/*
 * Reads the recording for this view model's recordId from the repository; the result may be null.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity

internal suspend fun RecordDetailViewModel.loadRecordingForDownload(): RecordingEntity? {
    return repository.getById(recordId)
}
