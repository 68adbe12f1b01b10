/*
 * Runs the recording detail screen: it loads the record, drives the upload and transcription
 * pipeline, starts, resumes and refreshes the AI summary and its mind map, applies language
 * changes and user edits, polls the topic directory, presigns audio downloads and resolves the
 * AI-chat membership tier. Every change goes through one MutableStateFlow, written with setState
 * or update, while toasts and search-hit navigation go out once each on the buffered effects
 * SharedFlow. Each kind of long-running work has its own Job field, which is cancelled before it
 * is relaunched and again in onCleared. Operation-id markers and a presign session counter let
 * work that has been replaced see that it is no longer current. The tab and its flags are mirrored
 * into SavedStateHandle, so they survive recreation of the screen state.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.AudioRecordUpdateReq
import com.example.dymestyandroid.api.RecordingTopicDirectoryChapter
import com.example.dymestyandroid.api.RecordingTopicDirectoryController
import com.example.dymestyandroid.api.RecordingTopicDirectoryData
import com.example.dymestyandroid.api.RecordingTopicDirectoryStatus
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.api.TopicDirectoryCache
import com.example.dymestyandroid.api.UserFileDetailResp
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.api.isRenderable
import com.example.dymestyandroid.billing.MembershipState
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.diag.ClickAlignLog
import com.example.dymestyandroid.locale.appClientLocaleTag
import com.example.dymestyandroid.network.NetworkQuality
import com.example.dymestyandroid.recording.RecordingStatusHelper
import com.example.dymestyandroid.storage.RecordingSummaryTriggerPrefs
import com.example.dymestyandroid.summary.SummaryCompletionNotifier
import com.example.dymestyandroid.ui.DownloadManager
import com.example.dymestyandroid.ui.DownloadState
import com.example.dymestyandroid.ui.EditDialogState
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.RecordingUploadManager
import com.example.dymestyandroid.ui.RecordingUploadState
import com.example.dymestyandroid.ui.RecordingUploadTaskInfo
import com.example.dymestyandroid.ui.SearchHitConsumeOutcome
import com.example.dymestyandroid.ui.SearchHitLaunchIntent
import com.example.dymestyandroid.ui.SummaryStatusOnce
import com.example.dymestyandroid.ui.SummaryStreamCollectResult
import com.example.dymestyandroid.ui.TabIndex
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineSpan
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineStore
import com.example.dymestyandroid.ui.buildTranscriptFromSegments
import com.example.dymestyandroid.ui.defaultSummaryUiLanguage
import com.example.dymestyandroid.ui.evaluateSearchHitConsume
import com.example.dymestyandroid.ui.inferSummaryLanguageFromText
import com.example.dymestyandroid.ui.isSttEmptyTranscriptForSummary
import com.example.dymestyandroid.ui.normalizeEditedSpeakerId
import com.example.dymestyandroid.ui.normalizeSpaces
import com.example.dymestyandroid.ui.reUploadIfNeeded
import com.example.dymestyandroid.ui.replaceSpeakerLabelInTranscript
import com.example.dymestyandroid.ui.replaceTranscriptLineAt
import com.example.dymestyandroid.ui.resolveSummaryLanguageFromServer
import com.example.dymestyandroid.ui.resolveSummaryUiLanguageCode
import com.example.dymestyandroid.ui.sanitizeSpeakerInput
import com.example.dymestyandroid.ui.streamRecordingSummaryAndCollect
import com.example.dymestyandroid.ui.summaryUiLanguageOrDefault
import com.example.dymestyandroid.utils.NetworkUtils
import com.google.gson.Gson
import java.io.File
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * The SavedStateHandle supplies the record id, the optional seek position and the saved tab
 * fields, and it receives the tab fields again through persistTabFields whenever they change.
 */
