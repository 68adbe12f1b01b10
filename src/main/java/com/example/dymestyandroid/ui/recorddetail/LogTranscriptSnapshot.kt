/*
 * Logs a transcript by passing the record id, the text snapshot and the derived sorted segments to
 * logTranscriptText.
 */
package com.example.dymestyandroid.ui.recorddetail

private fun logTranscriptSnapshot(
    recordId: Long,
    textSnapshot: String,
    computed: TranscriptTabDerived
) {
    logTranscriptText(
        recordId = recordId,
        text = textSnapshot,
        segments = computed.sortedSegments
    )
}
