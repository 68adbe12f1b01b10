package com.example.dymestyandroid.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.locale.appClientLocaleTag
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel
import com.example.dymestyandroid.utils.ToastUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

// Re-syncs a recording's text, summary and language from the server when it has already
// been uploaded; otherwise, or when the server has no usable text, re-uploads the audio.
private suspend fun performContentSyncRegenerate(
    user: UserPrefs.User?,
    model: RecordDetailViewModel,
    context: Context,
    repository: RecordingRepository,
    recordId: Long,
    service: Service,
    onSummaryMindMapEvent: suspend (SummaryStreamCollectResult) -> Unit,
    uploadedField: VmField<Boolean>,
    stageField: VmField<ProcessingStage>,
    uploadIdField: VmField<String>,
    languageField: VmField<String>,
    textField: VmField<String>,
    summaryField: VmField<String>,
    selectedTemplateIdField: VmField<Int>,
    filePathField: VmField<String>,
    uploadProgressField: VmField<Float>,
    uploadingField: VmField<Boolean>,
    textChangedField: VmField<Boolean>,
    regenSheetField: VmField<Boolean>,
    segmentsField: VmField<List<Segment>>,
    titleField: VmField<String>,
    contentBusyField: VmField<Boolean>,
    navController: NavHostController,
    uploadDialogField: VmField<Boolean>,
    reUploadFlagField: VmField<Boolean>,
    pipelineMode: String,
) {
    val currentUser = user
    if (currentUser == null) {
        ToastUtils.showShort(context, com.example.dymestyandroid.R.string.common_invalid_user)
        return
    }
    // A blank user id is rejected the same way as a missing user.
    val userId =
        currentUser.id.toString().takeIf { it.isNotBlank() }
            ?: run {
                ToastUtils.showShort(context, com.example.dymestyandroid.R.string.common_invalid_user)
                return
            }
    if (getUploaded(uploadedField)) {
        setStage(stageField, ProcessingStage.Recognizing)
        val serverData =
            withContext(Dispatchers.IO) {
                runCatching {
                    val response = service.getRecord(getUploadId(uploadIdField))
                    handle(response)
                }.getOrNull()
            }

        // Any exception from getRecord or handle becomes null through runCatching. This, like a
        // non-200 code or missing data, skips the server sync and re-uploads the audio.
        if (serverData != null && serverData.code == 200 && serverData.data != null) {
            val rawText = serverData.data?.text?.trim().orEmpty()
            val serverText = unescapeLiteralLineBreaks(rawText)
            val mappedLang = resolveSummaryLanguageFromServer(serverData.data?.summaryLanguage, !serverData.data?.summary.isNullOrBlank())
            if (mappedLang != null) {
                setLanguage(languageField, mappedLang)
                // Local save failures are ignored, so the in-memory field can hold a value the
                // repository did not store.
                runCatching { repository.saveLanguage(recordId, mappedLang) }
            }
            // A blank server text falls through to the re-upload path below, even though the
            // record is marked uploaded. The language may already have been saved by then.
            if (serverText.isNotBlank()) {
                setTextValue(textField, serverText)
                runCatching { repository.updateText(recordId, serverText) }

                setContentTabIfAllowed(model, "sync_fetch_server_text")
                model.ensureTopicDirectoryIfReady("sync_fetch_server_text", true)

                setStage(stageField, ProcessingStage.Summarizing)
                // Clears the previous summary before a new one is requested.
                setSummaryText(summaryField, "")
                val summaryFull =
                    withContext(Dispatchers.IO) {
                        runCatching {
                            requestSummaryFromServer(
                                service = service,
                                text = serverText,
                                language = getLanguage(languageField),
                                templateId = getTemplateId(selectedTemplateIdField),
                                uploadId = getUploadId(uploadIdField),
                                uiMode = pipelineMode,
                                clientLocale = appClientLocaleTag(context),
                                onMindMapEvent = onSummaryMindMapEvent,
                                context = context,
                                stream = true,
                                emitMindMap = true,
                            )
                        }.getOrNull()
                    }
                // Null covers both a thrown exception and an empty result. The stage goes back to
                // Idle so it is not left on Summarizing.
                if (summaryFull.isNullOrBlank()) {
                    setSummaryText(summaryField, context.getString(com.example.dymestyandroid.R.string.summary_empty))
                    setStage(stageField, ProcessingStage.Idle)
                    return
                }
                val normalized = normalizeSpaces(summaryFull)
                setSummaryText(summaryField, normalized)
                runCatching { repository.saveSummary(recordId, normalized) }
                // Saves the language field's current value. This is the server-mapped language if
                // one was resolved, otherwise the value it already held.
                runCatching { repository.saveLanguage(recordId, getLanguage(languageField)) }
                setStage(stageField, ProcessingStage.Idle)
                return
            }
        }
    }

    val filePath = getFilePath(filePathField)
    // Re-upload needs the local audio file. Without it the stage and flags are left untouched.
    if (filePath.isNullOrBlank() || !File(filePath).exists()) {
        ToastUtils.showShort(context, com.example.dymestyandroid.R.string.upload_file_not_found)
        return
    }

    setUploadProgress(uploadProgressField, 0f)
    setStage(stageField, ProcessingStage.Uploading)
    setUploading(uploadingField, true)

    // The in-memory upload id wins, with the stored operation id as a fallback. When both are
    // blank this is null.
    val operationId =
        getUploadId(uploadIdField).takeIf { it.isNotBlank() }
            ?: repository.getOperationId(recordId)?.takeIf { it.isNotBlank() }

    reUploadIfNeeded(
        context,
        service,
        repository,
        recordId,
        userId,
        filePath,
        getLanguage(languageField),
        getTemplateId(selectedTemplateIdField),
        { performContentSyncRegenerateOnText(model, textField, textChangedField, regenSheetField, it) },
        { segments ->
            setSegments(segmentsField, segments)
            setUploading(uploadingField, false)
        },
        { summary ->
            setSummaryText(summaryField, summary)
        },
        { op ->
            setUploadId(uploadIdField, op)
            setUploaded(uploadedField, true)
        },
        { title, path ->
            setTitle(titleField, title)
            setFilePath(filePathField, path)
        },
        { newStage ->
            Timber.tag("RecordDetailDiag").d("%s", "reUpload(onSync) stage -> $newStage recordId=$recordId")
            setStage(stageField, newStage)
            // Once recognition or title generation starts, the upload step is over. Progress is
            // forced to 1, and the busy flag and regenerate sheet are cleared.
            if (newStage == ProcessingStage.Recognizing || newStage == ProcessingStage.GeneratingTitle) {
                setBusyFlag(contentBusyField, false)
                setUploadProgress(uploadProgressField, 1f)
                setSheetFlag(regenSheetField, false)
            }
        },
        { progress -> applyUploadProgress(model, progress) },
        { false },
        { exception ->
            Timber.tag("RecordDetailDiag")
                .e("%s", "reUpload(onSync) error code=${exception.code} msg=${exception.message}")
            // Code 10009 sends the user to the membership route. The uploading flag is still
            // cleared below.
            if (exception.code == 10009) {
                navController.navigate("membership")
            }
            setUploading(uploadingField, false)
        },
        {
            setDialogFlag(uploadDialogField, true)
        },
        operationId,
        { setReUploadFlag(reUploadFlagField, it) },
        pipelineMode,
        onSummaryMindMapEvent,
    )

    // Runs once reUploadIfNeeded returns, whatever stage its callbacks set last.
    setStage(stageField, ProcessingStage.Idle)
}
