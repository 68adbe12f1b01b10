package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.api.MusicApi
import com.example.dymestyandroid.network.NetworkQuality
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.RecordingUploadManager
import com.example.dymestyandroid.utils.NetworkUtils
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.HttpException
import timber.log.Timber

class RecordDetailViewModel(
    application: Application,
    private val recordId: Long
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(RecordDetailUiState())
    private var getRecordJob: Job? = null
    private var uploadJob: Job? = null
    private var uploadObserveJob: Job? = null
    private var tabAutoSummaryJob: Job? = null

    suspend fun prepareAiCorrectEntry(): AiCorrectPrepareResult {
        val serverRecordId = resolveServerRecordIdForAiCorrect()
        // A missing or non-positive server id stops here, before any realign is attempted.
        if (serverRecordId == null || serverRecordId <= 0L) {
            return AiCorrectPrepareResult.ResolveFailed
        }
        // Realign runs only after the server id has resolved. Its failure is reported separately
        // from a resolve failure.
        if (!realignTranscriptAndSegmentsForAiCorrect()) {
            return AiCorrectPrepareResult.RealignFailed
        }
        return AiCorrectPrepareResult.Ok(serverRecordId)
    }

    suspend fun realignTranscriptAndSegmentsForAiCorrect(): Boolean {
        val operationId = _uiState.value.uploadId.trim()
        // A blank upload id returns false without calling the repository.
        if (operationId.isBlank()) {
            Timber.tag("RecordDetail").w("%s", "aiCorrect realign skip: blank operationId recordId=$recordId")
            return false
        }
        return withContext(Dispatchers.IO) {
            repository.realignTranscriptAndSegments(operationId)
        }
    }

    fun requestManualSummary(pipelineMode: String) {
        val state = _uiState.value
        val opId = state.uploadId.trim()
        if (opId.isBlank() || state.text.isBlank()) return
        // A summary that is already running, whether from the load stage or the flag, blocks a
        // second request.
        if (state.loadState == ProcessingStage.Summarizing || state.isSummarizing) return
        setState {
            it.copy(
                summaryPipelineMode = pipelineMode
            )
        }
        // Only one manual summary runs at a time. A new request cancels the previous job before
        // launching its own.
        tabAutoSummaryJob?.cancel()
        tabAutoSummaryJob = viewModelScope.launch {
            try {
                val entity = repository.getRecordByUploadIdSuspend(opId)
                val (modeKey, userCategory) = resolveSummaryRequestContext(entity)
                val summaryResult = summaryRepository.requestSummary(
                    text = _uiState.value.text,
                    language = resolveTargetLanguage(),
                    modeKey = modeKey,
                    userCategory = userCategory,
                    operationId = opId
                )
                val response = summaryResult.getOrThrow()
                val summary = extractSummaryOrThrow(response.data?.summary)
                val tags = response.data?.tags?.mapNotNull { it.tag?.trim()?.takeIf { t -> t.isNotBlank() } }.orEmpty()
                val todos = response.data?.todos
                    ?.mapNotNull { it.taskContent?.trim()?.takeIf { c -> c.isNotBlank() } }
                    .orEmpty()
                withContext(Dispatchers.IO) {
                    repository.updateSummaryResult(recordId, summary, tags, todos)
                }
                val refreshed = entity?.copy(
                    localSummary = summary,
                    tags = RecordDetailNormalizer.buildTagsCsv(summary, tags),
                    todoItemsCsv = RecordDetailNormalizer.buildTodoCsv(summary, todos),
                    isSummaryCompleted = true
                )
                // With no local entity for this upload id, only the setState below updates the
                // screen.
                if (refreshed != null) {
                    applyEntityToState(
                        refreshed,
                        localIdOverride = recordId,
                        debugSource = "manual_summary"
                    )
                }
                setState {
                    it.copy(
                        text = _uiState.value.text,
                        summary = summary,
                        isTranscribing = false,
                        isSummarizing = false,
                        isTranscriptCompleted = true,
                        isSummaryCompleted = true,
                        isGenerating = false,
                        loadState = ProcessingStage.Ready,
                        localRecordId = recordId,
                        loadError = null
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that cancelling tabAutoSummaryJob from a newer
                // request ends quietly instead of showing a failure.
                if (e is CancellationException) throw e
                Timber.tag("RecordDetail").w(e, "requestManualSummary failed opId=%s", opId)
                // A 401 appends a re-login hint to the error and also shows it as
                // offlineStatusText. Other errors keep the existing offlineStatusText.
                val offlineExtra = if (e is HttpException && e.code() == 401) {
                    "登录已过期，请重新登录后重试"
                } else ""
                setState {
                    it.copy(
                        isSummarizing = false,
                        isGenerating = false,
                        loadState = ProcessingStage.Ready,
                        loadError = e.toUserMessage("总结请求失败，请稍后重试") + offlineExtra,
                        offlineStatusText = offlineExtra.takeIf { text -> text.isNotBlank() } ?: it.offlineStatusText
                    )
                }
                // The error text is cleared automatically after 4 seconds.
                scheduleAutoClearError(4_000L)
            }
        }
    }

    fun applyUploadProgress(progress: Float) {
        // Non-finite input such as NaN or Infinity becomes 0, and the rest is clamped to 0..1, so
        // 1.3 becomes 1.0 and -0.2 becomes 0.
        val safe = progress.takeIf { !it.isNaN() && !it.isInfinite() }?.coerceIn(0f, 1f) ?: 0f
        setState {
            val currentProgress = it.uploadProgress
            val currentSafe = currentProgress.takeIf { p -> !p.isNaN() && !p.isInfinite() } ?: 0f
            // Progress only moves forward: a late 0.4 after 0.6 leaves 0.6. A fresh start at 0 has
            // to be written directly, as startFirstContentGenerate does, because max would keep
            // the old value.
            it.copy(uploadProgress = max(currentSafe, safe))
        }
    }

    suspend fun refreshAiChatMembershipTier(uid: Long, reason: String): String? {
        // Signed-out or invalid uids default to STANDARD with no network call.
        if (uid <= 0L) {
            setState {
                it.copy(
                    aiChatMembershipTier = "STANDARD",
                    isAiChatMembershipResolved = true
                )
            }
            return "STANDARD"
        }
        setState { it.copy(isAiChatMembershipLoading = true) }
        return try {
            val response = withContext(Dispatchers.IO) {
                MusicApi.service.getUserRecordTimeV2(requireUid())
            }
            // The cache is written only for a 200 response. Any other code yields a null tier and
            // leaves the current tier unchanged.
            val resolvedTier = if (response.code == 200) {
                saveAiChatMembershipCache(uid, response.data)
                normalizeAiChatMembershipTier(response.data?.tier)
            } else null
            if (resolvedTier != null) {
                setState { state ->
                    state.copy(
                        aiChatMembershipTier = resolvedTier
                    )
                }
                Timber.tag("RecordDetailAiChat").d("membership refreshed($reason): uid=$uid tier=$resolvedTier")
            } else {
                Timber.tag("RecordDetailAiChat").w("%s", "membership refresh($reason) returned no tier, uid=$uid")
            }
            resolvedTier
        } catch (e: Exception) {
            Timber.tag("RecordDetailAiChat").w("membership refresh($reason) failed: ${e.message}")
            null
        } finally {
            setState {
                it.copy(
                    isAiChatMembershipResolved = true,
                    isAiChatMembershipLoading = false
                )
            }
        }
    }

    fun loadAiChatMembershipOnEnter(uid: Long?) {
        viewModelScope.launch {
            // Without a valid uid, the AI correct, assistant and upgrade entries are all turned
            // off.
            if (uid == null || uid <= 0L) {
                setState {
                    it.copy(
                        isAiChatMembershipLoading = false,
                        isAiChatMembershipResolved = true,
                        aiChatMembershipTier = "STANDARD",
                        canAiCorrect = false,
                        canAiAssistant = false,
                        canShowAiCorrectUpgrade = false
                    )
                }
                return@launch
            }
            refreshAiChatMembershipTier(uid, reason = "enter")
        }
    }

    fun resetIsGetRecordOnEnter() {
        setState { it.copy(isGetRecordOnEnter = false) }
    }

    // True while an upload for this record is running, being observed, or still marked as syncing.
    private fun isFirstContentGenerateInFlight(): Boolean {
        val state = _uiState.value
        if (uploadJob?.isActive == true) return true
        if (uploadObserveJob?.isActive == true) return true
        if (RecordingUploadManager.isActivelyUploading(recordId)) return true
        // This also covers the gap after startFirstContentGenerate sets Uploading and isSyncing
        // but before any upload job is active.
        return state.isSyncing && state.loadState == ProcessingStage.Uploading
    }

    fun startFirstContentGenerate(uid: String, pipelineMode: String) {
        val trimmedUid = uid.trim()
        if (trimmedUid.isBlank()) {
            viewModelScope.launch {
                setState { it.copy(loadError = "请先登录后再生成内容") }
            }
            return
        }
        when (NetworkUtils.currentQuality(appContext)) {
            // Weak networks are refused the same way as offline ones, and the reason is logged as
            // weak_network.
            NetworkQuality.Offline, NetworkQuality.Weak -> {
                DetailAnalytics.logRecord(
                    appContext,
                    "content_generate_click",
                    0,
                    extra = mapOf(
                        "stage" to _uiState.value.loadState.name.lowercase(Locale.ROOT),
                        "reason" to "weak_network"
                    )
                )
                viewModelScope.launch {
                    setState { it.copy(loadError = "网络较弱，请稍后重试") }
                }
            }
            NetworkQuality.Good -> {
                // A repeated tap while this view model's own upload runs does nothing.
                if (uploadJob?.isActive == true) return
                // An upload is already running for this record: follow it instead of starting another.
                if (RecordingUploadManager.isActivelyUploading(recordId) || uploadObserveJob?.isActive == true) {
                    attachToActiveUploadIfNeeded(pipelineMode)
                    return
                }
                val state = _uiState.value
                val filePath = state.filePath?.trim() ?: ""
                // The recording must exist and be non-empty. A zero-byte file is reported as not
                // found.
                if (filePath.isNotBlank() && File(filePath).exists() && File(filePath).length() > 0L) {
                    // Any in-flight record load is cancelled before the upload state is written.
                    getRecordJob?.cancel()
                    getRecordJob = null
                    // State is set before launching, so a repeated tap already sees Uploading and
                    // canStartFirstContentGenerate false.
                    setState {
                        it.copy(
                            loadState = ProcessingStage.Uploading,
                            uploadProgress = 0f,
                            isUploadFailed = false,
                            isSyncing = true,
                            isUploadInProgress = true,
                            canStartFirstContentGenerate = false,
                            summaryPipelineMode = pipelineMode
                        )
                    }
                    viewModelScope.launch {
                        runFirstContentGenerate(trimmedUid, filePath, pipelineMode)
                    }
                    return
                }
                DetailAnalytics.logRecord(
                    appContext,
                    "content_generate_click",
                    0,
                    extra = mapOf(
                        "stage" to state.loadState.name.lowercase(Locale.ROOT),
                        "reason" to "file_not_found"
                    )
                )
                viewModelScope.launch {
                    setState { it.copy(loadError = "录音文件不存在") }
                }
            }
        }
    }
}
