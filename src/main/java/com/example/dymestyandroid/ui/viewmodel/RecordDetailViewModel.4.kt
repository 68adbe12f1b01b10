package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.recording.RecordingStatusHelper
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.RecordingUploadManager
import com.example.dymestyandroid.ui.RecordingUploadState
import com.example.dymestyandroid.ui.RecordingUploadTaskInfo
import com.example.dymestyandroid.ui.SummaryStatusOnce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class RecordDetailViewModel(
    application: Application,
    private val recordId: Long,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(RecordDetailUiState())
    private var uploadJob: Job? = null
    private var uploadObserveJob: Job? = null
    private var getRecordJob: Job? = null
    private var tabAutoSummaryJob: Job? = null
    private var summaryResumeJob: Job? = null
    @Volatile
    private var summaryKickInFlightOpId: String? = null
    @Volatile
    private var summaryStreamCancelRequested: Boolean = false

    fun attachToActiveUploadIfNeeded(
        pipelineMode: String?,
    ) {
        // ✅ 优先级1：内存有进程内上传，直接走进程内观察
        if (RecordingUploadManager.isActivelyUploading(recordId)) {
            val task = RecordingUploadManager.taskInfo(recordId)
            setState {
                it.copy(
                    isProcessing = true,
                    loadState = ProcessingStage.Uploading,
                    isUploading = true,
                    uploadProgress = task?.progress?.coerceIn(0f, 1f) ?: it.uploadProgress,
                    isUploadCancelled = false,
                    isCancellingUpload = false,
                    summaryPipelineMode = pipelineMode ?: it.summaryPipelineMode,
                )
            }
            val localFilePath = _uiState.value.filePath.orEmpty()
            viewModelScope.launch {
                attachActiveUpload(
                    uid = localFilePath,
                    pipelineMode = pipelineMode,
                    initialTask = task,
                )
            }
            return
        }

        // ✅ 恢复：没有进程内上传，但 uiState 或 Manager 里还有未完成的 pendingOpId
        val pendingOpId = _uiState.value.uploadId.trim()
            .ifBlank { RecordingUploadManager.taskInfo(recordId)?.operationId?.trim().orEmpty() }

        // Recovery needs both a pending op id and a state still at Uploading; in any other case
        // nothing is attached.
        val isColdStartUploadRecovery = pendingOpId.isNotBlank()
                && _uiState.value.loadState == ProcessingStage.Uploading

        // ✅ 优先级2：已有 pendingOpId 且仍处于上传阶段 → 接回已有的上传
        if (isColdStartUploadRecovery) {
            // Avoids attaching a second time while an upload job is already running.
            if (uploadJob?.isActive == true) return
            viewModelScope.launch {
                attachPendingUpload(
                    uid = _uiState.value.filePath.orEmpty(),
                    pipelineMode = pipelineMode,
                    pendingOpId = pendingOpId,
                )
            }
            return
        }

        // 其他情况不干预
    }

    /**
     * 观察 [RecordingUploadManager] 的上传任务并继续后续处理；使用独立的 uploadObserveJob，而不是 uploadJob。
     */
    private fun observeUploadManagerThenContinue(
        uid: String,
        localFilePath: String?,
        pipelineMode: String?,
    ) {
        // Keeps at most one observer; a running observer is kept rather than restarted.
        if (uploadObserveJob?.isActive == true) return
        uploadObserveJob?.cancel()
        uploadObserveJob = viewModelScope.launch {
            observeUploadManager(uid, localFilePath, pipelineMode)
        }
    }

    private fun applyUploadTaskToUi(task: RecordingUploadTaskInfo) {
        setState { state ->
            val progress = when (task.state) {
                RecordingUploadState.RequestingTicket -> 0f
                RecordingUploadState.SubmittingSTT,
                RecordingUploadState.Completed -> 1f
                else -> task.progress.coerceIn(0f, 1f)
            }
            // The stage is only ever raised to Uploading here; an inactive task leaves the current
            // stage unchanged.
            val stage = if (task.isActivelyUploading) {
                ProcessingStage.Uploading
            } else {
                state.loadState
            }
            // A blank operation id never overwrites a known uploadId, and isUpload stays true once
            // it has been set.
            state.copy(
                loadState = stage,
                uploadProgress = progress,
                uploadId = task.operationId?.takeIf { it.isNotBlank() } ?: state.uploadId,
                isUpload = state.isUpload || !task.operationId.isNullOrBlank(),
            )
        }
    }

    private fun runPostUploadPipeline(
        uid: String,
        localFilePath: String?,
        pipelineMode: String?,
        existingOperationId: String?,
    ) {
        uploadJob?.cancel()
        uploadJob = viewModelScope.launch {
            runPostUploadPipelineStep(
                uid = uid,
                localFilePath = localFilePath,
                existingOperationId = existingOperationId,
                pipelineMode = pipelineMode,
            )
        }
    }

    fun cancelFirstContentGenerate() {
        Timber.tag("RecordDetail").d("用户点击取消上传")
        // Flagged as cancelling first, then the manager upload and both jobs are cancelled before
        // the final reset, so no running job can write progress after it.
        setState { it.copy(isCancellingUpload = true) }
        // Cancel in-process upload pipeline and observers
        RecordingUploadManager.cancelUpload(recordId)
        uploadObserveJob?.cancel()
        uploadObserveJob = null
        uploadJob?.cancel()
        uploadJob = null

        setState {
            it.copy(
                isProcessing = false,
                isUploading = false,
                uploadProgress = 0f,
                loadState = ProcessingStage.Idle,
                isUploadCancelled = true,
                isUploadFailed = false,
                isCancellingUpload = false,
            )
        }
        // Launched as a fresh coroutine because uploadJob was just cancelled and cannot carry this
        // step.
        viewModelScope.launch {
            cancelFirstContentGenerateStep()
        }
    }

    /**
     * 用户从详情页返回：停止观察上传；未处于上传阶段且没有进程内上传时同时取消 uploadJob，
     * 否则把界面状态复位为 Idle。返回离开时是否仍在上传。
     */
    fun onLeaveDetailPageWhileUploadMayContinue(): Boolean {
        // Computed before the observer is cancelled and before the reset below, because that reset
        // sets loadState to Idle and would turn this check false.
        val shouldCleanupFromService =
            RecordingUploadManager.isActivelyUploading(recordId) ||
                _uiState.value.loadState == ProcessingStage.Uploading

        // 只取消「观察任务」，不停 upload 本身
        uploadObserveJob?.cancel()
        uploadObserveJob = null

        // ✅ 仅在不处于上传阶段且没有进程内上传时才取消 uploadJob
        val isPhase2 = _uiState.value.loadState == ProcessingStage.Uploading
        // Not uploading in either sense, so the pipeline job has nothing to protect and is
        // cancelled.
        if (!isPhase2 && !RecordingUploadManager.isActivelyUploading(recordId)) {
            uploadJob?.cancel()
            uploadJob = null
            return shouldCleanupFromService
        }

        // Still uploading: only the screen state is reset to Idle, while uploadJob and the
        // manager's upload keep running.
        setState {
            it.copy(
                isProcessing = false,
                loadState = ProcessingStage.Idle,
                isCancellingUpload = false,
            )
        }
        return shouldCleanupFromService
    }

    fun getRecord() {
        // Reloading is skipped while the first generate is in flight, unless the manager is still
        // uploading.
        val isDetailInsideCriticalWindow = isFirstContentGenerateInFlight() &&
            !RecordingUploadManager.isActivelyUploading(recordId)
        if (isDetailInsideCriticalWindow) {
            Timber.tag("RecordDetailDiag").d(
                "%s", "getRecord skipped, first generate in flight recordId=$recordId"
            )
            return
        }
        // Only the latest load runs; any earlier one is cancelled.
        getRecordJob?.cancel()
        getRecordJob = viewModelScope.launch {
            loadRecord()
        }
    }

    /** 设置播放卡片使用的兜底路径。 */
    fun updatePlayerCardFallbackPath(path: String) {
        setState { it.copy(playerCardFallbackPath = path) }
    }

    fun markSummaryCheckpoint(source: String, message: String) {
        Timber.tag("RecordDetailSummaryTrace").d(
            "CHECK source=$source, $message"
        )
    }

    fun markSummaryEnd(source: String, result: String) {
        val state = _uiState.value
        // -1 means no start time was recorded.
        val elapsed = if (state.summaryTraceStartAt > 0L) {
            System.currentTimeMillis() - state.summaryTraceStartAt
        } else -1L
        Timber.tag("RecordDetailSummaryTrace").d(
            "%s", "END source=$source, result=$result, elapsedMs=$elapsed, loadState=${state.loadState}, summaryBlank=${state.recordSummary.isBlank()}"
        )
    }

    fun trackSummaryGenerateStart(
        trigger: String,
        pipelineMode: String? = null,
        templateId: Int? = null,
    ) {
        val state = _uiState.value
        val pipe = pipelineMode ?: state.summaryPipelineMode
        // A template id of 0 or less is treated as none.
        val tmpl = templateId ?: state.selectedTemplateId.takeIf { it > 0 }
        setState { it.copy(summaryTraceStartAt = System.currentTimeMillis()) }
        DetailAnalytics.logRecord(
            getAppContext(),
            "summary_generate_start",
            ext = DetailAnalytics.summaryGenerateExt(pipe, trigger, tmpl),
        )
    }

    fun trackSummaryGenerateResult(
        trigger: String,
        success: Boolean,
        reason: String? = null,
        pipelineMode: String? = null,
        templateId: Int? = null,
    ) {
        val state = _uiState.value
        val pipe = pipelineMode ?: state.summaryPipelineMode
        val tmpl = templateId ?: state.selectedTemplateId.takeIf { it > 0 }
        // Null when no start was recorded; clamped to at least 0 in case the clock moved
        // backwards.
        val elapsed = state.summaryTraceStartAt.takeIf { it > 0 }?.let { start ->
            (System.currentTimeMillis() - start).toInt().coerceAtLeast(0)
        }
        // Cleared so a later result without a matching start reports no elapsed time.
        setState { it.copy(summaryTraceStartAt = 0L) }
        DetailAnalytics.logRecord(
            getAppContext(),
            "summary_generate_result",
            if (success) 1 else 0,
            elapsed,
            DetailAnalytics.summaryGenerateExt(
                pipe,
                trigger,
                tmpl,
                errorReason = if (success) null else reason,
            ),
        )
    }

    /** 轮询最多 3 次，每次间隔 2 秒：done / failed / empty / error 立即返回，否则返回 pending。 */
    suspend fun pollSummaryStatusMax3(operationId: String, source: String): Pair<String, String?> {
        // At most three status calls, with a 2000 ms delay after each non-final answer. For
        // example, pending three times takes 3 calls and 6000 ms of delay, then returns "pending"
        // to null.
        repeat(3) {
            val once: SummaryStatusOnce? = withContext(Dispatchers.IO) { summaryStatusOnce(operationId) }
            // A null response counts as "error"; any status other than the four below keeps
            // polling.
            val status = RecordingStatusHelper.normalizeStatus(once?.status ?: "error")
            val summary = once?.summary
            when (status) {
                "done" -> return "done" to summary
                "failed" -> return "failed" to null
                "empty" -> return "empty" to summary
                "error" -> return "error" to null
            }
            delay(2000L)
        }
        return "pending" to null
    }

    fun cancelSummaryStream() {
        // This field is volatile, so other threads reading it see the change.
        summaryStreamCancelRequested = true
        tabAutoSummaryJob?.cancel()
        tabAutoSummaryJob = null
        getRecordJob?.cancel()
        getRecordJob = null
        summaryResumeJob?.cancel()
        summaryResumeJob = null
        summaryKickInFlightOpId = null
    }

}
