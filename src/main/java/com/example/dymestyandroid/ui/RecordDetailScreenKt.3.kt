package com.example.dymestyandroid.ui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.summary.RecordingCompletionWindowStateReporter
import com.example.dymestyandroid.summary.SummaryStreamActivityTracker
import com.example.dymestyandroid.ui.aicorrect.RecordDetailCoachStep
import com.example.dymestyandroid.ui.recorddetail.PendingSummaryPipelineAction
import com.example.dymestyandroid.ui.recorddetail.seekMsForContentSearchSelection
import com.example.dymestyandroid.ui.viewmodel.RecordDetailUiState
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.ToastUtils
import com.example.dymestyandroid.utils.tierAllowsAiChat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onContentSyncRegenerateText(
    model: RecordDetailViewModel,
    contentText: VmField<String>,
    reuploadPending: VmField<Boolean>,
    syncFlag: VmField<Boolean>,
    newText: String,
) {
    // The new text is stored before the content tab is selected. Reupload is then marked pending
    // and the sync flag cleared, before the topic directory is requested.
    setContentText(contentText, newText)
    setContentTabIfAllowed(model, "sync_reupload_onText")
    setReuploadPending(reuploadPending, true)
    setSyncFlag(syncFlag, false)
    model.ensureTopicDirectoryIfReady("sync_reupload_onText", true)
}

internal fun logSummaryModeSelect(
    user: UserPrefs.User?,
    context: Context,
    mode: String,
    source: String,
) {
    DetailAnalytics.logRecord(
        context = context,
        event = "summary_mode_select",
        ext = DetailAnalytics.summaryModeExt(mode) + mapOf("source" to source),
        userId = user?.id,
    )
}

private suspend fun pollSummaryStatusMax3(
    model: RecordDetailViewModel,
    token: String,
    modelVersion: String?,
): Pair<String, String> {
    return model.pollSummaryStatusMax3(token, modelVersion)
}

private suspend fun kickSummaryOnceIfNeeded(
    model: RecordDetailViewModel,
    token: String,
    modelVersion: String?,
): String? {
    return model.kickSummaryOnceIfNeeded(token, modelVersion)
}

private fun markSummaryCheckpoint(
    model: RecordDetailViewModel,
    checkpoint: String,
    source: String,
) {
    model.markSummaryCheckpoint(checkpoint, source)
}

internal fun markSummaryEnd(
    model: RecordDetailViewModel,
    source: String,
    detail: String?,
) {
    model.markSummaryEnd(source, detail)
}

private fun getRecord(model: RecordDetailViewModel) {
    model.getRecord()
}

// region Player controls + search jump

// Keeps the summary window state in step with the page's started/stopped lifecycle.
private fun DisposableEffectScope.summaryWindowEffect(
    lifecycleOwner: LifecycleOwner,
    summaryWindowKey: VmField<String>,
): DisposableEffectResult {
    // The key is read and trimmed once, so the observer and onDispose keep reporting under this
    // key even if the field changes later; the effect must be re-keyed to follow a new one.
    val key = getSummaryWindowKey(summaryWindowKey).trim()
    // This reports right away when the page is already started. With a blank key, only page
    // visibility is set.
    if (key.isNotEmpty() && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        reportSummaryWindow(key, true)
    }
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> reportSummaryWindow(key, true)
            Lifecycle.Event.ON_STOP -> reportSummaryWindow(key, false)
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // The observer is removed before the final "not in window" report, so no lifecycle event can
    // set the window back to true after leaving. Disposal always reports false, even without an
    // ON_STOP.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        reportSummaryWindow(key, false)
    }
}

private fun reportSummaryWindow(key: String, inWindow: Boolean) {
    // Page visibility is updated for every key, including a blank one. The per-recording window
    // state is updated only for a non-empty key.
    SummaryStreamActivityTracker.setRecordDetailPageVisible(inWindow)
    if (key.isNotEmpty()) {
        RecordingCompletionWindowStateReporter.setSummaryInWindow(key, inWindow)
    }
}

