/*
 * Loads one record by recordId on the IO dispatcher and turns it into UI state: title, transcript,
 * file path, summary, mind map, summary language and processing flags, all written in one
 * setState. Before that write it emits a duration effect and reads the duration from the audio
 * file. After it, the function either attaches to an active upload or runs the restore step. It
 * then reads the record again to settle the language. isGetRecord stays false for the whole run
 * and is set back to true in finally, whether the load succeeds, fails or is cancelled.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.isRenderable
import com.example.dymestyandroid.storage.RecordingSummaryTriggerPrefs
import com.example.dymestyandroid.summary.SummaryMindMapCodec
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.RecordingUploadManager
import com.example.dymestyandroid.ui.resolveRecordingPath
import com.example.dymestyandroid.ui.resolveSummaryUiLanguageCode
import com.example.dymestyandroid.ui.summaryUiLanguageOrDefault
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Loads the stored record into the UI state and restores upload or processing state. */
internal suspend fun RecordDetailViewModel.getRecordBody() {
    setState { it.copy(isGetRecord = false) }
    Timber.tag("RecordDetailDiag").d("getRecord start recordId=$recordId")
    try {
        val dbRecord = withContext(Dispatchers.IO) { repository.getById(recordId) }

        // Title: prefer the record title, then the file name.
        val displayTitle = dbRecord?.title ?: dbRecord?.fileName ?: appContext.getString(R.string.file_recording)
        val dbText = dbRecord?.text.orEmpty()
        var filePath = dbRecord?.filePath
        Timber.tag("filePath").d("filePath: $filePath")
        if (filePath.isNullOrBlank() && dbRecord != null) {
            // The path is looked up with resolveRecordingPath only when the stored path is null or
            // blank and the record exists, so a missing record leaves filePath null.
            filePath = resolveRecordingPath(appContext, dbRecord)
        }
        val localSummaryRaw = dbRecord?.summary?.trim().orEmpty()
        val storedMindMap = SummaryMindMapCodec.decode(dbRecord?.summaryMindMap)
        // A null decode result counts as not renderable, so neither the mind map nor its preview
        // is shown.
        val hasRenderableMindMap = storedMindMap?.isRenderable() == true
        Timber.tag("RecordDetailAiSummary")
            .d(
                "%s",
                "getRecord localSummary recordId=$recordId len=${localSummaryRaw.length} blank=${localSummaryRaw.isBlank()} opId=${dbRecord?.operationId.orEmpty()} textLen=${dbText.length} hasDbRecord=${dbRecord != null}"
            )
        val defaultLang = appSummaryLanguageDefault()
        // The inner resolver can return null, as the later ?.let shows, so the outer call falls
        // back to the app default language.
        val summaryLang =
            summaryUiLanguageOrDefault(
                resolveSummaryUiLanguageCode(
                    dbRecord?.language,
                    localSummaryRaw.isNotBlank(),
                    defaultLang,
                ),
                defaultLang,
            )

        val currentOpId = dbRecord?.operationId.orEmpty()
        // && short-circuits, so a blank operation id gives false without reading the trigger
        // prefs.
        val summaryTriggered =
            currentOpId.isNotBlank() && withContext(Dispatchers.IO) { RecordingSummaryTriggerPrefs.wasTriggered(appContext, currentOpId) }
        val segments = dbRecord?.transcribeSegments ?: emptyList()

        // These start from the current state, so a branch that assigns nothing keeps the earlier
        // value. For example, with no operation id and no text, loadState stays unchanged.
        var loadState = _uiState.value.loadState
        var showGeneratePrompt = _uiState.value.showGeneratePrompt
        var waitLoadSegments = _uiState.value.isWaitLoadSegments
        if (currentOpId.isNotBlank()) {
            // An operation exists but no transcript yet: recognition is still running.
            if (dbText.isBlank()) {
                loadState = ProcessingStage.Recognizing
                showGeneratePrompt = false
            }
            // With operation "x", some text and zero segments, waiting becomes true while
            // loadState is left as it was.
            waitLoadSegments = segments.isEmpty()
        } else {
            waitLoadSegments = false
        }

        // A duration of zero or less is ignored and no effect is emitted.
        dbRecord?.durationMs?.takeIf { it > 0L }?.let { durationMs ->
            _effects.emit(RecordDetailEffect.DurationLoaded(durationMs.toInt()))
        }

        filePath?.let { path ->
            withContext(Dispatchers.IO) {
                // runCatching swallows any error from reading the file, so an unreadable file does
                // not abort the load.
                runCatching { loadRecordDurationFromFile(path) }
            }
        }

        // transcriptReady needs both text and an operation id, and it becomes haveGenerated.
        val transcriptReady = dbText.isNotBlank() && currentOpId.isNotBlank()
        // transcriptReady implies a non-blank id, so the prompt is hidden whenever an operation id
        // exists; otherwise it keeps its prior value.
        if (currentOpId.isNotBlank()) {
            showGeneratePrompt = false
        } else if (transcriptReady) {
            showGeneratePrompt = false
        }

        setState {
            it.copy(
                title = displayTitle,
                text = dbText,
                filePath = filePath,
                language = summaryLang,
                recordSummary = localSummaryRaw.takeIf { s -> s.isNotBlank() }.orEmpty(),
                summaryMindMap = if (hasRenderableMindMap) storedMindMap else null,
                showMindMapPreview = hasRenderableMindMap,
                uploadId = currentOpId,
                transcribeSegments = segments,
                loadState = loadState,
                showGeneratePrompt = showGeneratePrompt,
                haveGenerated = transcriptReady,
                isWaitLoadSegments = waitLoadSegments,
                summaryKickAttemptedOpId = if (summaryTriggered) currentOpId else null,
            )
        }

        // This branch runs only after the state write above, so either path sees the freshly
        // loaded fields.
        if (RecordingUploadManager.isActivelyUploading(recordId)) {
            attachToActiveUploadIfNeeded(null)
        } else {
            restoreAfterGetRecord()
        }

        // If the stored summary is blank, the summary already in state is used instead. The
        // language is overwritten only when the resolver returns a code.
        val refreshedForSummary =
            withContext(Dispatchers.IO) { repository.getById(recordId) }
        refreshedForSummary?.let { record ->
            val refreshedSummary = record.summary?.trim().orEmpty()
                .ifBlank { _uiState.value.recordSummary }
            val summaryLangRefresh =
                resolveSummaryUiLanguageCode(
                    record.language,
                    refreshedSummary.isNotBlank(),
                    appSummaryLanguageDefault(),
                )
            summaryLangRefresh?.let { lang ->
                setState { it.copy(language = lang) }
            }
        }

        Timber.tag("RecordDetailDiag")
            .d(
                "%s",
                "getRecord success recordId=$recordId opId=${dbRecord?.operationId.orEmpty()} filePath=${filePath.orEmpty()} lang=$summaryLang textLen=${dbText.length} summaryLen=${localSummaryRaw.length}"
            )
    } catch (e: CancellationException) {
        Timber.tag("RecordDetailDiag").d("getRecord cancelled recordId=$recordId")
        // Cancellation is rethrown so that the coroutine stops. Other exceptions are only logged,
        // which keeps whatever state was already written.
        throw e
    } catch (e: Exception) {
        Timber.tag("RecordDetailDiag").e(e, "%s", "getRecord failed recordId=$recordId")
    } finally {
        setState { it.copy(isGetRecord = true) }
    }
}
