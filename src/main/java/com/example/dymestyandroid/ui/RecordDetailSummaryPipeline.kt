/*
 * Runs one pending manual summary action for a record detail screen. ContentSyncRegenerate hands
 * off to performContentSyncRegenerate, TemplateSwitch re-summarizes the stored record text with
 * the chosen template, and Regenerate re-summarizes the current text with the selected template.
 * Every screen value is a VmField read or written through a local delegate, so streamed chunks and
 * final results land directly in view-model state. The template and regenerate paths wrap their
 * work between beginManualSummaryPipeline and endManualSummaryPipeline, with the end call in a
 * finally so it runs after success, failure or cancellation.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.recorddetail.PendingSummaryPipelineAction
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import timber.log.Timber
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.isBlank

/**
 * Returns once the chosen action has finished. The Regenerate path has no catch, so an error from
 * the summary request reaches the caller, but only after the pipeline has been ended.
 */
internal suspend fun CoroutineScope.runManualSummaryPipeline(
    action: PendingSummaryPipelineAction?,
    recordId: Long,
    user: UserPrefs.User,
    text: VmField<String>,
    isSyncing: VmField<Boolean>,
    title: VmField<String>,
    recordSummary: VmField<String>,
    selectedTemplateId: VmField<Int>,
    filePath: VmField<String?>,
    uploadId: VmField<String>,
    language: VmField<String>,
    loadState: VmField<ProcessingStage>,
    isUpload: VmField<Boolean>,
    uploadProgress: VmField<Float>,
    isWaitLoadSegments: VmField<Boolean>,
    haveGenerated: VmField<Boolean>,
    showGeneratePrompt: VmField<Boolean>,
    transcribeSegments: VmField<List<Segment>>,
    navController: NavHostController,
    repository: RecordingRepository,
    api: Service,
    viewModel: RecordDetailViewModel,
    context: Context,
    timeOut: VmField<Boolean>,
    emptyRecordState: VmField<Boolean>,
    onSummaryMindMapEvent: suspend (SummaryStreamCollectResult) -> Unit,
    pipelineMode: String
) {
    // Each read of these delegated locals calls the field's getValue, and each assignment calls
    // its setValue, so they act as live views of the VmFields.
    val textValue by text
    var syncingValue by isSyncing
    var summaryValue by recordSummary
    val templateIdValue by selectedTemplateId
    val uploadIdValue by uploadId
    val languageValue by language
    var loadStateValue by loadState
    var waitLoadSegmentsValue by isWaitLoadSegments

    when (action) {
        PendingSummaryPipelineAction.ContentSyncRegenerate -> {
            // The syncing flag stays set for the whole sync, and the finally block always clears
            // it.
            syncingValue = true
            try {
                performContentSyncRegenerate(
                    user, viewModel, context, repository, recordId, api,
                    onSummaryMindMapEvent, isUpload, loadState, uploadId,
                    language, text, recordSummary, selectedTemplateId, filePath,
                    uploadProgress, isWaitLoadSegments, haveGenerated,
                    showGeneratePrompt, transcribeSegments, title, isSyncing,
                    navController, timeOut, emptyRecordState, pipelineMode
                )
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // A failure is not rethrown here; the stage falls back to Idle.
                Timber.tag("RecordDetail").e(e, "%s", "content sync regenerate failed")
                loadStateValue = ProcessingStage.Idle
            } finally {
                syncingValue = false
                // If the sync finished while the stage was still Uploading, both the stage and the
                // segment-wait flag are reset so the screen does not stay in the upload state.
                if (loadStateValue == ProcessingStage.Uploading) {
                    loadStateValue = ProcessingStage.Idle
                    waitLoadSegmentsValue = false
                }
            }
        }

        is PendingSummaryPipelineAction.TemplateSwitch -> {
            val tid = action.templateId
            viewModel.beginManualSummaryPipeline(tid, pipelineMode)
            viewModel.trackSummaryGenerateStart("template", pipelineMode, tid)
            try {
                // Uses the persisted record text, not the text field. A missing record yields an
                // empty string and takes the no-content branch.
                val rec = repository.getById(recordId)
                val recordText = rec?.text.orEmpty()
                if (recordText.isNotBlank()) {
                    // The saved summary is blanked before the request, so after an empty or failed
                    // result the record has no stored summary.
                    repository.saveSummary(recordId, "")
                    val serverSummary = requestManualSummaryFromServer(context) {
                        streamManualSummary(
                            api, recordText, tid, languageValue, uploadIdValue,
                            pipelineMode, context, onSummaryMindMapEvent
                        ) { partial -> summaryValue = partial }
                    }
                    if (serverSummary.isNullOrBlank()) {
                        // The empty message and end marker are applied only while the coroutine is
                        // still active. A cancelled run keeps whatever partial text was streamed.
                        if (currentCoroutineContext().isActive) {
                            Timber.tag("TitleFlowDiag").d(
                                "%s",
                                "case=template_summary_empty recordId=$recordId opIdBlank=${uploadIdValue.isBlank()}"
                            )
                            summaryValue = context.getString(R.string.summary_empty)
                            markSummaryEnd(viewModel, "template_summary_generate", "empty")
                            viewModel.trackSummaryGenerateResult(
                                "template", false, "empty_summary", pipelineMode, tid
                            )
                        }
                    } else {
                        // The same normalized string is both shown and saved, so the screen and
                        // storage agree.
                        val normalized = normalizeSpaces(serverSummary)
                        summaryValue = normalized
                        repository.saveSummary(recordId, normalized)
                        repository.saveLanguage(recordId, languageValue)
                        markSummaryEnd(viewModel, "template_summary_generate", "done")
                        viewModel.trackSummaryGenerateResult(
                            "template", true, pipelineMode = pipelineMode, templateId = tid
                        )
                    }
                } else {
                    summaryValue = context.getString(R.string.record_detail_no_content)
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown rather than reported as a failure; the finally block
                // still ends the pipeline.
                throw ce
            } catch (e: Exception) {
                Timber.tag("RecordDetail").e(e, "%s", "\u6a21\u677f\u6458\u8981\u8bf7\u6c42\u5931\u8d25")
                if (currentCoroutineContext().isActive) {
                    summaryValue = context.getString(R.string.summary_empty)
                }
                // The failure is tracked whether or not the coroutine is still active, with the
                // exception message as the reason when one exists.
                viewModel.trackSummaryGenerateResult(
                    "template", false, e.message ?: "request_failed", pipelineMode, tid
                )
            } finally {
                viewModel.endManualSummaryPipeline()
            }
        }

        PendingSummaryPipelineAction.Regenerate -> {
            // Blank text returns before beginManualSummaryPipeline, so nothing is tracked and no
            // begin/end pair is opened.
            if (textValue.isBlank()) return
            viewModel.beginManualSummaryPipeline(null, pipelineMode)
            viewModel.trackSummaryGenerateStart("regenerate", pipelineMode)
            try {
                // Unlike TemplateSwitch, this path uses the on-screen text and the currently
                // selected template, and does not clear the saved summary first.
                val newSummary = requestManualSummaryFromServer(context) {
                    streamManualSummary(
                        api, textValue, templateIdValue, languageValue, uploadIdValue,
                        pipelineMode, context, onSummaryMindMapEvent
                    ) { partial -> summaryValue = partial }
                }
                if (newSummary.isNullOrBlank()) {
                    summaryValue = context.getString(R.string.summary_empty)
                    viewModel.trackSummaryGenerateResult("regenerate", false, "empty_summary", pipelineMode)
                } else {
                    val normalized = normalizeSpaces(newSummary)
                    summaryValue = normalized
                    // Persisting is best effort; the summary is already shown.
                    runCatching { repository.saveSummary(recordId, normalized) }
                    // A failed language save does not undo the summary save or skip the success
                    // tracking that follows.
                    runCatching { repository.saveLanguage(recordId, languageValue) }
                    viewModel.trackSummaryGenerateResult("regenerate", true, pipelineMode = pipelineMode)
                }
            } finally {
                // Runs even when the request throws, so the view model never stays in the manual
                // pipeline state.
                viewModel.endManualSummaryPipeline()
            }
        }

        // With no pending action, nothing changes.
        null -> Unit
    }
}
