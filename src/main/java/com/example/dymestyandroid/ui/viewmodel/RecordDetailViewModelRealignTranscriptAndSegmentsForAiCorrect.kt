/*
 * Rebuilds the transcript from the AI-corrected segments, saves segments and text locally, then
 * sends both to the server in one edit request. UI state takes the new text and segments only when
 * the server answers code 200. Any other result sets editSyncFailed and returns false.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.AudioRecordUpdateReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.ui.buildTranscriptFromSegments
import timber.log.Timber

/** AI 纠错后用分段重建正文，并同步到本地与服务端。 */
internal suspend fun RecordDetailViewModel.realignTranscriptAndSegmentsForAiCorrect(
    operationId: String,
): Boolean {
    // Segments already in state are used first. The repository is read only when state has none,
    // and a failed or null lookup becomes an empty list.
    val segs = _uiState.value.transcribeSegments.ifEmpty {
        runCatching { repository.getById(recordId)?.transcribeSegments }.getOrNull().orEmpty()
    }
    if (segs.isEmpty()) {
        Timber.tag("RecordDetail").i("aiCorrect realign skip: no segments recordId=%s", recordId)
        // Returning true here means nothing is saved or sent, and editSyncFailed keeps its old
        // value.
        return true
    }
    val transcript = buildTranscriptFromSegments(segs)
    val segmentsJson = gson.toJson(segs)
    val editReq = AudioRecordUpdateReq(
        operationId = operationId,
        transcript = transcript,
        transcribeSegments = segmentsJson,
    )
    // Both local writes run before the request, and their failures are ignored. Local data can
    // therefore change even when the server edit fails.
    runCatching { repository.saveTranscribeSegments(recordId, segs) }
    runCatching { repository.updateText(recordId, transcript) }
    val editRes = runCatching { api.editAudioRecord(editReq).handle() }.getOrNull()
    return if (editRes?.code == 200) {
        setState {
            it.copy(
                text = transcript,
                transcribeSegments = segs,
                editSyncFailed = false,
            )
        }
        Timber.tag("RecordDetail").i(
            "aiCorrect realign ok: recordId=%s transcriptLen=%d segments=%d updateId=%d",
            recordId,
            transcript.length,
            segs.size,
            editRes.data?.updateId ?: 0L,
        )
        true
    } else {
        setState { it.copy(editSyncFailed = true) }
        Timber.tag("RecordDetail").w(
            "aiCorrect realign failed: recordId=%s code=%s",
            recordId,
            editRes?.code,
        )
        false
    }
}
