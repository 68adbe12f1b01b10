/*
 * Forwards each Long that a flow emits to the view model's patchRecording, one emission at a time.
 */
package com.example.dymestyandroid.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

private class PatchRecordingCollector(
    private val model: FolderRecordingsViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        model.patchRecording(value)
    }
}