private fun applySearchSelection(
    player: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    searchSelection: MutableState<RecordDetailSearchSelection?>,
    activeTab: VmField<TabIndex>,
    contentSearchPendingJump: VmField<Boolean>,
    selectedSegmentIndex: MutableState<Int?>,
    segments: VmField<List<Segment>>,
    seekPositionMs: MutableState<Int>,
    pendingSeekMs: MutableState<Int?>,
    seekApplied: MutableState<Boolean>,
    summarySearchPendingJump: VmField<Boolean>,
    summarySearchRangeStart: MutableState<Int?>,
    selection: RecordDetailSearchSelection,
) {
    // Playback is paused before jumping so it does not keep running from the old position. Calls
    // on MediaPlayer in a wrong state throw IllegalStateException, so they are wrapped in
    // runCatching.
    val activePlayer = mediaPlayerValue(player)
    if (activePlayer != null) {
        runCatching {
            if (activePlayer.isPlaying) {
                activePlayer.pause()
                setPlayingState(isPlaying, false)
            }
        }
    }
    setSearchSelection(searchSelection, selection)
    // Any field other than "content" is treated as a summary hit.
    if (selection.field == "content") {
        setActiveTab(activeTab, TabIndex.Content)
        setContentSearchPending(contentSearchPendingJump, false)
        setSelectedSegmentIndex(selectedSegmentIndex, selection.segmentIndex)
        // When no seek time can be derived, nothing is seeked and seekApplied is left as it was.
        val seekMs = seekMsForContentSearchSelection(selection, getSegments(segments))
        if (seekMs != null) {
            // The target is kept both as the shown position and as a pending seek, so a player
            // that is not ready yet can still apply it.
            setSeekPositionInt(seekPositionMs, seekMs)
            setPendingSeekMs(pendingSeekMs, seekMs)
            val currentPlayer = mediaPlayerValue(player)
            if (currentPlayer != null) {
                runCatching {
                    // A duration of 0 or less means the length is unknown, so the seek is skipped.
                    // Otherwise the target is clamped, for example 95000 ms with a 90000 ms
                    // duration seeks to 90000.
                    if (currentPlayer.duration > 0) {
                        currentPlayer.seekTo(seekMs.coerceIn(0, currentPlayer.duration))
                    }
                }
            }
            // This is set even when there was no player or the seek was skipped. pendingSeekMs is
            // what remains for later.
            setSeekApplied(seekApplied, true)
        }
    } else {
        setActiveTab(activeTab, TabIndex.AISummary)
        // Unlike the content branch, the summary jump is left pending and is resolved from
        // rangeStart once the summary tab renders.
        setSummarySearchPending(summarySearchPendingJump, true)
        setSummarySearchRangeStart(summarySearchRangeStart, selection.rangeStart)
    }
}

// endregion

// region Coach marks

private fun launchSummaryModeSelection(
    scope: CoroutineScope,
    user: UserPrefs.User?,
    context: Context,
    model: RecordDetailViewModel,
) {
    scope.launch {
        runSummaryModeSelection(user, context, model)
    }
}

// After edit / AI correct, the topic directory step only follows when it is available.
private fun nextAfterEditOrAiCorrect(topicDirectoryAvailable: Boolean): RecordDetailCoachStep? {
    if (topicDirectoryAvailable) {
        return RecordDetailCoachStep.TopicDirectory
    }
    return null
}

private fun advanceCoachStep(
    step: RecordDetailCoachStep,
    highlightRect: MutableState<Rect?>,
    topicDirectoryAvailable: Boolean,
    coachStep: MutableState<RecordDetailCoachStep?>,
) {
    // The old highlight is cleared first so its rectangle is not drawn over the next step. The
    // order is Edit, then AiCorrect, then TopicDirectory only if available, then null to end.
    setCoachHighlightRect(highlightRect, null)
    val nextStep = when (step) {
        RecordDetailCoachStep.Edit -> RecordDetailCoachStep.AiCorrect
        RecordDetailCoachStep.AiCorrect -> nextAfterEditOrAiCorrect(topicDirectoryAvailable)
        RecordDetailCoachStep.TopicDirectory -> null
    }
    setCoachStep(coachStep, nextStep)
}

