/*
 * Restores a record's detail state by running two restore groups at the same time. Results are
 * written into Ref holders shared with the caller. Group A is given emptyRecordState itself, while
 * group B returns a result whose fields are copied into the other Refs only after both groups
 * finish.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.recording.RecordingStatusHelper
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.isSttEmptyTranscriptForSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

private class RecordRestorer(
    private val viewModel: RecordDetailViewModel,
    private val uploadId: String,
    private val appLangDefault: String,
    private val recordSummary: Ref.ObjectRef<String?>,
    private val serverRecordId: Ref.LongRef,
    private val summaryLanguageCode: Ref.ObjectRef<String?>,
    private val loadState: Ref.ObjectRef<ProcessingStage?>,
    private val haveGenerated: Ref.BooleanRef,
    private val isWaitLoadSegments: Ref.BooleanRef,
    private val emptyRecordState: Ref.BooleanRef,
) {
    /**
     * Because coroutineScope is used, a failure in either group cancels the other and is rethrown
     * from run, leaving the Refs below unassigned.
     */
    suspend fun run() = coroutineScope {
        val jobA = async { restoreGroupA(emptyRecordState, viewModel) }
        val jobB = async {
            restoreGroupB(viewModel, uploadId, recordSummary, serverRecordId, summaryLanguageCode, appLangDefault)
        }
        jobA.await()
        val b = jobB.await()
        // Copying happens only after both awaits, so the caller never sees partial group B
        // results.
        recordSummary.element = b.recordSummary
        serverRecordId.element = b.serverRecordId
        summaryLanguageCode.element = b.summaryLanguageCode
        loadState.element = b.loadState
        haveGenerated.element = b.haveGenerated
        isWaitLoadSegments.element = b.isWaitLoadSegments
    }
}

/**
 * Group A: decides whether an uploaded record came back without speech. A record still waiting
 * for its transcript asks the server once; a finished transcription with no text marks the record
 * empty, and text the server already has is stored and shown.
 */
private suspend fun restoreGroupA(emptyRecordState: Ref.BooleanRef, viewModel: RecordDetailViewModel) {
    val s = viewModel._uiState.value
    val opId = s.uploadId.trim()
    if (opId.isBlank()) {
        emptyRecordState.element = false
        return
    }
    if (!isSttEmptyTranscriptForSummary(s.text, viewModel.appContext)) {
        emptyRecordState.element = false
        return
    }
    val detail = withContext(Dispatchers.IO) {
        runCatching { handle(viewModel.api.getFileDetail(opId)) }.getOrNull()
    }?.takeIf { it.code == 200 }?.data
    val transcript = detail?.transcript?.trim().orEmpty()
    if (transcript.isNotBlank()) {
        runCatching { viewModel.repository.updateText(viewModel.recordId, transcript) }
        val segments = detail?.transcribeSegments.orEmpty()
        if (segments.isNotEmpty()) {
            runCatching { viewModel.repository.saveTranscribeSegments(viewModel.recordId, segments) }
        }
        viewModel.setState {
            it.copy(
                text = transcript,
                transcribeSegments = segments.ifEmpty { it.transcribeSegments },
                loadState = if (it.loadState == ProcessingStage.Recognizing) ProcessingStage.Idle else it.loadState,
                haveGenerated = true,
            )
        }
        emptyRecordState.element = false
        return
    }
    // Only a transcription the server reports as finished counts as empty; one still running keeps
    // the record waiting.
    val transcribeStatus = RecordingStatusHelper.normalizeStatus(detail?.transcribeStatus)
    emptyRecordState.element = detail != null &&
        transcribeStatus != "pending" && transcribeStatus != "processing"
}

/** Group B: summary, language, server id and mind map of a record whose transcript is ready. */
private suspend fun restoreGroupB(
    viewModel: RecordDetailViewModel,
    uploadId: String,
    recordSummary: Ref.ObjectRef<String?>,
    serverRecordId: Ref.LongRef,
    summaryLanguageCode: Ref.ObjectRef<String?>,
    appLangDefault: String,
): RecordDetailViewModel.RestoreGroupBResult =
    viewModel.restoreGroupBOthersWhileTranscriptReady(
        uploadId,
        recordSummary.element.orEmpty(),
        serverRecordId.element,
        summaryLanguageCode.element,
        appLangDefault,
    )

/**
 * Runs after a record is loaded: restores the processing state of an uploaded record through
 * [RecordRestorer] and publishes it; a record never uploaded offers the generate prompt.
 */
internal suspend fun RecordDetailViewModel.restoreAfterGetRecord() {
    // The record is loaded at this point, so the restore steps below may act on it.
    setState { it.copy(isGetRecord = true) }
    val s = _uiState.value
    val uploadId = s.uploadId.trim()
    if (uploadId.isBlank()) {
        setState { it.copy(showGeneratePrompt = it.text.isBlank() || it.text == "(No Content)", emptyRecordState = false) }
        return
    }
    val recordSummary = Ref.ObjectRef<String?>().apply { element = s.recordSummary }
    val serverRecordId = Ref.LongRef().apply { element = s.serverRecordId }
    val summaryLanguageCode = Ref.ObjectRef<String?>().apply { element = s.language }
    val loadState = Ref.ObjectRef<ProcessingStage?>().apply { element = s.loadState }
    val haveGenerated = Ref.BooleanRef().apply { element = s.haveGenerated }
    val isWaitLoadSegments = Ref.BooleanRef().apply { element = s.isWaitLoadSegments }
    val emptyRecordState = Ref.BooleanRef()
    RecordRestorer(
        this,
        uploadId,
        appSummaryLanguageDefault(),
        recordSummary,
        serverRecordId,
        summaryLanguageCode,
        loadState,
        haveGenerated,
        isWaitLoadSegments,
        emptyRecordState,
    ).run()
    val now = _uiState.value
    // A record still waiting for its text keeps its Recognizing stage; the restored stage applies
    // once text is there or the record turned out empty.
    val restoredStage = if (isSttEmptyTranscriptForSummary(now.text, appContext) && !emptyRecordState.element) {
        now.loadState
    } else {
        loadState.element ?: now.loadState
    }
    syncRestoreState(
        draftTranscript = now.text,
        draftTranscribeSegments = now.transcribeSegments,
        draftTranscribeId = serverRecordId.element,
        isWaitLoadSegments = isWaitLoadSegments.element && now.transcribeSegments.isEmpty(),
        emptyRecordState = emptyRecordState.element,
        loadState = restoredStage,
        isGetRecord = true,
        summaryLanguage = summaryLanguageCode.element,
        uploadId = uploadId,
        defaultSummaryLanguage = appSummaryLanguageDefault(),
    )
    setState {
        it.copy(
            recordSummary = recordSummary.element.orEmpty(),
            haveGenerated = it.haveGenerated || haveGenerated.element,
            showGeneratePrompt = false,
        )
    }
    if (now.text.isNotBlank() && !emptyRecordState.element) {
        resolveTopicDirectoryAfterTranscribeDone("get_record")
    }
}
