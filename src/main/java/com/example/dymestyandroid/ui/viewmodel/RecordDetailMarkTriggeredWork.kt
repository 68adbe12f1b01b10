/*
 * Marks the given upload as triggered in the summary trigger preferences, using the view model's
 * application context.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.RecordingSummaryTriggerPrefs

internal class RecordDetailMarkTriggeredWork(
    private val viewModel: RecordDetailViewModel,
    private val uploadId: String,
) {
    internal suspend fun run() {
        RecordingSummaryTriggerPrefs.markTriggered(viewModel.appContext, uploadId)
    }
}
