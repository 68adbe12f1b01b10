/*
 * Looks up the view model's recording by recordId through its repository.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity

private suspend fun RecordDetailViewModel.fetchRecording(): RecordingEntity? {
    return repository.getById(recordId)
}
