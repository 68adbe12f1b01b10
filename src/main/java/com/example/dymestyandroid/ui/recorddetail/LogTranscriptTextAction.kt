/*
 * Logs a record's transcript text with the sorted segments taken from a TranscriptTabDerived,
 * which must already be computed.
 */
package com.example.dymestyandroid.ui.recorddetail

class LogTranscriptTextAction(
    private val recordId: Long,
    private val textSnapshot: String,
    private val computed: TranscriptTabDerived,
) {
    fun invoke() {
        logTranscriptText(
            recordId = recordId,
            text = textSnapshot,
            segments = computed.sortedSegments,
        )
    }
}