// endregion

// region Export/download actions

private fun pipelineClick(
    user: UserPrefs.User?,
    navController: NavHostController,
    scope: CoroutineScope,
    summaryPipelineMode: VmField<String>,
    showPipelineSheet: MutableState<Boolean>,
    pendingAction: MutableState<PendingSummaryPipelineAction?>,
    viewModel: RecordDetailViewModel,
    repository: RecordingRepository,
    recordingId: Long,
    context: Context,
    summaryText: VmField<*>,
    service: Service,
    onSummaryResult: Function2<*, *, *>,
    summaryHtml: VmField<*>,
    summaryInFlight: VmField<*>,
    summaryRequestStarted: VmField<*>,
    summaryFailed: VmField<*>,
    summaryProcessing: VmField<*>,
    summaryTokenReadyAt: VmField<*>,
    summaryPipelineStartedAt: VmField<*>,
    summaryLoading: VmField<*>,
    summaryStatus: VmField<*>,
    summaryId: VmField<*>,
    summaryEndReported: VmField<*>,
    summaryCompletionNotifyScheduled: VmField<*>,
    pipelinePollingScheduled: VmField<*>,
    summaryAutoPrerequisiteInFlight: VmField<*>,
    aiFetchAllowed: VmField<*>,
    readyPulse: VmField<*>,
    pipelineMode: String,
) {
    // The mode is saved, the sheet closed and the pending action consumed before the tier check. A
    // membership redirect therefore drops that action.
    setPipelineMode(summaryPipelineMode, pipelineMode)
    setPipelineRunning(showPipelineSheet, false)
    val action = getPendingAction(pendingAction)
    setPendingAction(pendingAction, null)
    // A null user is checked as id 0.
    if (!tierAllowsAiChat(user?.id ?: 0L)) {
        navController.navigate("membership")
        return
    }
    scope.launch {
        runSummaryPipeline(
            action,
            viewModel,
            pipelineMode,
            repository,
            recordingId,
            context,
            summaryText,
            service,
            onSummaryResult,
            summaryHtml,
            summaryInFlight,
            summaryRequestStarted,
            summaryFailed,
            summaryProcessing,
            user,
            summaryTokenReadyAt,
            summaryPipelineStartedAt,
            summaryLoading,
            summaryStatus,
            summaryId,
            summaryEndReported,
            summaryCompletionNotifyScheduled,
            pipelinePollingScheduled,
            summaryAutoPrerequisiteInFlight,
            navController,
            aiFetchAllowed,
            readyPulse,
        )
    }
}

private fun exportAudioClick(
    user: UserPrefs.User?,
    context: Context,
    scope: CoroutineScope,
    exportMenuOpen: MutableState<Boolean>,
    recordingId: Long,
    audioPath: VmField<*>,
    exportRunning: MutableState<*>,
    recordingTitle: VmField<*>,
) {
    // The menu closes and the event is logged before the async export starts, so the event is
    // recorded even if the export fails.
    setExportMenuOpen(exportMenuOpen, false)
    DetailAnalytics.logRecord(
        context = context,
        event = "export_audio",
        userId = user?.id,
    )
    scope.launch {
        exportAudio(recordingId, context, audioPath, exportRunning, recordingTitle)
    }
}

private fun exportContentClick(
    user: UserPrefs.User?,
    context: Context,
    scope: CoroutineScope,
    exportMenuOpen: MutableState<Boolean>,
    recordingId: Long,
    contentText: VmField<*>,
    recordingTitle: VmField<*>,
) {
    setExportMenuOpen(exportMenuOpen, false)
    DetailAnalytics.logRecord(
        context = context,
        event = "export_content",
        userId = user?.id,
    )
    scope.launch {
        exportContent(recordingId, context, contentText, recordingTitle)
    }
}

