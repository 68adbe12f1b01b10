package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.RecordingTopicDirectoryChapter
import com.example.dymestyandroid.api.RecordingTopicDirectoryData
import com.example.dymestyandroid.api.RecordingTopicDirectoryStatus
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.TopicDirectoryCache
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.billing.MembershipState
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class RecordDetailViewModel(
    application: Application,
    private val recordId: Long,
    private val api: Service
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(RecordDetailUiState())
    private var topicDirectoryJob: Job? = null
    @Volatile
    private var topicDirectoryEnsuredOpId: String? = null
    private var getRecordJob: Job? = null
    private var tabAutoSummaryJob: Job? = null
    private var uploadJob: Job? = null
    private var uploadObserveJob: Job? = null

    private fun canUseNoiseReductionPlayback(): Boolean {
        // Only VIP or PRO, after normalization, may play the noise-reduced file. Every other tier,
        // including null, uses the original audio.
        val tier = MembershipState.normalizeTier(_uiState.value.aiChatMembershipTier)
        return tier == "VIP" || tier == "PRO"
    }

    private fun preferredNoiseReductionRemotePath(): String? {
        if (!canUseNoiseReductionPlayback()) return null
        return _uiState.value.noiseReductionFilePath?.trim()?.takeIf { it.isNotEmpty() }
    }

    private suspend fun resolveAudioDownloadUrl(
        uid: Int,
        operationId: String,
        noiseReductionPath: String?
    ): String? {
        val nrPath = noiseReductionPath?.trim().orEmpty()

        // An absolute http(s) path is already a usable URL and skips presigning. Otherwise a
        // failed presign or a blank URL falls back to the original audio.
        if (nrPath.isNotEmpty()) {
            if (nrPath.startsWith("http://", ignoreCase = true) ||
                nrPath.startsWith("https://", ignoreCase = true)
            ) {
                return nrPath
            }

            // runCatching turns any presign exception into null, so a failure here only triggers
            // the fallback.
            val nrResp = runCatching {
                handle(api.presignGet(uid, operationId, nrPath))
            }.getOrNull()
            val nrUrl = nrResp?.data?.url?.takeIf { it.isNotBlank() }
            if (nrUrl != null) return nrUrl

            Timber.tag("RecordDetailDownload").w("noiseReduction presign failed, fallback original")
        }

        // Returns null when the original presign also fails or yields a blank URL.
        val originResp = runCatching {
            handle(api.presignGet(uid, operationId))
        }.getOrNull()
        return originResp?.data?.url?.takeIf { it.isNotBlank() }
    }

    private fun normalizeAiChatMembershipTier(tierRaw: String?): String? =
        MembershipState.normalizeTier(tierRaw)

    private fun getCachedAiChatMembershipTier(uid: Long): String? {
        return runCatching {
            // A non-positive uid has no cache entry. Missing or malformed JSON also yields null,
            // because runCatching absorbs the parse error.
            if (uid <= 0L) return@runCatching null
            val sp = getAppContext().getSharedPreferences("rennorio_membership", Context.MODE_PRIVATE)
            val json = sp.getString("membership_$uid", null)
            val cached = json?.let { Gson().fromJson(it, UserRecordTimeData::class.java) }
            cached?.let { normalizeAiChatMembershipTier(it.tier) }
        }.getOrNull()
    }

    private fun saveAiChatMembershipCache(uid: Long, data: UserRecordTimeData?) {
        if (uid <= 0L) return
        runCatching {
            val sp = getAppContext().getSharedPreferences("rennorio_membership", Context.MODE_PRIVATE)
            // A null value removes the entry instead of storing the JSON text "null".
            if (data == null) {
                sp.edit().remove("membership_$uid").apply()
            } else {
                sp.edit().putString("membership_$uid", Gson().toJson(data)).apply()
            }
        }.onFailure { e ->
            Timber.tag("RecordDetailAiChat").w("save membership cache failed: ${e.message}")
        }
    }

    private suspend fun resolveLocalRecordingDurationMs(): Long? = withContext(Dispatchers.IO) {
        loadLocalRecordingDurationMs(this@RecordDetailViewModel)
    }

    private suspend fun resolveTopicDirectoryAfterTranscribeDone(source: String) {
        val durationMs = resolveLocalRecordingDurationMs()
        if (RecordingTopicDirectoryStatus.isLocalDurationBlocked(durationMs)) {
            logTopicDirectoryDurationSkip(source, durationMs)
            // Recording the opId here lets later ensure calls skip as already settled. The blocked
            // UI sets a non-null status and generating=false.
            val opId = _uiState.value.uploadId.trim()
            if (opId.isNotBlank()) {
                topicDirectoryEnsuredOpId = opId
            }
            applyTopicDirectoryDurationBlockedUi()
            return
        }

        val cache = withContext(Dispatchers.IO) { loadTopicDirectoryCache(this@RecordDetailViewModel) }
        // Cached chapters are shown right away. A silent refresh then runs, so the UI is never
        // empty while the server is asked again.
        if (cache.isDone()) {
            Timber.tag("TopicDirectory").d(
                "cache hit status=done source=%s recordId=%s chapters=%s (show then silent refresh)",
                source,
                recordId,
                cache.chapters.size
            )
            applyTopicDirectoryCacheToUi(cache)
            ensureTopicDirectoryIfReady(source, transcribeConfirmedDone = true, silentRefresh = true)
            return
        }

        ensureTopicDirectoryIfReady(source, transcribeConfirmedDone = true, silentRefresh = false)
    }

    private fun applyTopicDirectoryCacheToUi(cache: TopicDirectoryCache) {
        // A cache entry with a blank status is shown as done.
        val status = RecordingTopicDirectoryStatus.normalize(cache.status).ifBlank { "done" }
        setState {
            it.copy(
                topicDirectoryEntryVisible = true,
                topicDirectoryStatus = status,
                topicDirectoryChapters = cache.chapters,
                topicDirectoryErrorCode = null,
                topicDirectoryGenerating = false,
                topicDirectoryLoading = false
            )
        }
    }

    private fun persistTopicDirectoryCache(status: String?, chapters: List<RecordingTopicDirectoryChapter>) {
        viewModelScope.launch(Dispatchers.IO) {
            saveTopicDirectoryCache(status, chapters)
        }
    }

    private fun logTopicDirectoryDurationSkip(source: String, durationMs: Long?) {
        if (durationMs == null) {
            Timber.tag("TopicDirectory").d("skip ensure source=%s reason=duration_null", source)
            return
        }
        if (durationMs <= 0L) {
            Timber.tag("TopicDirectory").d(
                "skip ensure source=%s reason=duration_lte0 durationMs=%s",
                source,
                durationMs
            )
            return
        }
        Timber.tag("TopicDirectory").d(
            "skip ensure source=%s reason=duration_too_short durationMs=%s threshold=600000",
            source,
            durationMs
        )
    }

    private fun applyTopicDirectoryDurationBlockedUi() {
        setState {
            it.copy(
                topicDirectoryEntryVisible = false,
                topicDirectoryStatus = "unavailable",
                topicDirectoryChapters = emptyList(),
                topicDirectoryErrorCode = "DURATION_TOO_SHORT",
                topicDirectoryGenerating = false,
                topicDirectoryLoading = false
            )
        }
    }

    private fun isDurationTooShortError(errorCode: String?): Boolean =
        errorCode == "DURATION_TOO_SHORT"

    private fun topicDirectoryEntryVisibleAfterSettle(status: String?, errorCode: String?): Boolean {
        // The entry is hidden only when the error is DURATION_TOO_SHORT and the status is
        // "unavailable". Any other combination stays visible.
        if (!isDurationTooShortError(errorCode)) return true
        return RecordingTopicDirectoryStatus.normalize(status) != "unavailable"
    }

    fun ensureTopicDirectoryIfReady(
        source: String,
        transcribeConfirmedDone: Boolean,
        silentRefresh: Boolean = false
    ) {
        if (!transcribeConfirmedDone) {
            Timber.tag("TopicDirectory").d("skip ensure source=%s (transcribe not confirmed)", source)
            return
        }
        val opId = _uiState.value.uploadId.trim()
        if (opId.isBlank()) {
            Timber.tag("TopicDirectory").d("skip ensure source=%s (blank opId)", source)
            return
        }
        // This guard keeps repeated triggers for the same opId from restarting a request that is
        // still running.
        if (topicDirectoryEnsuredOpId == opId && topicDirectoryJob?.isActive == true) {
            Timber.tag("TopicDirectory").d("skip ensure source=%s (job active opId=%s)", source, opId)
            return
        }
        // This second guard stops a settled result for the same opId from being fetched again. A
        // different opId, or a null status, falls through.
        if (topicDirectoryEnsuredOpId == opId && !_uiState.value.topicDirectoryGenerating &&
            _uiState.value.topicDirectoryStatus != null
        ) {
            Timber.tag("TopicDirectory").d(
                "skip ensure source=%s (already settled status=%s)",
                source,
                _uiState.value.topicDirectoryStatus
            )
            return
        }

        // The opId is recorded before launching. A call arriving while the job runs then hits the
        // active-job guard instead of cancelling it.
        topicDirectoryJob?.cancel()
        topicDirectoryEnsuredOpId = opId
        topicDirectoryJob = viewModelScope.launch {
            ensureTopicDirectory(this@RecordDetailViewModel, source, silentRefresh, opId)
        }
    }

    private fun applyTopicDirectoryData(data: RecordingTopicDirectoryData?) {
        if (data == null) return
        val normalized = RecordingTopicDirectoryStatus.normalize(data.status)
        val generating = RecordingTopicDirectoryStatus.isInProgress(normalized)
        val terminal = RecordingTopicDirectoryStatus.isTerminal(normalized)
        // A duration block counts only when both the error code and the "unavailable" status
        // agree. It overrides the terminal-state reveal.
        val durationBlocked = isDurationTooShortError(data.errorCode) &&
            normalized == "unavailable"
        setState { old ->
            // Entry stays hidden while generating; terminal states reveal it.
            val visible = when {
                durationBlocked -> false
                terminal -> true
                generating -> false
                else -> old.topicDirectoryEntryVisible
            }
            old.copy(
                topicDirectoryEntryVisible = visible,
                topicDirectoryStatus = normalized.ifBlank { old.topicDirectoryStatus },
                topicDirectoryChapters = data.chapters,
                topicDirectoryErrorCode = data.errorCode,
                topicDirectoryGenerating = generating
            )
        }
        // The cache is written even for in-progress states. A blank status is stored as null,
        // which the cache loader can tell apart from done.
        persistTopicDirectoryCache(
            status = normalized.ifBlank { null },
            chapters = data.chapters
        )
        if (normalized == "done") {
            Timber.tag("TopicDirectory").i(
                "done recordId=%s opId=%s chapters=%s",
                recordId,
                _uiState.value.uploadId,
                data.chapters.size
            )
        }
    }

    fun requestTabAutoSummary() {}

    override fun onCleared() {
        onAllowAutoRenameCommitClosed()
        cancelSummaryStream()
        stopAudioPresignOnLeave()
        getRecordJob?.cancel()
        getRecordJob = null
        tabAutoSummaryJob?.cancel()
        tabAutoSummaryJob = null
        // The ensured opId is cleared with the job, so a cancelled request is never treated as
        // settled.
        topicDirectoryJob?.cancel()
        topicDirectoryJob = null
        topicDirectoryEnsuredOpId = null
        uploadObserveJob?.cancel()
        uploadObserveJob = null
        uploadJob?.cancel()
        uploadJob = null
        super.onCleared()
    }
}
