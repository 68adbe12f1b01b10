/*
 * Resets a record's summary output before a manual summary run, then re-arms the operation's
 * trigger flag.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.RecordingSummaryTriggerPrefs

// Clears the stored summary and mind map, then resets and re-marks the trigger for this operation.
internal suspend fun RecordDetailViewModel.beginManualSummaryPipeline(opId: String) {
    // Failures are swallowed so the mind map clear and trigger reset still run.
    runCatching { repository.saveSummary(recordId, "") }
    runCatching { repository.clearSummaryMindMap(recordId) }
    if (opId.isBlank()) return
    RecordingSummaryTriggerPrefs.clearTriggered(appContext, opId)
    RecordingSummaryTriggerPrefs.markTriggered(appContext, opId)
}