private fun exportSummaryClick(
    user: UserPrefs.User?,
    context: Context,
    scope: CoroutineScope,
    exportMenuOpen: MutableState<Boolean>,
    recordingId: Long,
    summaryText: VmField<*>,
    recordingTitle: VmField<*>,
) {
    setExportMenuOpen(exportMenuOpen, false)
    DetailAnalytics.logRecord(
        context = context,
        event = "export_summary",
        userId = user?.id,
    )
    scope.launch {
        exportSummary(recordingId, context, summaryText, recordingTitle)
    }
}

private fun downloadAudioClick(
    user: UserPrefs.User?,
    viewModel: RecordDetailViewModel,
    downloadMenuOpen: MutableState<Boolean>,
) {
    setDownloadMenuOpen(downloadMenuOpen, false)
    // A null user sends 0. The Long id is narrowed with toInt.
    viewModel.startAudioDownload(user?.id?.toInt() ?: 0)
}

internal fun openAiCorrectFromDetail(
    context: Context,
    navController: NavHostController,
    viewModel: RecordDetailViewModel,
    userId: Long,
    localRecordingId: Long,
    uploadId: String,
    cachedServerRecordId: Long,
) {
    // Checks run in this order: tier, then network, then upload id. Each failure returns before
    // editing is locked.
    if (!tierAllowsAiChat(userId)) {
        navController.navigate("membership")
        return
    }
    if (!NetworkUtils.isNetworkAvailable(context)) {
        ToastUtils.showShort(context, R.string.download_no_network)
        return
    }
    if (uploadId.isBlank()) {
        ToastUtils.showShort(context, R.string.record_detail_ai_correct_failed)
        return
    }
    // Editing is locked before navigating to the correction screen.
    viewModel.setAiCorrectLocksEdit(true)
    DetailAnalytics.logRecord(context, "ai_correct_start", 1, userId = userId)
    // Values of 0 or less are sent as 0, for example -1 becomes serverRecordId=0.
    val serverRecordId = cachedServerRecordId.takeIf { it > 0L } ?: 0L
    // The upload id is URI-encoded so characters such as & or ? cannot split the query string.
    navController.navigate(
        "recordDetail/$localRecordingId/aiCorrect?serverRecordId=$serverRecordId&operationId=${Uri.encode(uploadId)}",
    )
}

// endregion

// region State accessors

private fun uiStateValue(state: State<RecordDetailUiState>): RecordDetailUiState {
    return state.value
}

internal fun setMediaPlayer(state: MutableState<MediaPlayer?>, player: MediaPlayer?) {
    state.value = player
}

internal fun setPendingSeekMs(state: MutableState<Int?>, seekMs: Int?) {
    state.value = seekMs
}

private fun booleanStateValue(state: State<Boolean>): Boolean {
    return state.value
}

private fun stateText(state: State<String>): String {
    return state.value
}

internal fun setPendingAction(
    state: MutableState<PendingSummaryPipelineAction?>,
    action: PendingSummaryPipelineAction?,
) {
    state.value = action
}

private fun intStateValue(state: State<Int?>): Int? {
    return state.value
}

private fun longStateValue(state: State<Long>): Long {
    return state.value
}

private fun setSearchSelection(
    state: MutableState<RecordDetailSearchSelection?>,
    selection: RecordDetailSearchSelection?,
) {
    state.value = selection
}

internal fun setSelectedSegmentIndex(state: MutableState<Int?>, index: Int?) {
    state.value = index
}

internal fun setSummarySearchRangeStart(state: MutableState<Int?>, rangeStart: Int?) {
    state.value = rangeStart
}

internal fun setCoachStep(state: MutableState<RecordDetailCoachStep?>, step: RecordDetailCoachStep?) {
    state.value = step
}

internal fun setCoachHighlightRect(state: MutableState<Rect?>, rect: Rect?) {
    state.value = rect
}

internal fun downloadTasksValue(state: State<List<DownloadTaskInfo>>): List<DownloadTaskInfo> {
    return state.value
}

private fun observedText(state: State<String>): String {
    return state.value
}

// endregion
