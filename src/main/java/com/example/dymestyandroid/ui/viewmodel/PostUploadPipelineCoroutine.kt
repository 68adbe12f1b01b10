/*
 * Runs the post-upload processing pipeline as the body of a coroutine and mirrors its results into
 * the record detail view model's UI state. It first puts the state into a fresh Recognizing stage,
 * then calls reUploadIfNeeded with the view model's context, API, repository and current language
 * and template. Each callback it passes copies one kind of result into state: text, segments,
 * outline, operation id, title and summary, stage changes, errors and network waits. Cancellation
 * is rethrown, while other exceptions only set a failure flag. The finally block always settles
 * the stage and clears the view model's uploadJob if that job is still this run.
 */
package com.example.dymestyandroid.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.reUploadIfNeeded
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

internal class RecordDetailViewModelRunPostUploadPipelineLambda1(
    private val model: RecordDetailViewModel,
    private val uid: String,
    private val localFilePath: String,
    private val existingOperationId: String,
    private val pipelineMode: String
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Captures this run's own Job so that the finally block can tell whether model.uploadJob
        // still points at it or has since been replaced by a newer run.
        val job = coroutineContext[Job]
        var failed = false
        try {
            // Clears all failure flags and seeds the operation id before the pipeline starts, so
            // stale errors from an earlier run do not show while this one is working.
            model.setState {
                it.copy(
                    voiceSynthesisOperationId = existingOperationId,
                    loadState = ProcessingStage.Recognizing,
                    generatingProgress = 1f,
                    isTranscribeFailed = false,
                    isGeneratingTitle = true,
                    isUploadFailed = false,
                    isProcessingError = false,
                )
            }
            reUploadIfNeeded(
                model.appContext,
                model.api,
                model.repository,
                model.recordId,
                uid,
                localFilePath,
                model._uiState.value.language,
                model._uiState.value.selectedTemplateId,
                { text ->
                    model.setState {
                        it.copy(
                            text = text,
                            isTranscribeFailed = false,
                            isTextReady = true,
                        )
                    }
                    // These are called only after the text has been stored, so both can see
                    // isTextReady set to true.
                    model.setContentTabIfAllowed("generate_content_onText")
                    model.ensureTopicDirectoryIfReady("generate_content_onText", true)
                },
                { segments ->
                    model.setState {
                        it.copy(segments = segments, isWaitLoadSegments = false)
                    }
                },
                { outline ->
                    model.setState {
                        it.copy(outline = outline)
                    }
                },
                { operationId ->
                    model.setState {
                        it.copy(
                            voiceSynthesisOperationId = operationId,
                            isTranscribeFailed = false,
                            isGeneratingTitle = true,
                        )
                    }
                },
                { title, summary ->
                    model.setState {
                        it.copy(title = title, summary = summary)
                    }
                },
                { stage ->
                    val recordId = model.recordId
                    Timber.tag("RecordDetailDiag").d("%s", "reUpload(onGenerate) stage -> $stage recordId=$recordId")
                    model.setState {
                        val updated = it.copy(loadState = stage)
                        // Only Recognizing and GeneratingTitle also reset progress to 1f and clear
                        // the transcribe and upload failure flags. For example, a stage of
                        // Uploading changes loadState alone and leaves earlier failure flags as
                        // they were.
                        if (stage != ProcessingStage.Recognizing && stage != ProcessingStage.GeneratingTitle) {
                            updated
                        } else {
                            updated.copy(
                                generatingProgress = 1f,
                                isTranscribeFailed = false,
                                isUploadFailed = false,
                            )
                        }
                    }
                },
                RecordDetailViewModelMethodCallableReference(model),
                { false },
                { error ->
                    Timber.tag("RecordDetailDiag")
                        .e("%s", "reUpload(onGenerate) error code=${error.code} msg=${error.message}")
                    // The restart title is set from a separately launched coroutine, so it may
                    // land after the flag update below.
                    model.viewModelScope.launch {
                        model.setState {
                            it.copy(restartTitle = error.message)
                        }
                    }
                    // Failure is judged by whether any text already exists. Blank text gives
                    // isTranscribeFailed true and isTextReady false, while existing text keeps
                    // isTextReady true.
                    model.setState {
                        val hasText = !it.text.isBlank()
                        it.copy(
                            isTranscribeFailed = it.text.isBlank(),
                            isTextReady = hasText,
                            isWaitLoadSegments = false,
                        )
                    }
                },
                {
                    model.setState {
                        it.copy(showBackOnlineSnackbar = true)
                    }
                },
                existingOperationId,
                { waiting ->
                    model.setState {
                        it.copy(isWaitingNetwork = waiting)
                    }
                },
                pipelineMode,
                { requestVoiceSynthesisNow ->
                    Timber.d("SNAPSHOT: %s", requestVoiceSynthesisNow)
                    model.setState {
                        it.copy(isWaitLoadSegments = true)
                    }
                },
            )
        } catch (e: CancellationException) {
            Timber.tag("RecordDetail").d("转写/摘要被取消: " + e.message)
            // Rethrown so that cancellation reaches the caller; the finally block still runs and
            // does not count this as a failure.
            throw e
        } catch (e: Exception) {
            // Other failures are logged and marked, not rethrown; the finally block reports the
            // error in the state.
            Timber.tag("RecordDetail")
                .e(e, "%s", "转写/摘要失败")
            // Read by the finally block to drop back to Idle and to raise isProcessingError.
            failed = true
        } finally {
            // Leave the uploading stage and release the job slot on every exit path
            model.setState {
                // The Uploading stage, or any stage after a failed run, falls back to Idle; a
                // later stage reached by a successful pipeline is kept.
                val wasUploading = it.loadState == ProcessingStage.Uploading
                // Worked cases: if the stage is Uploading, it becomes Idle and the segment wait is
                // cleared. If the run failed during Recognizing, it becomes Idle with
                // isProcessingError true. If the run succeeded at GeneratingTitle, that stage is
                // kept.
                it.copy(
                    loadState = if (wasUploading || failed) ProcessingStage.Idle else it.loadState,
                    isWaitLoadSegments = if (wasUploading) false else it.isWaitLoadSegments,
                    isUploadFailed = false,
                    isProcessingError = failed,
                )
            }
            // The reference check keeps a newer job that already replaced uploadJob from being
            // cleared by this older run.
            if (model.uploadJob === job) {
                model.uploadJob = null
            }
        }
    }
}