class RecordDetailViewModel(
    application: Application,
    private val savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    /**
     * Log tag for the summary paths; several calls below write the same text as a literal instead
     * of using this constant.
     */
    private companion object {
        const val AI_TAG = "RecordDetailAiSummary"
    }

    /** Restored record state: summary, server id, language, stage and generation flags. */
    internal data class RestoreGroupBResult(
        val recordSummary: String,
        val serverRecordId: Long,
        val summaryLanguageCode: String?,
        val loadState: ProcessingStage,
        val haveGenerated: Boolean,
        val isWaitLoadSegments: Boolean
    )

    /**
     * Restored summary text together with an optional status result.
     * [statusOnce] may be `null`.
     */
    private data class RestoreSummaryFetch(
        val summaryText: String?,
        val statusOnce: SummaryStatusOnce?
    )

    /**
     * The id is read as a String and parsed first, and only then as a Long; when neither gives a
     * value the result is -1, which recordId exposes and which makes startAudioDownload and the
     * download cancel paths stop early.
     */
    private val initialRecordIdArg = savedStateHandle.get<String>("id")?.toLongOrNull()
        ?: savedStateHandle.get<Long>("id") ?: -1L
    /**
     * -1 means the caller passed no seek position; the value is only exposed through
     * initialSeekMs.
     */
    private val initialSeekMsArg = savedStateHandle.get<Long>("seekMs") ?: -1L
    /**
     * Created once for each view model and shared with the extension functions through its
     * internal visibility.
     */
    internal val repository = RecordingRepository(application)
    internal val api = ApiProvider.service
    internal val gson = Gson()
    /**
     * Built on first access, which happens in loadValidatedCorrectionUnderlines, so screens that
     * never reach that call never create the store.
     */
    internal val correctionUnderlineStore by lazy { CorrectionUnderlineStore(getApplication()) }

    /**
     * Internal rather than private because the extension functions at the end of this file read it
     * directly and write it through setState.
     */
    internal val _uiState = MutableStateFlow(RecordDetailUiState())
    val uiState: StateFlow<RecordDetailUiState> = _uiState.asStateFlow()

    /**
     * Sixteen extra buffer slots let emit return without suspending while collectors lag, until
     * the buffer is full; with no replay, an effect emitted while nothing collects is lost.
     */
    internal val _effects = MutableSharedFlow<RecordDetailEffect>(extraBufferCapacity = 16)
    val effects: SharedFlow<RecordDetailEffect> = _effects.asSharedFlow()

    /**
     * Follows RecordingUploadManager progress and is kept apart from uploadJob, so
     * onLeaveDetailPageWhileUploadMayContinue can stop watching without stopping the pipeline
     * itself.
     */
    internal var uploadObserveJob: Job? = null
    @Volatile
    internal var handledUploadCompletedOpId: String? = null
    /**
     * Replaced on each resumeInFlightSummaryIfNeeded call and cancelled by cancelSummaryStream.
     */
    private var summaryResumeJob: Job? = null
    /**
     * Works with topicDirectoryEnsuredOpId: the op id is stored before this job launches, and
     * ensureTopicDirectoryIfReady skips a second request for that op id while the job runs or once
     * its status has settled.
     */
    private var topicDirectoryJob: Job? = null
    @Volatile
    private var topicDirectoryEnsuredOpId: String? = null
    /**
     * The presign job launched by startAudioDownload, which receives the session number that was
     * current at launch.
     */
    private var audioPresignJob: Job? = null
    /**
     * Incremented in startAudioDownload, cancelAudioDownloadPresign and stopAudioPresignOnLeave,
     * so any value captured before one of those calls no longer equals the current one.
     */
    @Volatile
    internal var audioPresignSession: Long = 0L
    /**
     * Cancelled and cleared by the generate, summary and cancel paths as well as by its own
     * relaunch in getRecord.
     */
    internal var getRecordJob: Job? = null
    /**
     * Holds the latest refreshSummaryFromServerIfReady body; each new request cancels the one
     * before it.
     */
    private var refreshSummaryJob: Job? = null
    /**
     * Set while kickSummaryOnceIfNeeded streams a summary for this op id, so a second kick for the
     * same id returns null at once; it is cleared in that function's finally block and by
     * cancelSummaryStream and beginManualSummaryPipeline.
     */
    @Volatile
    private var summaryKickInFlightOpId: String? = null
    /** Stop -> cancel full summary stream request without clearing trigger. */
    @Volatile
    internal var summaryStreamCancelRequested: Boolean = false
    /**
     * Holds the job from requestManualSummary and is cancelled by cancelSummaryStream,
     * beginManualSummaryPipeline and onCleared.
     */
    private var tabAutoSummaryJob: Job? = null
    /**
     * The post-upload pipeline job from runPostUploadPipeline; while it is active,
     * startFirstContentGenerate and the cold-start recovery in attachToActiveUploadIfNeeded do
     * nothing.
     */
    internal var uploadJob: Job? = null

    /**
     * Fixed for the life of the view model; it is -1 when no usable id was passed.
     */
    val recordId: Long get() = initialRecordIdArg
    val initialSeekMs: Long get() = initialSeekMsArg

    /**
     * getApplication() returns the application passed to the constructor, so this context is the
     * process-wide one and not tied to a screen.
     */
    internal val appContext: Application get() = getApplication()

    /**
     * The default language is set first, then the saved tab fields are applied, and only then does
     * getRecord launch the load, which therefore starts from the restored tab and default
     * language.
     */
    init {
        // Seed the summary language from the app's default.
        _uiState.update { it.copy(language = appSummaryLanguageDefault()) }
        restoreTabStateFromSavedStateHandle()
        getRecord()
    }

    internal fun appSummaryLanguageDefault(): String = defaultSummaryUiLanguage(appContext)

    /**
     * Only keys that were stored are applied: a saved ordinal outside TabIndex.entries, for
     * example 7 when there are fewer entries, is ignored through getOrNull, and flags that are
     * false or missing leave the defaults as they are.
     */
    private fun restoreTabStateFromSavedStateHandle() {
        savedStateHandle.get<Int>("tabIndex")?.let { raw ->
            TabIndex.entries.getOrNull(raw)?.let { tab ->
                _uiState.update { it.copy(tabIndex = tab) }
            }
        }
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
     * A null argument leaves that saved key untouched, so callers write only the fields they
     * change. The tab is stored as its ordinal, which restoreTabStateFromSavedStateHandle maps
     * back. Positional calls pass index, userPinned and keepAiSummaryAfterTemplate in that order,
     * as in persistTabFields(TabIndex.AISummary, true, true).
     */
    internal fun persistTabFields(
        index: TabIndex? = null,
        userPinned: Boolean? = null,
        keepAiSummaryAfterTemplate: Boolean? = null,
        isContentScrollDetachedByUser: Boolean? = null
    ) {
        index?.let { savedStateHandle["tabIndex"] = it.ordinal }
        userPinned?.let { savedStateHandle["userPinnedTab"] = it }
        keepAiSummaryAfterTemplate?.let { savedStateHandle["keepAiSummaryAfterTemplateReturn"] = it }
        isContentScrollDetachedByUser?.let { savedStateHandle["isContentScrollDetachedByUser"] = it }
    }

    /**
     * Each of the four public setters writes the in-memory state and the SavedStateHandle
     * together, so a restored screen sees the same tab and flags.
     */
    fun setTabIndex(tab: TabIndex) {
        setState { it.copy(tabIndex = tab) }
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

    /**
     * MutableStateFlow.update repeats the reducer when another writer changed the value in
     * between, so a reducer may run more than once and must only derive the new state from its
     * argument.
     */
    fun setState(reducer: (RecordDetailUiState) -> RecordDetailUiState) {
        _uiState.update(reducer)
    }

    fun setAiCorrectEntryHidden(hidden: Boolean) {
        setState { it.copy(aiCorrectEntryHidden = hidden) }
    }

    fun setAiCorrectLocksEdit(locked: Boolean) {
        setState { it.copy(aiCorrectLocksEdit = locked) }
    }

    /**
     * AI 纠错成功后直接合并 [UserFileDetailResp] 进 UI。
     */
    fun applyFileDetailAfterAiCorrect(data: UserFileDetailResp) {
        // A blank transcript or an empty segment list in the response means keep the current value
        // in the copy below, not clear it.
        val transcript = data.transcript?.trim().orEmpty()
        val segments = data.transcribeSegments.orEmpty()
        // A non-positive id in the response falls back to the id already in state; for example
        // data.id 0 with 88 in state keeps 88.
        val serverId = data.id.takeIf { it > 0L } ?: _uiState.value.serverRecordId
        // Underlines are checked against the text that will actually be on screen: the server
        // transcript, otherwise text rebuilt from the new segments, otherwise the text already in
        // state.
        val publishedForUnderlines =
            when {
                transcript.isNotBlank() -> transcript
                segments.isNotEmpty() -> buildTranscriptFromSegments(segments)
                else -> _uiState.value.text
            }
        val correctionUnderlineSpans =
            loadValidatedCorrectionUnderlines(serverId, publishedForUnderlines)
        setState {
            it.copy(
                text = transcript.takeIf { t -> t.isNotBlank() } ?: it.text,
                serverRecordId = serverId,
                transcribeSegments = segments.ifEmpty { it.transcribeSegments },
                noiseReductionFilePath = data.noiseReductionFilePath?.trim()?.takeIf { p -> p.isNotEmpty() }
                    ?: it.noiseReductionFilePath,
                aiCorrectLocksEdit = false,
                correctionUnderlineSpans = correctionUnderlineSpans
            )
        }
        // Persist the corrected transcript in the background.
        if (transcript.isNotBlank()) {
            // The save runs in viewModelScope on IO and is not awaited, so the UI already shows
            // the corrected text; it is skipped when no transcript came back and is cancelled if
            // the view model is cleared first.
            viewModelScope.launch(Dispatchers.IO) {
                RecordDetailAiCorrectSaver(
                    segments = segments,
                    viewModel = this@RecordDetailViewModel,
                    transcript = transcript
                ).save()
            }
        }
    }

    /** Underline spans that still match [publishedTranscript]; empty when missing or on failure. */
    private fun loadValidatedCorrectionUnderlines(
        serverRecordId: Long,
        publishedTranscript: String
    ): List<CorrectionUnderlineSpan> {
        // A non-positive server id, blank text or the "(No Content)" placeholder leaves nothing to
        // match against, so the store is not consulted.
        if (serverRecordId <= 0L || publishedTranscript.isBlank() ||
            publishedTranscript == "(No Content)"
        ) {
            return emptyList()
        }
        // The store key is the server record id as a string; an exception and a null validation
        // result both end as an empty list, so a failure only hides the underlines.
        return runCatching {
            correctionUnderlineStore.validateAgainstTranscript(
                serverRecordId.toString(),
                publishedTranscript
            )?.spans.orEmpty()
        }.getOrDefault(emptyList())
    }

    fun reloadCorrectionUnderlines() {
        val state = _uiState.value
        // Uses the same baseline order as syncRestoreState: text rebuilt from segments first, then
        // the plain text unless it is the placeholder; an empty baseline makes the loader return
        // no spans.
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
        // The lock is released before the underlines are reloaded from the current state, and only
        // then is the record fetched again; the reload therefore uses the text in state before the
        // new fetch lands.
        setState { it.copy(aiCorrectLocksEdit = false) }
        reloadCorrectionUnderlines()
        getRecord()
    }

    /**
     * 优先用已解析的 serverRecordId，否则在后台按 uploadId 解析。
     */
    suspend fun resolveServerRecordIdForAiCorrect(): Long? {
        // A positive id already in state is returned without any network call and without
        // refetching the record.
        val existing = _uiState.value.serverRecordId
        if (existing > 0) return existing
        val orderKey = _uiState.value.uploadId.trim()
        // Without an upload id there is nothing to look up, so the result is null.
        if (orderKey.isBlank()) return null
        return withContext(Dispatchers.IO) {
            // The file detail lookup resolves the server id for this upload; the record is
            // refetched only when it produced a positive id.
            resolveServerRecordIdForAiCorrect(orderKey)
        }.also { n ->
            if (n != null && n > 0L) {
                // After the IO lookup returns, getRecord is started on Main.immediate, which runs
                // it at once when the caller is already on the main thread.
                withContext(Dispatchers.Main.immediate) { getRecord() }
            }
        }
    }

    /**
     * The two checks run in order and the first failure decides the result; for example, a null or
     * non-positive id gives ResolveFailed without any realign, and a positive id with a failed
     * realign gives RealignFailed.
     */
    suspend fun prepareAiCorrectEntry(): AiCorrectPrepareResult {
        val serverRecordId = resolveServerRecordIdForAiCorrect()
        if (serverRecordId == null || serverRecordId <= 0L) {
            return AiCorrectPrepareResult.ResolveFailed
        }
        if (!realignTranscriptAndSegmentsForAiCorrect()) {
            return AiCorrectPrepareResult.RealignFailed
        }
        return AiCorrectPrepareResult.Ok(serverRecordId)
    }

    suspend fun realignTranscriptAndSegmentsForAiCorrect(): Boolean {
        // The upload id serves as the operation id; a blank one is logged and returns false
        // without any IO work.
        val operationId = _uiState.value.uploadId.trim()
        if (operationId.isBlank()) {
            Timber.tag("RecordDetail").w("%s", "aiCorrect realign skip: blank operationId recordId=$recordId")
            return false
        }
        return withContext(Dispatchers.IO) {
            // Calls the overload that takes the operation id, on the IO dispatcher.
            realignTranscriptAndSegmentsForAiCorrect(operationId)
        }
    }

    /**
     * Ignored when there is no upload id or transcript, or while a summary is running; otherwise
     * the pipeline mode is stored before the job is launched, so the body reads the new mode.
     */
    fun requestManualSummary(pipelineMode: String) {
        val state = _uiState.value
        val opId = state.uploadId.trim()
        if (opId.isBlank() || state.text.isBlank()) return
        if (state.loadState == ProcessingStage.Summarizing || state.isSummarizing) return
        setState {
            it.copy(
                summaryPipelineMode = pipelineMode
            )
        }
        // An earlier job in tabAutoSummaryJob is cancelled before the body is launched with the op
        // id captured at the top of this call.
        tabAutoSummaryJob?.cancel()
        tabAutoSummaryJob = viewModelScope.launch {
            requestManualSummaryBody(opId)
        }
    }

    fun applyUploadProgress(progress: Float) {
        // NaN or infinite input becomes 0 and anything else is clamped to 0..1; for example 1.3
        // becomes 1.0 and -0.2 becomes 0.
        val safe = progress.takeIf { !it.isNaN() && !it.isInfinite() }?.coerceIn(0f, 1f) ?: 0f
        setState {
            val currentProgress = it.uploadProgress
            // A NaN or infinite stored value counts as 0, and the max below never lets progress go
            // back: a stored 0.6 with a new 0.4 stays 0.6.
            val currentSafe = currentProgress.takeIf { p -> !p.isNaN() && !p.isInfinite() } ?: 0f
            it.copy(uploadProgress = max(currentSafe, safe))
        }
    }

    suspend fun refreshAiChatMembershipTier(uid: Long, reason: String): String? {
        // Without a signed-in user the tier settles on STANDARD and is marked ready with no
        // request and no cache write.
        if (uid <= 0L) {
            setState {
                it.copy(
                    aiChatMembershipTier = "STANDARD",
                    aiChatMembershipReady = true
                )
            }
            return "STANDARD"
        }
        // The refreshing flag is set before the request and cleared in finally, together with
        // ready, on every exit.
        setState { it.copy(aiChatMembershipRefreshing = true) }
        return try {
            val response = withContext(Dispatchers.IO) {
                fetchAiChatMembershipResp()
            }
            // Only response code 200 both updates the cache and yields a tier; any other code
            // returns null and leaves the tier on screen as it was.
            val resolvedTier = if (response.code == 200) {
                // The cache is written before the tier is normalised, so a 200 with null data
                // removes this uid's cached entry.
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
            // Runs on success, on a caught exception and on cancellation, so once a refresh has
            // started, ready ends true and refreshing ends false.
            setState {
                it.copy(
                    aiChatMembershipReady = true,
                    aiChatMembershipRefreshing = false
                )
            }
        }
    }

    fun loadAiChatMembershipOnEnter(uid: Long?) {
        viewModelScope.launch {
            // Without a valid uid the tier settles on STANDARD at once and no refresh runs.
            if (uid == null || uid <= 0L) {
                setState {
                    it.copy(
                        aiChatMembershipRefreshing = false,
                        aiChatMembershipReady = true,
                        aiChatMembershipTier = "STANDARD"
                    )
                }
                return@launch
            }
            // refreshAiChatMembershipTier sets the flags itself, so its returned tier is not
            // needed here.
            refreshAiChatMembershipTier(uid, reason = "enter")
        }
    }

    // True while an upload for this record is running, being observed, or still marked as syncing.
    private fun isFirstContentGenerateInFlight(): Boolean {
        val state = _uiState.value
        if (uploadJob?.isActive == true) return true
        if (uploadObserveJob?.isActive == true) return true
        if (RecordingUploadManager.isActivelyUploading(recordId)) return true
        // The last check covers a UI that still shows Uploading with syncing set while no upload
        // job or manager task is seen by this instance.
        return state.isSyncing && state.loadState == ProcessingStage.Uploading
    }

    fun startFirstContentGenerate(uid: String, pipelineMode: String) {
        val trimmedUid = uid.trim()
        // A blank uid stops here with a login toast; no analytics are logged and no state changes.
        if (trimmedUid.isBlank()) {
            viewModelScope.launch {
                _effects.emit(RecordDetailEffect.ShowToastText("请先登录后再生成内容"))
            }
            return
        }
        // Offline and Weak are treated alike: analytics are logged with the reason weak_network,
        // the weak network alert is emitted, and no upload starts.
        when (NetworkUtils.currentQuality(appContext)) {
            NetworkQuality.Offline, NetworkQuality.Weak -> {
                DetailAnalytics.logRecord(
                    appContext,
                    "content_generate_click",
                    0,
                    ext = mapOf(
                        "stage" to _uiState.value.loadState.name.lowercase(Locale.ROOT),
                        "reason" to "weak_network"
                    )
                )
                viewModelScope.launch {
                    _effects.emit(RecordDetailEffect.ShowWeakNetworkAlert)
                }
            }
            NetworkQuality.Good -> {
                // A running uploadJob means this instance already started the pipeline, so the tap
                // is dropped without feedback.
                if (uploadJob?.isActive == true) return
                // An upload is already running for this record: follow it instead of starting another.
                if (RecordingUploadManager.isActivelyUploading(recordId) || uploadObserveJob?.isActive == true) {
                    attachToActiveUploadIfNeeded(pipelineMode)
                    return
                }
                val state = _uiState.value
                val filePath = state.filePath?.trim() ?: ""
                // Only an existing, non-empty local file is uploaded; a blank path, a missing file
                // or a zero-length file falls through to the file_not_found analytics and toast
                // below.
                if (filePath.isNotBlank() && File(filePath).exists() && File(filePath).length() > 0L) {
                    // The pending record load is stopped before the Uploading state is set;
                    // getRecord also refuses to start while this instance's own generate is in
                    // flight and the manager reports no upload.
                    getRecordJob?.cancel()
                    getRecordJob = null
                    // State is set before launching, so a repeated tap already sees Uploading.
                    setState {
                        it.copy(
                            loadState = ProcessingStage.Uploading,
                            uploadProgress = 0f,
                            isSyncing = true,
                            summaryPipelineMode = pipelineMode
                        )
                    }
                    // The uid has been trimmed and the file path checked above, so the work
                    // receives values that passed these checks.
                    viewModelScope.launch {
                        startFirstContentGenerateWork(trimmedUid, filePath, pipelineMode)
                    }
                    return
                }
                DetailAnalytics.logRecord(
                    appContext,
                    "content_generate_click",
                    0,
                    ext = mapOf(
                        "stage" to state.loadState.name.lowercase(Locale.ROOT),
                        "reason" to "file_not_found"
                    )
                )
                viewModelScope.launch {
                    showUploadFileNotFoundToast()
                }
            }
        }
    }

    fun attachToActiveUploadIfNeeded(
        pipelineMode: String?,
    ) {
        // ✅ 优先级1：内存有进程内上传，直接走进程内观察
        if (RecordingUploadManager.isActivelyUploading(recordId)) {
            // The manager's snapshot seeds the progress bar, clamped to 0..1; with no snapshot the
            // current progress is kept.
            val task = RecordingUploadManager.taskInfo(recordId)
            setState {
                it.copy(
                    loadState = ProcessingStage.Uploading,
                    isSyncing = true,
                    uploadProgress = task?.progress?.coerceIn(0f, 1f) ?: it.uploadProgress,
                    isCancellingUpload = false,
                    summaryPipelineMode = pipelineMode ?: it.summaryPipelineMode,
                )
            }
            // The file path is read after the state update and passed on as a plain string, empty
            // when state has none.
            val localFilePath = _uiState.value.filePath.orEmpty()
            viewModelScope.launch {
                attachToActiveUpload(
                    path = localFilePath,
                    pipelineMode = pipelineMode,
                    snapshot = task,
                )
            }
            return
        }

        // ✅ 恢复：没有进程内上传，但 uiState 或 Manager 里还有未完成的 pendingOpId
        val pendingOpId = _uiState.value.uploadId.trim()
            .ifBlank { RecordingUploadManager.taskInfo(recordId)?.operationId?.trim().orEmpty() }

        // Recovery needs both a pending op id, from state first and otherwise from the manager's
        // task, and the Uploading stage; for example, an op id with the stage at Idle does
        // nothing.
        val isColdStartUploadRecovery = pendingOpId.isNotBlank()
                && _uiState.value.loadState == ProcessingStage.Uploading

        // ✅ 优先级2：已有 pendingOpId 且仍处于上传阶段 → 接回已有的上传
        if (isColdStartUploadRecovery) {
            // A running uploadJob already owns this upload, so no second attach is launched.
            if (uploadJob?.isActive == true) return
            viewModelScope.launch {
                attachOperationToActiveUpload(
                    path = _uiState.value.filePath.orEmpty(),
                    pipelineMode = pipelineMode,
                    op = pendingOpId,
                )
            }
            return
        }

        // 其他情况不干预
    }

    /**
     * 观察 [RecordingUploadManager] 的上传任务并继续后续处理；使用独立的 uploadObserveJob，而不是 uploadJob。
     */
    internal fun observeUploadManagerThenContinue(
        uid: String,
        localFilePath: String?,
        pipelineMode: String?,
    ) {
        // Returns while an observer is active; the cancel that follows only affects a finished
        // job, and the field is then replaced.
        if (uploadObserveJob?.isActive == true) return
        uploadObserveJob?.cancel()
        uploadObserveJob = viewModelScope.launch {
            // A null pipeline mode falls back to the mode in state when the observer launches.
            observeUploadTaskUpdates(uid, localFilePath.orEmpty(), pipelineMode ?: _uiState.value.summaryPipelineMode)
        }
    }

    internal fun applyUploadTaskToUi(task: RecordingUploadTaskInfo) {
        // Progress is pinned for phases that have no byte progress: 0 while the ticket is
        // requested, 1 once STT is submitted or the task has completed; other states use the
        // task's own progress clamped to 0..1.
        setState { state ->
            val progress = when (task.state) {
                RecordingUploadState.RequestingTicket -> 0f
                RecordingUploadState.SubmittingSTT,
                RecordingUploadState.Completed -> 1f
                else -> task.progress.coerceIn(0f, 1f)
            }
            // Only an actively uploading task forces the Uploading stage; otherwise the current
            // stage stays, so this function never moves the stage away from Uploading.
            val stage = if (task.isActivelyUploading) {
                ProcessingStage.Uploading
            } else {
                state.loadState
            }
            // A blank or null operation id in the task keeps the old upload id, and isUpload can
            // only change from false to true here.
            state.copy(
                loadState = stage,
                uploadProgress = progress,
                uploadId = task.operationId?.takeIf { it.isNotBlank() } ?: state.uploadId,
                isUpload = state.isUpload || !task.operationId.isNullOrBlank(),
            )
        }
    }

    internal fun runPostUploadPipeline(
        uid: String,
        localFilePath: String?,
        pipelineMode: String?,
        existingOperationId: String?,
    ) {
        // The previous pipeline is cancelled first, so uploadJob holds at most one pipeline at a
        // time.
        uploadJob?.cancel()
        uploadJob = viewModelScope.launch {
            runPostUploadPipelineStep(
                uid = uid,
                localFilePath = localFilePath.orEmpty(),
                existingOperationId = existingOperationId.orEmpty(),
                pipelineMode = pipelineMode ?: _uiState.value.summaryPipelineMode,
            )
        }
    }

    /**
     * The pipeline after the upload: awaits the transcript and title for [existingOperationId] (or
     * uploads first when there is none) and mirrors each step into the UI state.
     */
    private suspend fun runPostUploadPipelineStep(
        uid: String,
        localFilePath: String,
        existingOperationId: String,
        pipelineMode: String,
    ) {
        try {
            // Progress is shown as full and the stage as Recognizing before reUploadIfNeeded
            // starts; the stage callback below replaces the stage as the pipeline moves on.
            setState {
                it.copy(
                    uploadId = existingOperationId.ifBlank { it.uploadId },
                    loadState = ProcessingStage.Recognizing,
                    uploadProgress = 1f,
                    isWaitLoadSegments = true,
                )
            }
            // The arguments are positional: context, api, repository, record id, uid, file path,
            // language and template, then callbacks for text, segments, summary, operation id,
            // title with path, and stage, a method-reference wrapper, a predicate that returns
            // false, an error callback and a network-back callback, then the existing op id, a
            // waiting callback, the pipeline mode and the mind map callback.
            reUploadIfNeeded(
                appContext,
                api,
                repository,
                recordId,
                uid,
                localFilePath,
                _uiState.value.language,
                _uiState.value.selectedTemplateId,
                { text ->
                    setState {
                        // haveGenerated only turns on, so a later blank text does not clear it,
                        // while emptyRecordState follows each text that arrives.
                        it.copy(
                            text = text,
                            haveGenerated = text.isNotBlank() || it.haveGenerated,
                            emptyRecordState = text.isBlank(),
                        )
                    }
                    // Non-blank text switches to Content unless the tab is locked, and requests
                    // the topic directory with transcription marked as done.
                    if (text.isNotBlank()) {
                        setContentTabIfAllowed("generate_content_onText")
                        ensureTopicDirectoryIfReady("generate_content_onText", true)
                    }
                },
                { segments ->
                    setState { it.copy(transcribeSegments = segments, isWaitLoadSegments = false) }
                },
                { summary ->
                    setState { it.copy(recordSummary = summary) }
                },
                { operationId ->
                    setState { it.copy(uploadId = operationId, isUpload = true) }
                },
                { title, path ->
                    setState { it.copy(title = title, filePath = path.ifBlank { it.filePath }) }
                },
                { stage ->
                    Timber.tag("RecordDetailDiag").d("%s", "reUpload(onGenerate) stage -> $stage recordId=$recordId")
                    // Stages set here pass through the finally block below only if they are
                    // Uploading, Recognizing or GeneratingTitle; any other stage stays after the
                    // pipeline ends.
                    setState { it.copy(loadState = stage) }
                },
                RecordDetailViewModelMethodCallableReference(this),
                { false },
                { error ->
                    Timber.tag("RecordDetailDiag")
                        .e("%s", "reUpload(onGenerate) error code=${error.code} msg=${error.message}")
                    // The error effect is emitted from its own coroutine in viewModelScope, and
                    // the segment wait flag is cleared at once, so the spinner does not wait on
                    // the effect.
                    viewModelScope.launch { emitUploadErrorEffect(error) }
                    setState { it.copy(isWaitLoadSegments = false) }
                },
                {
                    Timber.tag("RecordDetailDiag").d("reUpload(onGenerate) network back recordId=$recordId")
                },
                existingOperationId,
                { waiting ->
                    setState { it.copy(isSyncing = waiting || it.isSyncing) }
                },
                pipelineMode,
                { result -> applyMindMapFromStream(result) },
            )
        } catch (e: CancellationException) {
            // Cancellation is logged and rethrown, so the job ends as cancelled; any other
            // exception is logged and swallowed, and finally runs in both cases.
            Timber.tag("RecordDetail").d("转写/摘要被取消: " + e.message)
            throw e
        } catch (e: Exception) {
            Timber.tag("RecordDetail").e(e, "%s", "转写/摘要失败")
        } finally {
            // Leave the uploading stage and the syncing flag on every exit path
            setState {
                // Only the stages this pipeline moves through are reset to Idle; for example, a
                // Summarizing stage reported through the stage callback is left in place, while
                // isSyncing is always cleared.
                val wasBusy = it.loadState == ProcessingStage.Uploading || it.loadState == ProcessingStage.Recognizing ||
                    it.loadState == ProcessingStage.GeneratingTitle
                it.copy(
                    loadState = if (wasBusy) ProcessingStage.Idle else it.loadState,
                    isWaitLoadSegments = if (wasBusy) false else it.isWaitLoadSegments,
                    isSyncing = false,
                )
            }
        }
    }

    fun cancelFirstContentGenerate() {
        Timber.tag("RecordDetail").d("用户点击取消上传")
        // The cancelling flag is raised before the manager and both jobs are cancelled and lowered
        // again in the next state write, so it only covers the cancellation calls.
        setState { it.copy(isCancellingUpload = true) }
        // Cancel in-process upload pipeline and observers
        RecordingUploadManager.cancelUpload(recordId)
        uploadObserveJob?.cancel()
        uploadObserveJob = null
        uploadJob?.cancel()
        uploadJob = null

        // The UI returns to Idle with zero progress before cancelFirstContentGenerateStep runs,
        // and that step runs in a new coroutine that is not awaited.
        setState {
            it.copy(
                isSyncing = false,
                uploadProgress = 0f,
                loadState = ProcessingStage.Idle,
                isCancellingUpload = false,
            )
        }
        viewModelScope.launch {
            cancelFirstContentGenerateStep()
        }
    }

    /**
     * 用户从详情页返回：停止观察上传；未处于上传阶段且没有进程内上传时同时取消 uploadJob，
     * 否则把界面状态复位为 Idle。返回离开时是否仍在上传。
     */
    fun onLeaveDetailPageWhileUploadMayContinue(): Boolean {
        // Computed before anything is cancelled, so the result reflects the upload as it was when
        // the user left.
        val shouldCleanupFromService =
            RecordingUploadManager.isActivelyUploading(recordId) ||
                _uiState.value.loadState == ProcessingStage.Uploading

        // 只取消「观察任务」，不停 upload 本身
        uploadObserveJob?.cancel()
        uploadObserveJob = null

        // ✅ 仅在不处于上传阶段且没有进程内上传时才取消 uploadJob
        val isPhase2 = _uiState.value.loadState == ProcessingStage.Uploading
        // When the stage is not Uploading and the manager has no upload, the pipeline job is
        // cancelled and the UI is left as it is; for example, Recognizing with no manager upload
        // cancels uploadJob and returns false. Otherwise the upload keeps running and only the UI
        // is reset.
        if (!isPhase2 && !RecordingUploadManager.isActivelyUploading(recordId)) {
            uploadJob?.cancel()
            uploadJob = null
            return shouldCleanupFromService
        }

        setState {
            it.copy(
                isSyncing = false,
                loadState = ProcessingStage.Idle,
                isCancellingUpload = false,
            )
        }
        return shouldCleanupFromService
    }

    fun getRecord() {
        // A load is refused while this instance's own pipeline or observer holds the first
        // generate but the manager reports no active upload; when the manager is uploading, the
        // load goes ahead anyway.
        val isDetailInsideCriticalWindow = isFirstContentGenerateInFlight() &&
            !RecordingUploadManager.isActivelyUploading(recordId)
        if (isDetailInsideCriticalWindow) {
            Timber.tag("RecordDetailDiag").d(
                "%s", "getRecord skipped, first generate in flight recordId=$recordId"
            )
            return
        }
        // Each call replaces the previous load, so only the latest getRecordBody writes its
        // result.
        getRecordJob?.cancel()
        getRecordJob = viewModelScope.launch {
            getRecordBody()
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
        // -1 marks that no start time was recorded for this trace.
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
        // A template id of 0 or less is logged as no template.
        val tmpl = templateId ?: state.selectedTemplateId.takeIf { it > 0 }
        // The start time stored here is read back by trackSummaryGenerateResult for the elapsed
        // time and by markSummaryEnd for its trace.
        setState { it.copy(summaryTraceStartAt = System.currentTimeMillis()) }
        DetailAnalytics.logRecord(
            appContext,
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
        // The elapsed time is null when no start was recorded and is never negative; for example,
        // a start 1500 ms ago logs 1500.
        val elapsed = state.summaryTraceStartAt.takeIf { it > 0 }?.let { start ->
            (System.currentTimeMillis() - start).toInt().coerceAtLeast(0)
        }
        // Reset to 0, so a second result logged without a new start carries no elapsed time.
        setState { it.copy(summaryTraceStartAt = 0L) }
        // The arguments are positional after the event name: the outcome as 1 or 0, the elapsed
        // time, then the extras; the failure reason is dropped when success is true.
        DetailAnalytics.logRecord(
            appContext,
            "summary_generate_result",
            if (success) 1 else 0,
            elapsed,
            DetailAnalytics.summaryGenerateExt(
                pipe,
                trigger,
                tmpl,
                reason = if (success) null else reason,
            ),
        )
    }

    /** 轮询最多 3 次，每次间隔 2 秒：done / failed / empty / error 立即返回，否则返回 pending。 */
    suspend fun pollSummaryStatusMax3(operationId: String, source: String): Pair<String, String?> {
        repeat(3) {
            // Each attempt runs the status request on IO; a null result is turned into the status
            // "error" before normalising and ends polling at once.
            val once: SummaryStatusOnce? = withContext(Dispatchers.IO) {
                PollSummaryStatusMax3StatusOnce(this@RecordDetailViewModel, operationId)()
            }
            val status = RecordingStatusHelper.normalizeStatus(once?.status ?: "error")
            val summary = once?.summary
            // Any status other than the four listed keeps polling, and the delay follows every
            // attempt including the third, so a result of pending takes about 6 s plus three
            // request times.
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
        // The flag is set before the jobs are cancelled, so streams that check it through
        // shouldCancel stop as well; it stays true until a new summary start resets it.
        summaryStreamCancelRequested = true
        tabAutoSummaryJob?.cancel()
        tabAutoSummaryJob = null
        getRecordJob?.cancel()
        getRecordJob = null
        summaryResumeJob?.cancel()
        summaryResumeJob = null
        summaryKickInFlightOpId = null
    }

    /**
     * 手动「生成摘要」：切到 Summarizing，取消进行中的任务，并在 IO 上启动摘要管线。
     * 传入 [templateId] 时同时切到 AI 摘要页并持久化 Tab 字段。
     */
    fun beginManualSummaryPipeline(templateId: Int? = null, pipelineMode: String) {
        // Reset, so a stop from an earlier run does not end this one.
        summaryStreamCancelRequested = false
        // The op id is captured before the state change and passed to the IO pipeline; a blank op
        // id is stored as null in summaryKickAttemptedOpId.
        val opId = _uiState.value.uploadId.trim()
        setState { cur ->
            cur.copy(
                loadState = ProcessingStage.Summarizing,
                isSummarizing = true,
                recordSummary = "",
                summaryMindMap = null,
                showMindMapPreview = false,
                summaryKickAttemptedOpId = opId.takeIf { it.isNotBlank() },
                summaryPipelineMode = pipelineMode,
            )
            .let { s ->
                if (templateId != null) {
                    s.copy(
                        selectedTemplateId = templateId,
                        tabIndex = TabIndex.AISummary,
                        keepAiSummaryAfterTemplateReturn = true,
                        userPinnedTab = true,
                    )
                } else {
                    s
                }
            }
        }
        if (templateId != null) {
            // The positional arguments are tab AISummary, userPinned true and
            // keepAiSummaryAfterTemplate true, matching the copy above.
            persistTabFields(TabIndex.AISummary, true, true)
        }
        // Jobs that could write the summary or reload the record are stopped, and the in-flight
        // marker is cleared, so a kick for this op id is not skipped as a duplicate.
        tabAutoSummaryJob?.cancel()
        tabAutoSummaryJob = null
        getRecordJob?.cancel()
        getRecordJob = null
        summaryKickInFlightOpId = null
        // Runs the overload that takes the op id, on IO, without waiting for it.
        viewModelScope.launch(Dispatchers.IO) {
            beginManualSummaryPipeline(opId)
        }
    }

    /**
     * 结束手动摘要：清除流式标志，Summarizing 状态回到 Idle。
     */
    fun endManualSummaryPipeline() {
        // Only the Summarizing stage goes back to Idle; any other stage set meanwhile stays.
        setState { cur ->
            cur.copy(
                isSummarizing = false,
                loadState = if (cur.loadState == ProcessingStage.Summarizing) ProcessingStage.Idle else cur.loadState,
            )
        }
    }

    /** 记录该 opId 已触发摘要，供 [hasLocalSummaryTriggered] 识别 */
    private suspend fun markSummaryTriggered(opId: String) {
        val id = opId.trim()
        if (id.isBlank()) return
        // The in-memory mark lets hasLocalSummaryTriggered answer without reading
        // RecordingSummaryTriggerPrefs; the stored mark is written afterwards on IO.
        setState { cur -> cur.copy(summaryKickAttemptedOpId = id) }
        withContext(Dispatchers.IO) {
            RecordDetailMarkTriggeredWork(this@RecordDetailViewModel, id).run()
        }
    }

    /**
     * 撤销该 opId 的已触发标记（内存状态仅在 opId 相同时清空）。
     */
    private suspend fun clearSummaryTriggered(opId: String) {
        val id = opId.trim()
        if (id.isBlank()) return
        // A different op id held in memory is left alone; for example, clearing A while memory
        // holds B keeps B. The stored mark for this id is cleared in either case.
        setState { cur ->
            if (cur.summaryKickAttemptedOpId == id) {
                cur.copy(summaryKickAttemptedOpId = null)
            } else {
                cur
            }
        }
        withContext(Dispatchers.IO) {
            clearSummaryTriggeredWork(id)
        }
    }

    /** 在 IO 上写入空的本地摘要 */
    private suspend fun persistEmptyLocalSummary() {
        withContext(Dispatchers.IO) {
            persistEmptyLocalSummaryWork()
        }
    }

    private suspend fun hasLocalSummaryTriggered(opId: String): Boolean {
        val id = opId.trim()
        if (id.isBlank()) return false
        // Memory is checked first, and the prefs are read on IO only when the in-memory op id
        // differs; a blank id never counts as triggered.
        if (_uiState.value.summaryKickAttemptedOpId == id) return true
        return withContext(Dispatchers.IO) {
            RecordingSummaryTriggerPrefs.wasTriggered(appContext, id)
        }
    }

    /** 立即切到 AI 摘要页的 Summarizing UI */
    private fun enterPendingSummaryUi(opId: String) {
        // The shown summary and mind map are cleared and the AI summary tab is selected before
        // polling starts; only the tab is persisted here.
        setState {
            it.copy(
                loadState = ProcessingStage.Summarizing,
                recordSummary = "",
                summaryMindMap = null,
                showMindMapPreview = false,
                isSummarizing = true,
                summaryKickAttemptedOpId = opId,
                tabIndex = TabIndex.AISummary,
            )
        }
        persistTabFields(TabIndex.AISummary)
        // The empty local summary is written in a separate IO coroutine that is not awaited.
        viewModelScope.launch(Dispatchers.IO) {
            persistEmptyLocalSummaryWork()
        }
    }

    /** 在 IO 上轮询待处理的摘要直到完成 */
    private suspend fun pollPendingSummaryUntilDone(opId: String): String? {
        return withContext(Dispatchers.IO) {
            // Returns null when polling ends without summary text.
            PollPendingSummaryUntilDone(this@RecordDetailViewModel, opId)()
        }
    }

    suspend fun applySummaryMindMapFromStream(result: SummaryStreamCollectResult) {
        applyMindMapFromStream(result)
    }

    suspend fun reloadSummaryMindMapFromLocal() {
        val m = withContext(Dispatchers.IO) {
            loadMindMapFromLocal()
        }
        // A stored map that is not renderable counts as none, so the map and its preview are
        // cleared together.
        val show = m != null && m.isRenderable()
        setState {
            it.copy(
                summaryMindMap = if (show) m else null,
                showMindMapPreview = show,
            )
        }
    }

    internal suspend fun applyMindMapFromStatusOnce(once: SummaryStatusOnce) {
        // Adapts a status result to the stream result shape: a null summary becomes empty text,
        // and only the status string "failed" marks the map as failed.
        applyMindMapFromStream(
            SummaryStreamCollectResult(
                summary = once.summary ?: "",
                mindMap = once.mindMap,
                mindMapFailed = once.mindMapStatus == "failed",
            ),
        )
    }

    /**
     * 当前没有可渲染的脑图时，先从本地读取；本地也没有时用 status 结果补上。
     */
    internal suspend fun hydrateMindMapFromStatusIfMissing(once: SummaryStatusOnce?) {
        if (once == null) return
        // A renderable map already in state is never replaced here.
        if (_uiState.value.summaryMindMap?.isRenderable() == true) return
        val fromDb = withContext(Dispatchers.IO) {
            loadMindMapFromLocal()
        }
        if (fromDb?.isRenderable() == true) {
            setState { it.copy(summaryMindMap = fromDb, showMindMapPreview = true) }
            return
        }
        // With neither a map nor a map status from the server there is nothing to apply, so the
        // state stays as it was.
        if (once.mindMapStatus == null && once.mindMap == null) return
        applyMindMapFromStatusOnce(once)
    }

    internal suspend fun applyMindMapFromStream(result: SummaryStreamCollectResult) {
        // The stream result is applied on IO before the UI changes, and the UI update below waits
        // for that step.
        withContext(Dispatchers.IO) {
            applyMindMapStreamWork(result)
        }
        // Shown only when the map is not marked failed and is renderable; for example, a
        // renderable map with mindMapFailed true is hidden.
        val show = !result.mindMapFailed && result.mindMap?.isRenderable() == true
        Timber.tag("RecordDetailAiSummary").d(
            "%s",
            "mindMap apply show=$show failed=${result.mindMapFailed} " +
                "renderable=${result.mindMap?.isRenderable()} " +
                "title=${result.mindMap?.title ?: ""}",
        )
        setState {
            it.copy(
                summaryMindMap = if (show) result.mindMap else null,
                showMindMapPreview = show,
            )
        }
    }

    /**
     * After a restore, returns the finished summary if the server already has one, or waits for a
     * pending one that this device started itself. A summary is never started from here.
     */
    private suspend fun fetchOrKickSummaryAfterRestore(uploadId: String, source: String): RestoreSummaryFetch {
        // A failed status request becomes null, which reaches the last return.
        val sumStatus: SummaryStatusOnce? = withContext(Dispatchers.IO) {
            runCatching { summaryStatusOnce(uploadId) }.getOrNull()
        }
        Timber.tag(AI_TAG).d(
            "%s",
            "fetchOrKickSummaryAfterRestore source=$source opId=$uploadId status=${sumStatus?.status}" +
                " summaryLen=${sumStatus?.summary?.length ?: 0}" +
                " localTriggered=${hasLocalSummaryTriggered(uploadId)}",
        )
        // A done status with a blank summary is not treated as done and falls through to the
        // checks below.
        if (sumStatus != null && sumStatus.status == "done" && !sumStatus.summary.isNullOrBlank()) {
            return RestoreSummaryFetch(sumStatus.summary, sumStatus)
        }
        // A pending status is waited on only when this device triggered it; a pending summary
        // started elsewhere returns no text.
        if (sumStatus != null && sumStatus.status == "pending" && hasLocalSummaryTriggered(uploadId)) {
            return RestoreSummaryFetch(pollPendingSummaryUntilDone(uploadId), sumStatus)
        }
        Timber.tag(AI_TAG).d(
            "%s",
            "fetchOrKick skip kick reason=autoStartForbidden source=$source opId=$uploadId status=${sumStatus?.status}",
        )
        // Every other case returns no text but still hands back the status for later use.
        return RestoreSummaryFetch(null, sumStatus)
    }

    internal suspend fun applyCompletedSummaryFromServer(
        source: String,
        uploadId: String,
        summaryText: String,
        serverLang: String?,
        fallbackUiLang: String?,
    ) {
        // The text is normalised once and the same value is shown, saved and measured in the log.
        val normalized = normalizeSpaces(summaryText)
        // Language order: the server field, then a language inferred from the text, then the
        // caller's fallback, then the current language; summaryUiLanguageOrDefault falls back to
        // the app default.
        val summaryLang = resolveSummaryLanguageFromServer(serverLang, true)
            ?: inferSummaryLanguageFromText(normalized)
        // A completed summary always ends the busy state, moves to the AI summary tab and stores
        // the op id it belongs to.
        setState {
            it.copy(
                language = summaryUiLanguageOrDefault(summaryLang ?: fallbackUiLang ?: it.language, appSummaryLanguageDefault()),
                recordSummary = normalized,
                loadState = ProcessingStage.Idle,
                isSummarizing = false,
                uploadId = uploadId,
                tabIndex = TabIndex.AISummary,
            )
        }
        // Only the stored trigger mark is cleared here; the in-memory summaryKickAttemptedOpId is
        // left as it was.
        withContext(Dispatchers.IO) {
            clearSummaryTriggeredWork(uploadId)
        }
        persistTabFields(TabIndex.AISummary)
        withContext(Dispatchers.IO) {
            // Saved with the resolved language, which is null when neither the server nor the text
            // gave one.
            RecordDetailSummarySaver(summaryLang, this@RecordDetailViewModel, normalized).save()
        }
        markSummaryEnd(source, "done")
        Timber.tag(AI_TAG).d(
            "%s",
            "$source applied summary recordId=$recordId len=${normalized.length}" +
                " preview=${normalized.take(120).replace('\n', ' ')}",
        )
    }

    /**
     * Returns true when it settled the summary: a failed or empty done status with no local
     * summary, a done summary applied, or any pending case; false when preconditions fail, the op
     * id was never triggered here, a local summary already exists, or the status is anything else.
     */
    internal suspend fun resumeInFlightSummaryIfNeededSuspend(source: String): Boolean {
        val s = _uiState.value
        // Preconditions: the record is loaded, an upload id and a transcript exist, the transcript
        // is not the empty-STT marker, the network is up, and no summary is already streaming.
        if (!s.isGetRecord || s.uploadId.isBlank() || s.text.isBlank()) return false
        if (isSttEmptyTranscriptForSummary(s.text, appContext)) return false
        if (!NetworkUtils.isNetworkAvailable(appContext)) return false
        if (s.loadState == ProcessingStage.Summarizing && s.isSummarizing) return false

        val opId = s.uploadId.trim()
        val triggered = hasLocalSummaryTriggered(opId)
        if (!triggered) {
            Timber.tag("RecordDetailAiSummary").d("%s", "$source skip resume reason=notTriggered opId=$opId")
            return false
        }

        // A failed status request gives null, which reaches normalizeStatus as null.
        val once: SummaryStatusOnce? = withContext(Dispatchers.IO) { runCatching { summaryStatusOnce(opId) }.getOrNull() }
        val status = RecordingStatusHelper.normalizeStatus(once?.status)
        Timber.tag("RecordDetailAiSummary").d(
            "%s",
            "$source resume check recordId=$recordId opId=$opId status=$status localLen=${s.recordSummary.length}"
        )

        when (status) {
            "failed" -> {
                // The local summary counts as empty when it is blank, the "(No Content)"
                // placeholder or the localized empty text; a real local summary is never replaced
                // because of a server failure.
                val localEmpty = s.recordSummary.isBlank() ||
                    s.recordSummary == "(No Content)" ||
                    s.recordSummary == appContext.getString(R.string.summary_empty)
                if (!localEmpty) return false
                setState {
                    it.copy(
                        recordSummary = appContext.getString(R.string.summary_empty),
                        loadState = ProcessingStage.Idle,
                        isSummarizing = false
                    )
                }
                clearSummaryTriggered(opId)
                markSummaryEnd(source, "aiSummaryFailed")
                return true
            }

            "done" -> {
                val doneSummary = once?.summary?.trim().orEmpty()
                val localEmpty = s.recordSummary.isBlank() ||
                    s.recordSummary == "(No Content)" ||
                    s.recordSummary == appContext.getString(R.string.summary_empty)
                if (!localEmpty) return false
                // A done status without text shows the empty-summary text and clears the trigger,
                // so a later resume does not try again.
                if (doneSummary.isBlank()) {
                    setState {
                        it.copy(
                            recordSummary = appContext.getString(R.string.summary_empty),
                            loadState = ProcessingStage.Idle,
                            isSummarizing = false
                        )
                    }
                    clearSummaryTriggered(opId)
                    markSummaryEnd(source, "done_empty")
                    return true
                }
                applyCompletedSummaryFromServer(
                    source = source,
                    uploadId = opId,
                    summaryText = doneSummary,
                    serverLang = once?.language,
                    fallbackUiLang = s.language
                )
                // The mind map from the same status result is applied after the summary text.
                if (once != null) {
                    applyMindMapFromStatusOnce(once)
                }
                return true
            }

            "pending" -> {
                // Server is still generating: show the pending UI and poll until a result arrives.
                enterPendingSummaryUi(opId)
                // enterPendingSummaryUi already set the in-memory mark; this also writes it to the
                // trigger prefs.
                markSummaryTriggered(opId)
                trackSummaryGenerateStart(trigger = "auto_resume", pipelineMode = s.summaryPipelineMode)
                val doneText = pollPendingSummaryUntilDone(opId)
                if (!doneText.isNullOrBlank()) {
                    applyCompletedSummaryFromServer(
                        source = source,
                        uploadId = opId,
                        summaryText = doneText,
                        serverLang = once?.language,
                        fallbackUiLang = s.language
                    )
                    trackSummaryGenerateResult(
                        trigger = "auto_resume",
                        success = true,
                        pipelineMode = s.summaryPipelineMode
                    )
                    return true
                }
                // The empty state is written only while this coroutine is still active, and the
                // failure reason tells a stop request (cancelled) apart from an empty result; true
                // is returned either way.
                if (coroutineContext.isActive) {
                    setState {
                        it.copy(
                            recordSummary = appContext.getString(R.string.summary_empty),
                            loadState = ProcessingStage.Idle,
                            isSummarizing = false
                        )
                    }
                    clearSummaryTriggered(opId)
                    markSummaryEnd(source, "pending_poll_empty")
                    trackSummaryGenerateResult(
                        trigger = "auto_resume",
                        success = false,
                        reason = if (summaryStreamCancelRequested) "cancelled" else "empty_summary",
                        pipelineMode = s.summaryPipelineMode
                    )
                }
                return true
            }

            else -> return false
        }
    }

    fun resumeInFlightSummaryIfNeeded(source: String = "reenter") {
        // Replaces any earlier resume job; the Boolean result is not used.
        summaryResumeJob?.cancel()
        summaryResumeJob = viewModelScope.launch {
            resumeInFlightSummaryIfNeededSuspend(source)
        }
    }

    fun refreshSummaryFromServerIfReady(expectedOperationId: String) {
        val opId = expectedOperationId.trim()
        // A blank op id never starts a refresh, and each call cancels the one before it.
        if (opId.isBlank()) return
        refreshSummaryJob?.cancel()
        refreshSummaryJob = viewModelScope.launch {
            refreshSummaryFromServerIfReadyBody(opId)
        }
    }

    internal fun clearAutoSummaryBusyFlags(state: RecordDetailUiState): RecordDetailUiState {
        // A running template or language change keeps its busy flag, so it is left alone;
        // otherwise isSummarizing is cleared.
        return if (state.isProcessingTemplate || state.isLanguageChanging) {
            state
        } else {
            state.copy(
                isSummarizing = false
            )
        }
    }

    internal fun clearAutoSummaryLoadState(state: RecordDetailUiState): RecordDetailUiState {
        if (state.isProcessingTemplate || state.isLanguageChanging) return state
        // Summarizing and GeneratingTitle go back to Idle; other stages, such as Uploading, stay.
        return when (state.loadState) {
            ProcessingStage.Summarizing,
            ProcessingStage.GeneratingTitle -> state.copy(
                loadState = ProcessingStage.Idle
            )
            else -> state
        }
    }

    /**
     * Returns the summary text for the operation or null. An op id that is already streaming
     * returns null, a reusable done summary is returned without streaming, and otherwise a new
     * stream starts; only a stream or a reused done summary produces text.
     */
    suspend fun kickSummaryOnceIfNeeded(
        operationId: String,
        source: String,
        preflightStatus: SummaryStatusOnce? = null,
    ): String? {
        // 仅允许手动触发的 summary，其他来源一律跳过
        if (source != "manual_summary") {
            Timber.tag("RecordDetailAiSummary")
                .d("%s", "kickSkipped reason=autoStartForbidden source=$source opId=$operationId")
            return null
        }
        val current = _uiState.value
        if (summaryKickInFlightOpId == operationId) {
            markSummaryCheckpoint(source, "kickSkipped reason=inFlight opId=$operationId")
            return null
        }
        // A status passed in by the caller saves one request; otherwise one is fetched on IO, and
        // a failure becomes null.
        val snapshot = preflightStatus ?: withContext(Dispatchers.IO) {
            runCatching { summaryStatusOnce(operationId) }.getOrNull()
        }
        val status = RecordingStatusHelper.normalizeStatus(snapshot?.status)
        // Set when an earlier attempt is redone; the stream then ignores the preflight status.
        var forceRekick = false
        val alreadyTriggered = hasLocalSummaryTriggered(operationId)
        // For an op id this device already triggered: a non-blank done summary is reused, pending
        // is waited on, and every other status clears the mark and streams again with forceRekick.
        if (alreadyTriggered) {
            when (status) {
                "done" -> {
                    val summaryText = snapshot?.summary?.trim().orEmpty()
                    if (summaryText.isNotBlank()) {
                        markSummaryCheckpoint(source, "alreadyAttempted -> reuse done opId=$operationId")
                        snapshot?.let { applyMindMapFromStatusOnce(it) }
                        return summaryText
                    }
                    markSummaryCheckpoint(source, "alreadyAttempted done empty -> rekick opId=$operationId")
                    clearSummaryTriggered(operationId)
                }

                "pending" -> {
                    markSummaryCheckpoint(source, "alreadyAttempted -> poll pending opId=$operationId")
                    enterPendingSummaryUi(operationId)
                    // finally clears the busy flags even when polling is cancelled, except while a
                    // template or language change holds them.
                    try {
                        return pollPendingSummaryUntilDone(operationId)
                    } finally {
                        setState { clearAutoSummaryBusyFlags(clearAutoSummaryLoadState(it)) }
                    }
                }

                "failed" -> {
                    markSummaryCheckpoint(source, "alreadyAttempted failed -> rekick opId=$operationId")
                    clearSummaryTriggered(operationId)
                }

                else -> {
                    markSummaryCheckpoint(source, "alreadyAttempted status=$status -> rekick opId=$operationId")
                    clearSummaryTriggered(operationId)
                }
            }
            // Reached only from the done-but-empty, failed and other-status branches, because the
            // first two branches return.
            forceRekick = true
        }
        // Not triggered before and done: a non-blank summary is marked and reused, and a blank one
        // streams with the preflight status. A failed status always forces a rekick, so for
        // example untriggered plus failed streams with no preflight status.
        if (status == "done") {
            if (!forceRekick) {
                val summaryText = snapshot?.summary?.trim().orEmpty()
                if (summaryText.isNotBlank()) {
                    markSummaryTriggered(operationId)
                    snapshot?.let { applyMindMapFromStatusOnce(it) }
                    return summaryText
                }
            }
        } else if (status == "failed") {
            markSummaryCheckpoint(source, "kick retry after failed opId=$operationId")
            forceRekick = true
        }
        // Cleared so an earlier stop does not end this stream; the in-flight op id blocks a
        // parallel kick until the finally block.
        summaryStreamCancelRequested = false
        summaryKickInFlightOpId = operationId
        setState {
            it.copy(
                recordSummary = "",
                loadState = ProcessingStage.Summarizing,
                isSummarizing = true,
            )
        }
        // The op id is marked and the local summary blanked before streaming, so
        // hasLocalSummaryTriggered already reports this op id while the stream runs.
        markSummaryTriggered(operationId)
        persistEmptyLocalSummary()
        markSummaryCheckpoint(
            source,
            "kickStart opId=$operationId textLen=${current.text.length} lang=${current.language}"
        )
        val trigger = DetailAnalytics.resolveSummaryTrigger(source)
        trackSummaryGenerateStart(trigger, current.summaryPipelineMode)
        // The stream uses the state captured at entry (text, language, template and pipeline
        // mode), not later state; each delta is appended to recordSummary as it arrives.
        val summary = try {
            streamRecordingSummaryAndCollect(
                api = api,
                text = current.text,
                language = current.language,
                summaryTemplateType = current.selectedTemplateId,
                operationId = operationId,
                summaryPipelineMode = current.summaryPipelineMode,
                clientLocaleOverride = appClientLocaleTag(appContext),
                shouldCancel = { summaryStreamCancelRequested },
                onDelta = { delta ->
                    setState { it.copy(recordSummary = it.recordSummary + delta) }
                },
                onStatusOnce = { applyMindMapFromStatusOnce(it) },
                forceRekick = forceRekick,
                preflightStatus = if (forceRekick) null else snapshot,
            ).summary
        } catch (e: CancellationException) {
            markSummaryCheckpoint(source, "kickFailed error=${e::class.java.simpleName}:${e.message}")
            throw e
        } catch (e: Exception) {
            markSummaryCheckpoint(source, "kickFailed error=${e::class.java.simpleName}:${e.message}")
            Timber.tag("RecordDetailAiSummary")
                .e(e, "%s", "kickSummary failed source=$source opId=$operationId error=${e.message}")
            null
        } finally {
            // finally clears the in-flight op id and isSummarizing on every path, but loadState
            // stays Summarizing here.
            summaryKickInFlightOpId = null
            setState { clearAutoSummaryBusyFlags(it) }
        }
        // Read after the stream, so a stop requested during streaming counts as cancelled.
        val cancelled = summaryStreamCancelRequested
        if (summary.isNullOrBlank()) {
            Timber.tag("RecordDetailAiSummary")
                .w("%s", "kickSummary empty source=$source opId=$operationId cancelled=$summaryStreamCancelRequested")
            // After a stop the trigger mark is kept, so resumeInFlightSummaryIfNeededSuspend can
            // still find this op id; an empty result without a stop clears it.
            if (!cancelled) {
                clearSummaryTriggered(operationId)
            }
            trackSummaryGenerateResult(
                trigger = trigger,
                success = false,
                reason = if (cancelled) "cancelled" else "empty_summary",
            )
            return summary
        }
        // Marked again after success, before the completion notifier and the success analytics.
        markSummaryTriggered(operationId)
        Timber.tag("RecordDetailAiSummary")
            .d(
                "%s",
                "kickSummary done source=$source opId=$operationId len=${summary.length} preview=${summary.take(120).replace('\n', ' ')}"
            )
        SummaryCompletionNotifier.notifyRecordingSummaryCompleteIfNeeded(
            context = appContext,
            operationId = operationId,
            clientLocale = appClientLocaleTag(appContext),
        )
        trackSummaryGenerateResult(trigger = trigger, success = true)
        return summary
    }

    /**
     * Resolves the summary language from the server field, then from the summary text, and saves it.
     * Falls back to a non-blank [lockedUiLabel] when neither yields a language.
     * Returns the new value for [summaryLanguage].
     */
    private suspend fun applySummaryLanguageFromServer(
        summaryLanguage: String?,
        defaultSummaryLanguage: String,
        summaryLanguageServerField: String?,
        aiSummary: String,
        lockedUiLabel: String = summaryUiLanguageOrDefault(summaryLanguage, defaultSummaryLanguage),
    ): String? {
        // The server field is read with a flag that says whether the summary is non-blank, and the
        // text is tried when that gives nothing.
        val resolved = resolveSummaryLanguageFromServer(summaryLanguageServerField, aiSummary.isNotBlank())
            ?: inferSummaryLanguageFromText(aiSummary)
        // With no resolved language, a non-blank lockedUiLabel is returned, otherwise
        // summaryLanguage; nothing is saved in that case.
        if (resolved == null) return lockedUiLabel.ifBlank { null } ?: summaryLanguage
        // Saving failures are ignored; the resolved language is still applied.
        runCatching { repository.saveLanguage(recordId, resolved) }
        return resolved
    }

    /** Pushes the restored record fields and the validated correction underlines into the UI state. */
    internal fun syncRestoreState(
        draftTranscript: String,
        draftTranscribeSegments: List<Segment>,
        draftTranscribeId: Long,
        isWaitLoadSegments: Boolean,
        emptyRecordState: Boolean,
        loadState: ProcessingStage,
        isGetRecord: Boolean,
        summaryLanguage: String?,
        uploadId: String,
        defaultSummaryLanguage: String,
    ) {
        // Underlines are checked against text rebuilt from the segments first, then against the
        // plain draft unless it is the placeholder; draftTranscribeId is the server id used as the
        // store key.
        val correctionText = draftTranscribeSegments.takeIf { it.isNotEmpty() }?.let {
            buildTranscriptFromSegments(it)
        } ?: if (draftTranscript.isNotBlank() && draftTranscript != "(No Content)") {
            draftTranscript
        } else {
            ""
        }
        val restoredUnderlines = loadValidatedCorrectionUnderlines(draftTranscribeId, correctionText)
        // All restored fields are applied in one state write, so observers never see a
        // half-restored record.
        setState { s ->
            s.copy(
                text = draftTranscript,
                language = summaryUiLanguageOrDefault(summaryLanguage, defaultSummaryLanguage),
                uploadId = uploadId,
                serverRecordId = draftTranscribeId,
                transcribeSegments = draftTranscribeSegments,
                isGetRecord = isGetRecord,
                loadState = loadState,
                isWaitLoadSegments = isWaitLoadSegments,
                emptyRecordState = emptyRecordState,
                correctionUnderlineSpans = restoredUnderlines,
            )
        }
    }

    /** Sets, or clears with null, the one-shot search navigation intent. */
    internal fun setPendingSearchHitIntent(intent: SearchHitLaunchIntent?) {
        setState { it.copy(pendingSearchHitIntent = intent) }
    }

    /** Switch to Content only when user has not pinned tab and not in AI-summary template flow. */
    fun setContentTabIfAllowed(source: String) {
        val snap = _uiState.value
        // Also refuses when AISummary is the current tab, even without a pin.
        if (snap.keepAiSummaryAfterTemplateReturn || snap.userPinnedTab || snap.tabIndex == TabIndex.AISummary) {
            Timber.tag("RecordDetailTabLock").d(
                "skip switch to Content source=%s pinned=%s tab=%s keepSummary=%s",
                source,
                snap.userPinnedTab,
                snap.tabIndex,
                snap.keepAiSummaryAfterTemplateReturn,
            )
            return
        }
        setState {
            it.copy(
                tabIndex = TabIndex.Content,
            )
        }
        persistTabFields(TabIndex.Content)
    }

    /**
     * Consumes the pending search-hit intent once the record allows it: marks it consumed,
     * switches tab unless pinned, and emits [RecordDetailEffect.SearchHitApply].
     */
    suspend fun tryConsumeSearchHitIntent(isEditing: Boolean, durationMs: Int, trigger: String?) {
        val snap = _uiState.value
        val intent = snap.pendingSearchHitIntent
        // A null intent or one already consumed ends here without evaluating.
        if (intent == null || snap.didConsumeSearchHitIntent) return
        val outcome = evaluateSearchHitConsume(
            intent,
            isEditing,
            snap.emptyRecordState,
            snap.transcribeSegments,
            snap.isWaitLoadSegments,
            durationMs,
            snap.isGetRecord,
        )
        // Skip and Defer leave the intent pending, so a later call with newer inputs can still
        // consume it.
        when (outcome) {
            is SearchHitConsumeOutcome.Skip -> Unit
            is SearchHitConsumeOutcome.Defer -> Unit
            is SearchHitConsumeOutcome.ConsumedSummary -> {
                // A summary hit switches to AISummary unless the tab is pinned, and carries no
                // seek position.
                val switchTab = !snap.userPinnedTab
                setState {
                    it.copy(
                        tabIndex = if (switchTab) TabIndex.AISummary else it.tabIndex,
                        pendingSearchHitIntent = null,
                        didConsumeSearchHitIntent = true,
                    )
                }
                if (switchTab) persistTabFields(TabIndex.AISummary)
                _effects.emit(RecordDetailEffect.SearchHitApply(selectTab = if (switchTab) TabIndex.AISummary else null, seekMs = null))
                Timber.tag("SearchHitNav/Detail").d("consumed AiSummary trigger=$trigger recordId=$recordId")
            }
            is SearchHitConsumeOutcome.ConsumedTranscript -> {
                // A transcript hit switches only when the tab is not pinned and not already on
                // Content; the seek position always goes out with the effect, while selectTab is
                // null when no switch happens.
                val switchTab = !snap.userPinnedTab && snap.tabIndex != TabIndex.Content
                setState {
                    it.copy(
                        tabIndex = if (switchTab) TabIndex.Content else it.tabIndex,
                        pendingSearchHitIntent = null,
                        didConsumeSearchHitIntent = true,
                    )
                }
                if (switchTab) persistTabFields(TabIndex.Content)
                _effects.emit(
                    RecordDetailEffect.SearchHitApply(
                        selectTab = if (switchTab) TabIndex.Content else null,
                        seekMs = outcome.seekMs,
                    ),
                )
                if (trigger == "segments_ready") {
                    Timber.tag("SearchHitNav/Detail").d(
                        "consumed Transcript seekMs=${outcome.seekMs} segments=${snap.transcribeSegments.size} trigger=$trigger recordId=$recordId",
                    )
                } else {
                    Timber.tag("SearchHitNav/Detail").d(
                        "consumed Transcript seekMs=${outcome.seekMs} durationMs=$durationMs trigger=$trigger recordId=$recordId",
                    )
                }
            }
        }
    }

    fun syncReenterPendingFilename() {
        viewModelScope.launch { syncReenterPendingFilenameIfNeeded() }
    }

    /** Retries the title rename for a re-entered record once it is loaded, idle and has text. */
    fun tryReenterTitleRename() {
        // The checks run in order and the first failing one logs its reason: already dispatched,
        // record not loaded or no upload id, rename window closed, stage not Idle, and blank text.
        val s = _uiState.value
        if (s.reenterRenameDispatched) {
            Timber.tag("TitleFlowDiag").d(
                "case=reenter_retry_title_rename_skip reason=alreadyDispatched recordId=$recordId",
            )
            return
        }
        if (!s.isGetRecord || s.uploadId.isBlank()) {
            Timber.tag("TitleFlowDiag").d(
                "case=reenter_retry_title_rename_skip reason=recordNotReady recordId=$recordId isGetRecord=${s.isGetRecord} uploadIdBlank=${s.uploadId.isBlank()}",
            )
            return
        }
        if (!s.allowAutoRenameCommit) {
            Timber.tag("TitleFlowDiag").d(
                "case=reenter_retry_title_rename_skip reason=commitWindowClosed recordId=$recordId",
            )
            return
        }
        if (s.loadState != ProcessingStage.Idle) {
            Timber.tag("TitleFlowDiag").d(
                "case=reenter_retry_title_rename_skip reason=nonIdle recordId=$recordId loadState=${s.loadState}",
            )
            return
        }
        if (s.text.isBlank()) {
            Timber.tag("TitleFlowDiag").d(
                "case=reenter_retry_title_rename_skip reason=blankText recordId=$recordId",
            )
            return
        }
        // Marked at once so a second call while this one runs stops at the first check.
        setState { it.copy(reenterRenameDispatched = true) }
        viewModelScope.launch {
            // The rename works on the values captured before the flag was set, not on later state.
            reenterTitleRename(
                snapshotPath = s.filePath.orEmpty(),
                snapshotOpId = s.uploadId,
                snapshotText = s.text,
                snapshotLang = s.language,
                appCtx = appContext,
            )
        }
    }

    fun loadSegmentsIfNeeded() {
        // No job is kept, so repeated calls each start their own load.
        viewModelScope.launch { loadSegmentsIfNeededImpl() }
    }

    fun pollDbSegments() {
        // Like loadSegmentsIfNeeded, each call starts a separate poll and earlier polls are not
        // cancelled.
        viewModelScope.launch { PollDbSegments(this@RecordDetailViewModel)() }
    }

    fun refreshPlayerCardFallbackPath() {
        viewModelScope.launch { refreshPlayerCardFallbackPathImpl() }
    }

    /** Starts the cloud audio download for this record unless one is already running or being presigned. */
    fun startAudioDownload(uid: Int) {
        // A non-positive record id, which also covers a missing id argument, does nothing.
        if (recordId <= 0L) return

        // A task that is downloading or paused and has a remote URL counts as in progress, and
        // only the repeated click is logged.
        DownloadManager.taskInfo(recordId)?.let { info ->
            if ((info.state == DownloadState.Downloading || info.state == DownloadState.Paused) &&
                info.remoteURL.isNotBlank()
            ) {
                ClickAlignLog.record(
                    context = appContext,
                    action = "record_cloud_download_already",
                    page = "RecordDetailViewController",
                    ext = mapOf(
                        "recording_id" to recordId.toString(),
                        "source" to "detail",
                        "reason" to "in_progress",
                    ),
                )
                return
            }
        }

        // A presign that is still running ends here without logging.
        if (_uiState.value.isPresigningAudioDownload) return

        // Only Offline stops the download; Weak and Good both continue.
        when (NetworkUtils.currentQuality(appContext)) {
            NetworkQuality.Offline -> {
                viewModelScope.launch {
                    _effects.emit(RecordDetailEffect.ShowToastText("No connection. Please check your network."))
                }
                return
            }
            NetworkQuality.Weak, NetworkQuality.Good -> Unit
        }

        ClickAlignLog.record(
            context = appContext,
            action = "record_cloud_download_click",
            page = "RecordDetailViewController",
            ext = mapOf(
                "recording_id" to recordId.toString(),
                "source" to "detail",
            ),
        )

        // The placeholder goes into DownloadManager before the presign starts, so the download
        // state already exists while the URL is being resolved.
        DownloadManager.ensureDownloadingPlaceholder(recordId)
        // A new session number lets the presign job detect that a newer request replaced it.
        audioPresignSession += 1
        val session = audioPresignSession
        audioPresignJob?.cancel()
        audioPresignJob = viewModelScope.launch { AudioDownloadTask(this@RecordDetailViewModel, session, uid)() }
    }

    /**
     * 取消音频下载启动：丢弃尚未返回的 presign 读许可结果，并取消该记录的下载任务。
     */
    fun cancelAudioDownloadPresign() {
        // Bumping the session first makes the number held by a running AudioDownloadTask stale
        // before its job is cancelled.
        audioPresignSession++
        audioPresignJob?.cancel()
        audioPresignJob = null
        setState {
            it.copy(
                isPresigningAudioDownload = false
            )
        }
        if (recordId > 0L) {
            DownloadManager.cancelDownload(recordId)
        }
    }

    /**
     * 离页时中止进行中的 presign 并收起启动态；下载任务尚无远程地址时一并取消。
     */
    private fun stopAudioPresignOnLeave() {
        audioPresignSession++
        audioPresignJob?.cancel()
        audioPresignJob = null
        setState {
            it.copy(
                isPresigningAudioDownload = false
            )
        }
        if (recordId > 0L) {
            val info = DownloadManager.taskInfo(recordId)
            // A task that already has a remote URL keeps downloading after the page closes; one
            // without a URL is cancelled.
            if (info != null && info.remoteURL.isBlank()) {
                DownloadManager.cancelDownload(recordId)
            }
        }
    }

    fun refreshLocalAudioPathAfterDownload() {
        viewModelScope.launch {
            loadLocalAudioPath()
        }
    }

    /** 隐藏细节 tab 行时收敛状态，回到正文页。 */
    fun resetTabsWhenDetailHidden() {
        val s = _uiState.value
        // Acts only when the detail tabs are hidden and the current tab is not Content already.
        if (!s.showDetailTabs && s.tabIndex != TabIndex.Content) {
            setState {
                it.copy(
                    tabIndex = TabIndex.Content,
                    userPinnedTab = false,
                    keepAiSummaryAfterTemplateReturn = false
                )
            }
            // The stored tab fields match the in-memory reset, so a reload also opens on Content
            // with both flags cleared.
            persistTabFields(TabIndex.Content, false, false)
        }
    }

    fun changeLanguage(langCode: String, pipelineMode: String? = null) {
        // The job is not kept in a field; a stop still reaches its stream through
        // summaryStreamCancelRequested.
        viewModelScope.launch {
            applyLanguageChange(langCode, pipelineMode)
        }
    }

    /**
     * Switches the summary language to [langCode], saves it, and asks the server for the summary
     * again in that language; the stream replaces the summary shown while it arrives.
     */
    private suspend fun applyLanguageChange(langCode: String, pipelineMode: String?) {
        val s = _uiState.value
        // A change that is already running makes this call a no-op, so the requested language is
        // not applied.
        if (s.isLanguageChanging) return
        val opId = s.uploadId.trim()
        val pipe = pipelineMode ?: s.summaryPipelineMode
        // The new language is shown and saved before any network call, and a failed save is
        // ignored.
        setState { it.copy(isLanguageChanging = true, language = langCode, summaryPipelineMode = pipe) }
        runCatching { repository.saveLanguage(recordId, langCode) }
        // Without an upload or a transcript there is no summary to redo; only the language is kept.
        if (opId.isBlank() || s.text.isBlank() || isSttEmptyTranscriptForSummary(s.text, appContext)) {
            setState { it.copy(isLanguageChanging = false) }
            return
        }
        // Taken from the snapshot at entry, so an empty or failed stream can put the earlier
        // summary back.
        val previousSummary = s.recordSummary
        val trigger = DetailAnalytics.resolveSummaryTrigger("language_change")
        summaryStreamCancelRequested = false
        setState {
            it.copy(
                loadState = ProcessingStage.Summarizing,
                isSummarizing = true,
                recordSummary = "",
                tabIndex = TabIndex.AISummary,
            )
        }
        persistTabFields(TabIndex.AISummary)
        trackSummaryGenerateStart(trigger, pipe)
        try {
            // forceRekick with no preflight status always asks for a new summary, even when one
            // already exists for this op id.
            val result = streamRecordingSummaryAndCollect(
                api = api,
                text = s.text,
                language = langCode,
                summaryTemplateType = s.selectedTemplateId,
                operationId = opId,
                summaryPipelineMode = pipe,
                clientLocaleOverride = appClientLocaleTag(appContext),
                shouldCancel = { summaryStreamCancelRequested },
                onDelta = { delta ->
                    setState { it.copy(recordSummary = it.recordSummary + delta) }
                },
                onStatusOnce = { applyMindMapFromStatusOnce(it) },
                forceRekick = true,
                preflightStatus = null,
            )
            val normalized = normalizeSpaces(result.summary)
            // Compared after normalising spaces, so a result of only whitespace counts as empty.
            if (normalized.isBlank()) {
                // An empty answer keeps the summary that was shown before the change.
                setState { it.copy(recordSummary = previousSummary) }
                trackSummaryGenerateResult(trigger, success = false, reason = "empty_summary", pipelineMode = pipe)
                return
            }
            setState { it.copy(recordSummary = normalized) }
            // The saved summary carries the new language code, and the mind map from the same
            // result is applied afterwards.
            withContext(Dispatchers.IO) {
                RecordDetailSummarySaver(langCode, this@RecordDetailViewModel, normalized).save()
            }
            applyMindMapFromStream(result)
            trackSummaryGenerateResult(trigger, success = true, pipelineMode = pipe)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(AI_TAG).w(e, "language change summary failed recordId=%s", recordId)
            // A failure puts the previous summary back and shows the error toast; cancellation is
            // rethrown above without a toast.
            setState { it.copy(recordSummary = previousSummary) }
            trackSummaryGenerateResult(trigger, success = false, reason = e.javaClass.simpleName, pipelineMode = pipe)
            _effects.emit(RecordDetailEffect.ShowToast(R.string.firmware_dialog_title_error))
        } finally {
            // finally clears both flags and moves Summarizing back to Idle on every exit,
            // including cancellation.
            setState {
                it.copy(
                    isLanguageChanging = false,
                    isSummarizing = false,
                    loadState = if (it.loadState == ProcessingStage.Summarizing) ProcessingStage.Idle else it.loadState,
                )
            }
        }
    }

    /**
     * 提交用户编辑（正文 / 分段文本 / 说话人）：先更新界面并保存到本地，再在后台同步到服务端。
     */
    suspend fun submitEditContent() {
        val s = _uiState.value
        // A submission already in flight ends here, before anything is logged as a new submit.
        if (s.isSubmittingEdit) return
        Timber.tag("RecordDetail")
            .i(
                "%s",
                "提交编辑内容: recordId=$recordId segmentIndex=${s.editingSegmentIndex} speakerEdit=${s.isEditContractor}"
            )
        // The upload id is needed for the server request; without it an error toast is shown and
        // the submitting flag is never set.
        val uid = s.uploadId.takeIf { it.isNotBlank() } ?: run {
            _effects.emit(RecordDetailEffect.ShowToast(R.string.firmware_dialog_title_error))
            return
        }
        // 标记提交中，防止重复提交
        setState { it.copy(isSubmittingEdit = true) }

        // The segment path is used only when segments exist and the index points inside them; for
        // example, 3 segments with index 5 uses the text path.
        val hasSegEdit = s.transcribeSegments.isNotEmpty() && s.editingSegmentIndex in s.transcribeSegments.indices
        // Speaker edits are sanitised before use, while text edits are sent as typed.
        val teForServer: String = if (s.isEditContractor) {
            sanitizeSpeakerInput(s.editedText)
        } else {
            s.editedText
        }

        // A speaker name that is blank after sanitising is dropped without a message.
        if (s.isEditContractor && teForServer.isBlank()) {
            setState { it.copy(isSubmittingEdit = false) }
            return
        }

        try {
            if (hasSegEdit) {
                val newSegments = s.transcribeSegments.toMutableList()
                if (s.isEditContractor) {
                    // The old speaker label comes from the edit state, or from the segment's own
                    // speaker when the edit state has none.
                    val oldLabel = s.editingSpeakerId ?: newSegments[s.editingSegmentIndex].speakerId
                    val newSpeakerId = normalizeEditedSpeakerId(teForServer, oldLabel)
                    // Replace-all renames every segment whose speaker equals the old label
                    // exactly; otherwise only the edited segment changes.
                    if (s.isReplaceAll) {
                        for (ri in newSegments.indices) {
                            if (newSegments[ri].speakerId == oldLabel) {
                                newSegments[ri] = newSegments[ri].copy(speakerId = newSpeakerId)
                            }
                        }
                    } else {
                        val seg = newSegments[s.editingSegmentIndex]
                        newSegments[s.editingSegmentIndex] = seg.copy(speakerId = newSpeakerId)
                    }
                } else {
                    val seg = newSegments[s.editingSegmentIndex]
                    // A line index of 0 or more replaces one line inside the segment text; a
                    // negative index replaces the whole segment text.
                    val newText = if (s.editingLineIndex >= 0) {
                        replaceTranscriptLineAt(seg.text, s.editingLineIndex, s.editedText)
                    } else {
                        s.editedText
                    }
                    newSegments[s.editingSegmentIndex] = seg.copy(text = newText)
                }
                // The transcript is rebuilt from the edited segments, so text and segments match;
                // both, plus the segment JSON, go into the server request.
                val updatedText = buildTranscriptFromSegments(newSegments)
                val json = gson.toJson(newSegments)
                val req = AudioRecordUpdateReq(uid, updatedText, json)
                // 分段编辑：先更新界面，再落盘本地
                setState {
                    it.copy(
                        text = updatedText,
                        transcribeSegments = newSegments,
                        editingParentText = "",
                        editingLineIndex = -1,
                        editState = EditDialogState.None,
                        isSubmittingEdit = false
                    )
                }
                // The local save runs on IO after the UI already shows the edit; if it throws, the
                // catch below shows an error and the server sync is not reached.
                withContext(Dispatchers.IO) {
                    persistSegmentEdit(newSegments, updatedText)
                }
                Timber.tag("RecordDetail")
                    .i(
                        "提交编辑内容本地已保存(segments): recordId=$recordId transcriptLen=${updatedText.length} segmentsCount=${newSegments.size}"
                    )
                syncEditContentToServer(req, "segments")
            } else {
                // Without usable segments the edit is applied to the transcript text: the speaker
                // label is replaced once or everywhere, one line inside a parent block is
                // replaced, or the first occurrence of the original text is replaced.
                val updatedText = if (s.isEditContractor && s.isReplaceAll) {
                    replaceSpeakerLabelInTranscript(
                        s.text,
                        s.editingOriginalText,
                        teForServer,
                        replaceAll = true
                    )
                } else if (s.isEditContractor) {
                    replaceSpeakerLabelInTranscript(
                        s.text,
                        s.editingOriginalText,
                        teForServer,
                        replaceAll = false
                    )
                } else if (s.editingLineIndex >= 0 && s.editingParentText.isNotBlank()) {
                    val parent = s.editingParentText
                    val repl = replaceTranscriptLineAt(parent, s.editingLineIndex, s.editedText)
                    // Only the first occurrence of the parent block in the transcript is replaced.
                    s.text.replaceFirst(parent, repl, ignoreCase = false)
                } else {
                    s.text.replaceFirst(s.editingOriginalText, s.editedText, ignoreCase = false)
                }
                // Segments are still renamed for speaker edits so they match the new text; for
                // text edits they are sent unchanged, and with no segments the JSON is null.
                val textOnlyParsed: List<Segment> = if (s.transcribeSegments.isEmpty()) {
                    emptyList()
                } else if (s.isEditContractor) {
                    val oldSp = sanitizeSpeakerInput(s.editingOriginalText)
                    val newSp = normalizeEditedSpeakerId(teForServer, oldSp)
                    if (s.isReplaceAll) {
                        s.transcribeSegments.map { old ->
                            if (sanitizeSpeakerInput(old.speakerId) == oldSp) {
                                old.copy(speakerId = newSp)
                            } else {
                                old
                            }
                        }
                    } else {
                        // A single rename changes only the first segment whose sanitised speaker
                        // matches; done stops later matches.
                        var done = false
                        s.transcribeSegments.map { old ->
                            if (!done && sanitizeSpeakerInput(old.speakerId) == oldSp) {
                                done = true
                                old.copy(speakerId = newSp)
                            } else {
                                old
                            }
                        }
                    }
                } else {
                    s.transcribeSegments
                }
                // An empty segment list sends null JSON, and the state keeps its current segments.
                val jsonText = textOnlyParsed.takeIf { it.isNotEmpty() }?.let { gson.toJson(it) }
                val req = AudioRecordUpdateReq(uid, updatedText, jsonText)
                setState {
                    it.copy(
                        text = updatedText,
                        transcribeSegments = if (textOnlyParsed.isNotEmpty()) textOnlyParsed else it.transcribeSegments,
                        editingParentText = "",
                        editingLineIndex = -1,
                        editState = EditDialogState.None,
                        isSubmittingEdit = false
                    )
                }
                withContext(Dispatchers.IO) {
                    persistTextEdit(textOnlyParsed, updatedText)
                }
                Timber.tag("RecordDetail")
                    .i(
                        "提交编辑内容本地已保存(text): recordId=$recordId segmentsSynced=${textOnlyParsed.isNotEmpty()}"
                    )
                syncEditContentToServer(req, "text")
            }
        } catch (ex: Exception) {
            // Errors while building or saving locally clear the submitting flag and show the error
            // toast; by then the edited text may already be on screen.
            Timber.tag("RecordDetail").w(ex, "提交编辑内容本地保存失败: recordId=$recordId")
            setState { it.copy(isSubmittingEdit = false) }
            _effects.emit(RecordDetailEffect.ShowToast(R.string.firmware_dialog_title_error))
        }
    }

    /**
     * 在 IO 线程后台把编辑内容上报服务端。
     */
    private fun syncEditContentToServer(
        req: AudioRecordUpdateReq,
        label: String
    ) {
        // The sync runs on IO and is not awaited, so submitEditContent returns before the server
        // answers.
        viewModelScope.launch(Dispatchers.IO) {
            syncEditContent(label, req)
        }
    }

    /** 关闭允许自动重命名的确认提示并清空对应状态 */
    fun onAllowAutoRenameCommitClosed() { setState { it.copy(allowAutoRenameCommit = false, pendingRenameSource = null) } }

    /**
     * Restores summary, language, server id and mind map for a record whose transcript is ready,
     * then resumes an in-flight summary when one applies. Every path returns Idle.
     */
    internal suspend fun restoreGroupBOthersWhileTranscriptReady(
        uploadId: String,
        initialRecordSummary: String,
        initialServerRecordId: Long,
        initialSummaryLanguageCode: String?,
        appLangDefault: String
    ): RestoreGroupBResult {
        var recordSummary = initialRecordSummary
        var serverRecordId = initialServerRecordId
        var summaryLanguageCode = initialSummaryLanguageCode

        // The stored language is read on IO first and decides the language order below.
        val storedLang = withContext(Dispatchers.IO) { storedLanguage() }
        val hasMindMap = _uiState.value.summaryMindMap?.isRenderable() == true
        val hasSummary = recordSummary.isNotBlank()
        val localSummaryTriggered = hasLocalSummaryTriggered(uploadId)
        // The status is only skipped when summary and mind map are present and no local summary run is pending
        val once = if (hasSummary && hasMindMap && !localSummaryTriggered) {
            null
        } else {
            withContext(Dispatchers.IO) { runCatching { summaryStatusOnce(uploadId) }.getOrNull() }
        }
        val status = once?.status
        // While the server still reports a status that should be polled, the local summary is
        // cleared in memory and in storage.
        if (status != null && RecordingStatusHelper.shouldContinueSummaryPolling(status)) {
            recordSummary = ""
            runCatching { repository.saveSummary(recordId, "") }
        }
        // Language order: the stored language, then the server's synced language, then one
        // inferred from a non-blank summary, which is also saved.
        if (!storedLang.isNullOrBlank()) {
            summaryLanguageCode = resolveSummaryUiLanguageCode(storedLang, recordSummary.isNotBlank())
        } else {
            val syncedLang = withContext(Dispatchers.IO) { runCatching { syncedLanguage(uploadId) }.getOrNull() }
            if (syncedLang != null) {
                summaryLanguageCode = syncedLang
            } else if (recordSummary.isNotBlank()) {
                val inferred = inferSummaryLanguageFromText(recordSummary)
                if (inferred != null) {
                    summaryLanguageCode = inferred
                    runCatching { repository.saveLanguage(recordId, inferred) }
                }
            }
        }
        // The server id is looked up only when it is missing and an upload id exists; a null
        // lookup keeps the old value.
        if (serverRecordId <= 0L && uploadId.isNotBlank()) {
            withContext(Dispatchers.IO) {
                fetchFileId(uploadId)
            }?.let { serverRecordId = it }
        }
        // hasMindMap was read at entry, so a map that arrives in between is still checked against
        // the store and status.
        if (!hasMindMap) {
            hydrateMindMapFromStatusIfMissing(once)
        }

        // Without a usable transcript, or while summarizing, the values are returned without
        // writing state and without resuming.
        if (uploadId.isBlank() ||
            _uiState.value.text.isBlank() ||
            isSttEmptyTranscriptForSummary(_uiState.value.text, appContext) ||
            _uiState.value.loadState == ProcessingStage.Summarizing
        ) {
            return RestoreGroupBResult(
                recordSummary,
                serverRecordId,
                summaryLanguageCode,
                ProcessingStage.Idle,
                true,
                false
            )
        }

        // State is written before resuming, so the resume check sees the restored summary when
        // deciding whether the local summary is empty.
        setState {
            it.copy(
                recordSummary = recordSummary,
                serverRecordId = serverRecordId,
                language = summaryUiLanguageOrDefault(summaryLanguageCode, appLangDefault),
                loadState = ProcessingStage.Idle
            )
        }
        resumeInFlightSummaryIfNeededSuspend(source = "restore_groupB")
        // The values are read again after the resume, which may have replaced the summary or the
        // op id state.
        recordSummary = _uiState.value.recordSummary
        serverRecordId = _uiState.value.serverRecordId

        // Both returns carry Idle, haveGenerated true and isWaitLoadSegments false; only the
        // summary, server id and language differ.
        return RestoreGroupBResult(
            recordSummary,
            serverRecordId,
            summaryLanguageCode,
            ProcessingStage.Idle,
            true,
            false
        )
    }

    private fun canUseNoiseReductionPlayback(): Boolean {
        // Only VIP and PRO after normalising allow noise-reduction playback; every other tier uses
        // the original audio.
        val tier = MembershipState.normalizeTier(_uiState.value.aiChatMembershipTier)
        return tier == "VIP" || tier == "PRO"
    }

    internal fun preferredNoiseReductionRemotePath(): String? {
        // Null when the tier does not allow it or no path is stored, which makes callers fall back
        // to the original audio.
        if (!canUseNoiseReductionPlayback()) return null
        return _uiState.value.noiseReductionFilePath?.trim()?.takeIf { it.isNotEmpty() }
    }

    internal suspend fun resolveAudioDownloadUrl(
        uid: Int,
        operationId: String,
        noiseReductionPath: String?
    ): String? {
        val nrPath = noiseReductionPath?.trim().orEmpty()

        // Order: a noise-reduction path that is already an http or https address is returned as
        // is, otherwise it is presigned; a failed or blank result falls back to presigning the
        // original audio, and the result is null if that also fails.
        if (nrPath.isNotEmpty()) {
            if (nrPath.startsWith("http://", ignoreCase = true) ||
                nrPath.startsWith("https://", ignoreCase = true)
            ) {
                return nrPath
            }

            val nrResp = runCatching {
                handle(api.presignGet(uid, operationId, nrPath))
            }.getOrNull()
            val nrUrl = nrResp?.data?.url?.takeIf { it.isNotBlank() }
            if (nrUrl != null) return nrUrl

            Timber.tag("RecordDetailDownload").w("noiseReduction presign failed, fallback original")
        }

        val originResp = runCatching {
            handle(api.presignGet(uid, operationId))
        }.getOrNull()
        return originResp?.data?.url?.takeIf { it.isNotBlank() }
    }

    private fun normalizeAiChatMembershipTier(tierRaw: String?): String? =
        MembershipState.normalizeTier(tierRaw)

    internal fun getCachedAiChatMembershipTier(uid: Long): String? {
        // A non-positive uid, a missing entry or any prefs or parse failure gives null; entries
        // are keyed by uid.
        return runCatching {
            if (uid <= 0L) return@runCatching null
            val sp = appContext.getSharedPreferences("rennorio_membership", Context.MODE_PRIVATE)
            val json = sp.getString("membership_$uid", null)
            val cached = json?.let { Gson().fromJson(it, UserRecordTimeData::class.java) }
            cached?.let { normalizeAiChatMembershipTier(it.tier) }
        }.getOrNull()
    }

    private fun saveAiChatMembershipCache(uid: Long, data: UserRecordTimeData?) {
        if (uid <= 0L) return
        runCatching {
            val sp = appContext.getSharedPreferences("rennorio_membership", Context.MODE_PRIVATE)
            // Null data removes the entry instead of storing null, so a later read for this uid
            // returns null.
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
        loadLocalRecordingDurationMs()
    }

    internal suspend fun resolveTopicDirectoryAfterTranscribeDone(source: String) {
        // A blocked duration marks the op id as ensured and writes a non-null status, which is
        // what the settled check in ensureTopicDirectoryIfReady looks at for that op id.
        val durationMs = resolveLocalRecordingDurationMs()
        if (RecordingTopicDirectoryStatus.isLocalDurationBlocked(durationMs)) {
            logTopicDirectoryDurationSkip(source, durationMs)
            val opId = _uiState.value.uploadId.trim()
            if (opId.isNotBlank()) {
                topicDirectoryEnsuredOpId = opId
            }
            applyTopicDirectoryDurationBlockedUi()
            return
        }

        val cache = withContext(Dispatchers.IO) { repository.getTopicDirectoryCache(recordId) }
        // A done cache is shown at once and then refreshed silently; any other cache runs a full
        // ensure with the loading state.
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
        // A blank normalised status is shown as done.
        val status = RecordingTopicDirectoryStatus.normalize(cache.status).ifBlank { "done" }
        setState {
            it.copy(
                topicDirectoryEntryVisible = true,
                topicDirectoryStatus = status,
                topicDirectoryChapters = cache.chapters,
                topicDirectoryErrorCode = null,
                topicDirectoryLoading = false
            )
        }
    }

    private fun persistTopicDirectoryCache(status: String?, chapters: List<RecordingTopicDirectoryChapter>) {
        // The cache write is launched on IO and not awaited.
        viewModelScope.launch(Dispatchers.IO) {
            PersistTopicDirectoryCacheBlock(this@RecordDetailViewModel, status, chapters)(this)
        }
    }

    private fun logTopicDirectoryDurationSkip(source: String, durationMs: Long?) {
        // The logged reason follows the value: null, then 0 or less, otherwise too short.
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
        // Hides the entry and marks it unavailable with the DURATION_TOO_SHORT code, which
        // topicDirectoryEntryVisibleAfterSettle and applyTopicDirectoryData also check.
        setState {
            it.copy(
                topicDirectoryEntryVisible = false,
                topicDirectoryStatus = "unavailable",
                topicDirectoryChapters = emptyList(),
                topicDirectoryErrorCode = "DURATION_TOO_SHORT",
                topicDirectoryLoading = false
            )
        }
    }

    private fun isDurationTooShortError(errorCode: String?): Boolean =
        errorCode == "DURATION_TOO_SHORT"

    internal fun topicDirectoryEntryVisibleAfterSettle(status: String?, errorCode: String?): Boolean {
        // Only the DURATION_TOO_SHORT code together with the status unavailable hides the entry;
        // any other error code, or that code with another status, leaves it visible.
        if (!isDurationTooShortError(errorCode)) return true
        return RecordingTopicDirectoryStatus.normalize(status) != "unavailable"
    }

    fun ensureTopicDirectoryIfReady(
        source: String,
        transcribeConfirmedDone: Boolean,
        silentRefresh: Boolean = false
    ) {
        // Three guards come before the launch: transcription must be confirmed, the upload id must
        // be non-blank, and the same op id must not be running or settled already.
        if (!transcribeConfirmedDone) {
            Timber.tag("TopicDirectory").d("skip ensure source=%s (transcribe not confirmed)", source)
            return
        }
        val opId = _uiState.value.uploadId.trim()
        if (opId.isBlank()) {
            Timber.tag("TopicDirectory").d("skip ensure source=%s (blank opId)", source)
            return
        }
        // The same op id with a running job is skipped, and so is the same op id with a non-null
        // status and no generation flag; a new op id always relaunches and cancels the old job.
        if (topicDirectoryEnsuredOpId == opId && topicDirectoryJob?.isActive == true) {
            Timber.tag("TopicDirectory").d("skip ensure source=%s (job active opId=%s)", source, opId)
            return
        }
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

        topicDirectoryJob?.cancel()
        // The op id is stored before launching, so an immediate second call already sees it.
        topicDirectoryEnsuredOpId = opId
        topicDirectoryJob = viewModelScope.launch {
            ensureTopicDirectoryAndPoll(source, silentRefresh, opId)
        }
    }

    /**
     * Asks the server for the topic directory of [opId] and follows it until a terminal state;
     * each answer is applied to the UI. A silent refresh keeps the cached chapters on screen and
     * shows no loading lock.
     */
    private suspend fun ensureTopicDirectoryAndPoll(source: String, silentRefresh: Boolean, opId: String) {
        if (!silentRefresh) {
            setState { it.copy(topicDirectoryLoading = true, topicDirectoryTimedOut = false) }
        }
        try {
            // A top-level failure with no data stops before polling; with data, polling starts
            // from it.
            val ensured = ensureTopicDirectory(opId)
            if (ensured.topLevelFailed && ensured.data == null) {
                Timber.tag("TopicDirectory").w(
                    "ensure failed source=%s opId=%s code=%s msg=%s",
                    source,
                    opId,
                    ensured.httpCode,
                    ensured.message
                )
                return
            }
            // Polling stops once the upload id in state differs from opId; each update clears the
            // loading lock and applies the data.
            val polled = RecordingTopicDirectoryController.pollDetailUntilTerminal(
                service = api,
                operationId = opId,
                initial = ensured.data,
                shouldCancel = { _uiState.value.uploadId.trim() != opId },
                onUpdate = { data ->
                    setState { it.copy(topicDirectoryLoading = false) }
                    applyTopicDirectoryData(data)
                },
            )
            if (polled.timedOut) {
                setState { it.copy(topicDirectoryTimedOut = true) }
            }
            val last = polled.data
            // After polling, the entry is visible only if the settle check passes and it was
            // visible already or a final result arrived; for example, no final data and a hidden
            // entry keeps it hidden.
            setState {
                it.copy(
                    topicDirectoryEntryVisible = topicDirectoryEntryVisibleAfterSettle(
                        last?.status ?: it.topicDirectoryStatus,
                        last?.errorCode ?: it.topicDirectoryErrorCode
                    ) && (it.topicDirectoryEntryVisible || last != null)
                )
            }
        } finally {
            // Runs on every exit, including the early return after a failed ensure and
            // cancellation.
            setState { it.copy(topicDirectoryLoading = false) }
        }
    }

    private fun applyTopicDirectoryData(data: RecordingTopicDirectoryData?) {
        // Null data leaves both the UI and the cache unchanged.
        if (data == null) return
        val normalized = RecordingTopicDirectoryStatus.normalize(data.status)
        val generating = RecordingTopicDirectoryStatus.isInProgress(normalized)
        val terminal = RecordingTopicDirectoryStatus.isTerminal(normalized)
        // The duration block is checked before terminal, so DURATION_TOO_SHORT with unavailable
        // hides the entry even when unavailable counts as terminal.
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
            // A blank status keeps the previous one, while chapters and error code always take the
            // new values, including an empty list and null.
            old.copy(
                topicDirectoryEntryVisible = visible,
                topicDirectoryStatus = normalized.ifBlank { old.topicDirectoryStatus },
                topicDirectoryChapters = data.chapters,
                topicDirectoryErrorCode = data.errorCode
            )
        }
        // Each update is also written to the cache, with a blank status stored as null.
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
        // Clears the rename prompt, stops summary streams and the presign, then cancels every
        // remaining job before calling super.onCleared.
        onAllowAutoRenameCommitClosed()
        cancelSummaryStream()
        stopAudioPresignOnLeave()
        getRecordJob?.cancel()
        getRecordJob = null
        tabAutoSummaryJob?.cancel()
        tabAutoSummaryJob = null
        topicDirectoryJob?.cancel()
        topicDirectoryJob = null
        // The ensured op id is dropped along with its job.
        topicDirectoryEnsuredOpId = null
        uploadObserveJob?.cancel()
        uploadObserveJob = null
        uploadJob?.cancel()
        uploadJob = null
        super.onCleared()
    }
}

/**
 * run with return@run lets each early exit leave the block; the public
 * refreshSummaryFromServerIfReady launches this body and cancels any earlier one.
 */
internal suspend fun RecordDetailViewModel.refreshSummaryFromServerIfReadyBody(opId: String) {
    run {
        val snapshot = _uiState.value
        // Does nothing until the record has loaded.
        if (!snapshot.isGetRecord) return@run
        val localOpId = snapshot.uploadId.trim()
        // A request for an op id other than the current one is skipped and logged, so nothing is
        // applied.
        if (localOpId.isBlank() || localOpId != opId) {
            Timber.tag("RecordDetailAiSummary")
                .w(
                    "%s",
                    "refreshSummary skipped opId mismatch recordId=$recordId expected=$opId actual=$localOpId"
                )
            return@run
        }
        val appContext = appContext
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            Timber.tag("RecordDetailAiSummary").w("refreshSummary skipped offline recordId=$recordId")
            return@run
        }
        Timber.tag("RecordDetailAiSummary").d(
            "%s",
            "refreshSummary start recordId=$recordId opId=$localOpId localLen=${snapshot.recordSummary.length}"
        )
        val statusOnce = withContext(Dispatchers.IO) { runCatching { summaryStatusOnce(localOpId) }.getOrNull() }
        val normalizedRemoteStatus = statusOnce?.status?.let { RecordingStatusHelper.normalizeStatus(it) }
        // A pending status hands over to the resume path, and if that returns false the code goes
        // on to the file-detail lookup below; any status other than pending and done goes there
        // too.
        when (normalizedRemoteStatus) {
            "pending" -> {
                if (resumeInFlightSummaryIfNeededSuspend(source = "refresh_summary_pending")) return@run
            }
            "done" -> {
                val summaryFromStatus = statusOnce?.summary?.trim().orEmpty()
                if (summaryFromStatus.isBlank()) return@run
                // Text that is equal after normalising the server side and trimming the local side
                // only switches the tab, so the summary and language are not written again.
                val unchanged =
                    normalizeSpaces(summaryFromStatus) == _uiState.value.recordSummary.trim()
                if (!unchanged) {
                    applyCompletedSummaryFromServer(
                        source = "refresh_summary_done",
                        uploadId = localOpId,
                        summaryText = summaryFromStatus,
                        serverLang = statusOnce?.language,
                        fallbackUiLang = snapshot.language
                    )
                    hydrateMindMapFromStatusIfMissing(statusOnce)
                } else {
                    // Local summary is already current; only switch to the AI summary tab.
                    setState {
                        it.copy(
                            uploadId = localOpId,
                            tabIndex = TabIndex.AISummary
                        )
                    }
                    persistTabFields(TabIndex.AISummary)
                    hydrateMindMapFromStatusIfMissing(statusOnce)
                }
                return@run
            }
        }
        // Reached for a missing status, failed or other statuses, or pending without a resume; the
        // summary is then read from the server file detail on IO.
        val serverSummary = withContext(Dispatchers.IO) { serverSummary(localOpId) }
        if (serverSummary.isNullOrBlank()) {
            Timber.tag("RecordDetailAiSummary").d(
                "%s",
                "refreshSummary no server content recordId=$recordId status=${statusOnce?.status}"
            )
            // Even without summary text the mind map may still be filled from the status result.
            hydrateMindMapFromStatusIfMissing(statusOnce)
            return@run
        }
        applyCompletedSummaryFromServer(
            source = "refresh_summary_file_detail",
            uploadId = localOpId,
            summaryText = serverSummary,
            serverLang = statusOnce?.language,
            fallbackUiLang = snapshot.language
        )
        hydrateMindMapFromStatusIfMissing(statusOnce)
    }
}

internal suspend fun RecordDetailViewModel.loadMindMapFromLocal(): SummaryMindMap? {
    // Switches to IO itself, so callers that already wrap it in withContext(Dispatchers.IO) only
    // nest the same dispatcher.
    return withContext(Dispatchers.IO) { repository.getSummaryMindMap(recordId) }
}
