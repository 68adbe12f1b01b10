package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UserFileDetailResp
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.ui.TabIndex
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineSpan
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineStore
import com.example.dymestyandroid.ui.buildTranscriptFromSegments
import com.example.dymestyandroid.ui.defaultSummaryUiLanguage
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RecordDetailViewModel(
    private val savedStateHandle: SavedStateHandle,
    application: Application
) : AndroidViewModel(application) {

    /**
     * The id argument may arrive as a String (navigation route) or as a Long (saved state), so
     * both are tried; -1 means no id was supplied.
     */
    private val initialRecordIdArg = savedStateHandle.get<String>("id")?.toLongOrNull()
        ?: savedStateHandle.get<Long>("id") ?: -1L
    /**
     * -1 means no seek position was requested.
     */
    private val initialSeekMsArg = savedStateHandle.get<Long>("seekMs") ?: -1L
    private val repository = RecordingRepository(application)
    private val api = ApiProvider.service
    private val gson = Gson()
    /**
     * Lazy so the underline store is created only once underlines are first loaded or validated.
     */
    private val correctionUnderlineStore by lazy { CorrectionUnderlineStore(getApplication()) }

    private val _uiState = MutableStateFlow(RecordDetailUiState())
    val uiState: StateFlow<RecordDetailUiState> = _uiState.asStateFlow()

    /**
     * The extra buffer lets up to 16 effects queue without suspending the emitter while the
     * collector is behind.
     */
    private val _effects = MutableSharedFlow<RecordDetailEffect>(extraBufferCapacity = 16)
    val effects: SharedFlow<RecordDetailEffect> = _effects.asSharedFlow()

    private var uploadObserveJob: Job? = null
    @Volatile
    private var handledUploadCompletedOpId: String? = null
    private var summaryResumeJob: Job? = null
    private var topicDirectoryJob: Job? = null
    @Volatile
    private var topicDirectoryEnsuredOpId: String? = null
    private var audioPresignJob: Job? = null
    @Volatile
    private var audioPresignSession: Long = 0L
    private var getRecordJob: Job? = null
    private var refreshSummaryJob: Job? = null
    @Volatile
    private var summaryKickInFlightOpId: String? = null
    @Volatile
    private var summaryStreamCancelRequested: Boolean = false
    private var tabAutoSummaryJob: Job? = null
    private var uploadJob: Job? = null

    val recordId: Long get() = initialRecordIdArg
    val initialSeekMs: Long get() = initialSeekMsArg

    private val appContext: Application get() = getApplication()

    init {
        // Seed the summary language from the app's default.
        _uiState.update { it.copy(uiLanguage = appSummaryLanguageDefault()) }
        restoreTabStateFromSavedStateHandle()
        viewModelScope.launch { loadInitialRecord() }
    }

    private fun appSummaryLanguageDefault(): String = defaultSummaryUiLanguage(appContext)

    private fun restoreTabStateFromSavedStateHandle() {
        // getOrNull drops a stored ordinal that no longer maps to a TabIndex entry, keeping the
        // default tab instead of crashing.
        savedStateHandle.get<Int>("tabIndex")?.let { raw ->
            TabIndex.entries.getOrNull(raw)?.let { tab ->
                _uiState.update { it.copy(selectedTabIndex = tab) }
            }
        }
        // Only a stored true is applied; a missing or false value keeps the state default.
        if (savedStateHandle.get<Boolean>("userPinnedTab") == true) {
            _uiState.update { it.copy(userPinnedTab = true) }
        }
        if (savedStateHandle.get<Boolean>("keepAiSummaryAfterTemplateReturn") == true) {
            _uiState.update { it.copy(keepAiSummaryAfterTemplateReturn = true) }
        }
        if (savedStateHandle.get<Boolean>("isContentScrollDetachedByUser") == true) {
            _uiState.update { it.copy(isContentScrollDetachedByUser = true) }
        }
    }

    /**
     * Null arguments leave their key untouched, so each setter writes only the field it changed.
     */
    private fun persistTabFields(
        index: TabIndex? = null,
        userPinned: Boolean? = null,
        keepAiSummaryAfterTemplate: Boolean? = null,
        isContentScrollDetachedByUser: Boolean? = null
    ) {
        // The tab is stored by ordinal, so reordering TabIndex entries changes which tab is
        // restored.
        index?.let { savedStateHandle["tabIndex"] = it.ordinal }
        userPinned?.let { savedStateHandle["userPinnedTab"] = it }
        keepAiSummaryAfterTemplate?.let { savedStateHandle["keepAiSummaryAfterTemplateReturn"] = it }
        isContentScrollDetachedByUser?.let { savedStateHandle["isContentScrollDetachedByUser"] = it }
    }

    fun setTabIndex(tab: TabIndex) {
        setState { it.copy(selectedTabIndex = tab) }
        persistTabFields(index = tab)
    }

    fun setUserPinnedTab(value: Boolean) {
        setState { it.copy(userPinnedTab = value) }
        persistTabFields(userPinned = value)
    }

    fun setKeepAiSummaryAfterTemplateReturn(value: Boolean) {
        setState { it.copy(keepAiSummaryAfterTemplateReturn = value) }
        persistTabFields(keepAiSummaryAfterTemplate = value)
    }

    fun setIsContentScrollDetachedByUser(value: Boolean) {
        setState { it.copy(isContentScrollDetachedByUser = value) }
        persistTabFields(isContentScrollDetachedByUser = value)
    }

    fun setState(reducer: (RecordDetailUiState) -> RecordDetailUiState) {
        _uiState.update(reducer)
    }

    fun setAiCorrectEntryHidden(hidden: Boolean) {
        setState { it.copy(aiCorrectEntryHidden = hidden) }
    }

    fun setAiCorrectLocksEdit(locked: Boolean) {
        setState { it.copy(aiCorrectLocksRecordEdit = locked) }
    }

    /**
     * AI 纠错成功后直接合并 [UserFileDetailResp] 进 UI。
     */
    fun applyFileDetailAfterAiCorrect(data: UserFileDetailResp) {
        // A blank transcript counts as "no new text", and the current text is kept.
        val transcript = data.transcript?.trim().orEmpty()
        val segments = data.transcribeSegments.orEmpty()
        // A null or non-positive id from the response falls back to the id already in state.
        val serverId = data.id?.takeIf { it > 0L } ?: _uiState.value.serverRecordId
        // The underline baseline is chosen in order: new transcript, then text rebuilt from
        // segments, then current text.
        val publishedForUnderlines =
            when {
                transcript.isNotBlank() -> transcript
                segments.isNotEmpty() -> buildTranscriptFromSegments(segments)
                else -> _uiState.value.text
            }
        // Spans are validated against the text being published so that stale offsets are never
        // shown.
        val correctionUnderlineSpans =
            loadValidatedCorrectionUnderlines(serverId, publishedForUnderlines)
        setState {
            it.copy(
                text = transcript.takeIf { t -> t.isNotBlank() } ?: it.text,
                serverRecordId = serverId,
                transcribeSegments = segments.ifEmpty { it.transcribeSegments },
                noiseReductionFilePath = data.noiseReductionFilePath?.trim()?.takeIf { p -> p.isNotEmpty() }
                    ?: it.noiseReductionFilePath,
                aiCorrectLocksRecordEdit = false,
                correctionUnderlineSpans = correctionUnderlineSpans
            )
        }
        // Persist the corrected transcript in the background.
        if (transcript.isNotBlank()) {
            // Saving runs off the main thread; a blank uploadId is passed as null.
            viewModelScope.launch(Dispatchers.IO) {
                saveCorrectedTranscript(
                    uploadId = _uiState.value.uploadId.takeIf { it.isNotBlank() },
                    transcribeSegments = segments,
                    correctedTranscript = transcript
                )
            }
        }
    }

    /** Underline spans that still match [publishedTranscript]; empty when missing or on failure. */
    private fun loadValidatedCorrectionUnderlines(
        serverRecordId: Long,
        publishedTranscript: String
    ): List<CorrectionUnderlineSpan> {
        // Without a positive record id or real text, including the "(No Content)" placeholder,
        // there is nothing to validate against.
        if (serverRecordId <= 0L || publishedTranscript.isBlank() ||
            publishedTranscript == "(No Content)"
        ) {
            return emptyList()
        }
        // Any failure while reading or validating the store yields no underlines rather than an
        // error.
        return runCatching {
            correctionUnderlineStore.validateAgainstTranscript(
                serverRecordId.toString(),
                publishedTranscript
            )?.spans.orEmpty()
        }.getOrDefault(emptyList())
    }

    fun reloadCorrectionUnderlines() {
        val state = _uiState.value
        // Here segments take precedence over plain text, unlike applyFileDetailAfterAiCorrect,
        // which prefers the response transcript.
        val baseline = when {
            state.transcribeSegments.isNotEmpty() ->
                buildTranscriptFromSegments(state.transcribeSegments)
            state.text.isNotBlank() && state.text != "(No Content)" ->
                state.text
            else -> ""
        }
        val spans = loadValidatedCorrectionUnderlines(state.serverRecordId, baseline)
        setState { it.copy(correctionUnderlineSpans = spans) }
    }

    /**
     * 解除编辑锁定，重新加载纠错下划线并拉取记录。
     */
    fun refreshAfterAiCorrect() {
        // The edit lock is released before the reload so the refreshed record is editable.
        setState { it.copy(aiCorrectLocksRecordEdit = false) }
        reloadCorrectionUnderlines()
        getRecord()
    }

    /**
     * 优先用已解析的 serverRecordId，否则在后台按 uploadId 解析。
     */
    suspend fun resolveServerRecordIdForAiCorrect(): Long? {
        val existing = _uiState.value.serverRecordId
        // Only a positive id counts as already resolved.
        if (existing > 0) return existing
        val orderKey = _uiState.value.uploadId.trim()
        if (orderKey.isBlank()) return null
        return withContext(Dispatchers.IO) {
            // The mirror lookup is tried first; backfilling from uploadId is the fallback.
            repository.getServerRecordIdForPolarisMirror(orderKey)
                ?: repository.backfillServerRecordIdFromUploadId(orderKey).also { n ->
                    if (n > 0L) {
                        // The record is refetched only when the backfill produced a positive id.
                        getRecord()
                    }
                }
        }
    }

}
