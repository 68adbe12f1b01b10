/*
 * Renders a recording's detail page and holds the network and storage steps that page drives.
 * RecordDetailScreen collects RecordDetailViewModel.uiState once. It wraps the fields it passes
 * down in VmField objects that read the latest collected state and write back through the view
 * model. Playback, search-jump, coach and dialog flags live in remembered MutableState cells of
 * the page's own. Effects keyed on the record, the user, the load state and a saved-state search
 * selection start the view model's re-entry work, apply search hits and keep the summary-window
 * reporters in step with the lifecycle. The suspend helpers below call Service and
 * RecordingRepository for status reads, summary streaming or polling, transcript and metadata
 * sync, title generation and reUploadIfNeeded (upload, speech-to-text polling, storage), and
 * performContentSyncRegenerate chooses between a server re-fetch and that re-upload.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import kotlin.reflect.KProperty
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
import com.example.dymestyandroid.api.RecordingSummaryAsyncController
import com.example.dymestyandroid.api.RecordingSummaryStreamController
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.SttV2StatusReq
import com.example.dymestyandroid.api.SummarizeStreamReq
import com.example.dymestyandroid.api.SummaryAsyncStatusReq
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.api.SummaryStreamEvent
import com.example.dymestyandroid.api.SummaryTitleV2Req
import com.example.dymestyandroid.api.UpdateFilenameRequest
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.api.isRenderable
import com.example.dymestyandroid.billing.MembershipState
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.data.recordings.isDownloadedCloudRecording
import com.example.dymestyandroid.data.recordings.listDisplayName
import com.example.dymestyandroid.data.recordings.resolvePresignedSourceType
import com.example.dymestyandroid.locale.appClientLocaleTag
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.recording.RecordingStatusHelper
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.summary.RecordingCompletionWindowStateReporter
import com.example.dymestyandroid.summary.SummaryStreamActivityTracker
import com.example.dymestyandroid.ui.aicorrect.RecordDetailCoachStep
import com.example.dymestyandroid.ui.recorddetail.PendingSummaryPipelineAction
import com.example.dymestyandroid.ui.recorddetail.seekMsForContentSearchSelection
import com.example.dymestyandroid.ui.viewmodel.RecordDetailUiState
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel
import com.example.dymestyandroid.utils.FileUtils
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.ToastUtils
import com.example.dymestyandroid.utils.tierAllowsAiChat
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.api.RecordingTopicDirectoryController
import com.example.dymestyandroid.locale.LocalActivity
import com.example.dymestyandroid.navigation.RECORD_DETAIL_SEARCH_SELECTION
import com.example.dymestyandroid.navigation.decodeRecordDetailSearchSelection
import com.example.dymestyandroid.ui.aicorrect.AiCorrectCoachPrefs
import com.example.dymestyandroid.ui.aicorrect.RecordDetailFeatureCoachOverlay
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.components.common.AppScaffold
import com.example.dymestyandroid.ui.components.layout.AppTopBar
import com.example.dymestyandroid.ui.mindmap.MindMapFullScreenDialog
import com.example.dymestyandroid.ui.recorddetail.RecordDetailEditDialogOverlay
import com.example.dymestyandroid.ui.recorddetail.RecordDetailTopicDirectoryDialog
import com.example.dymestyandroid.ui.recorddetail.SummaryPipelineModeConfirmDialog
import com.example.dymestyandroid.ui.recorddetail.UploadOverlayOverride
import com.example.dymestyandroid.utils.UserDataUtils

/**
 * Gates the feature-coach effect. With false, the condition at the start of that effect fails and
 * coachStep stays null, so the coach overlay is not composed.
 */
private const val RECORD_DETAIL_EDIT_COACH_VISIBLE = true

/**
 * With true, the coach starts without asking AiCorrectCoachPrefs.canShow(), though markShown() is
 * still called. With false, the prefs decide.
 */
private const val RECORD_DETAIL_COACH_ALWAYS_SHOW = false

/**
 * Single normalization point for a cached tier string. The raw value, which may be null, goes
 * straight to MembershipState.normalizeTier.
 */
private fun normalizeAiChatMembershipTier(tierRaw: String?): String = MembershipState.normalizeTier(tierRaw)

/** A [VmField] over one field of the detail state: reads the collected state, writes through the view model. */
private fun <T> vmField(
    viewModel: RecordDetailViewModel,
    state: State<RecordDetailUiState>,
    read: (RecordDetailUiState) -> T,
    write: (RecordDetailUiState, T) -> RecordDetailUiState,
): VmField<T> = VmField({ read(state.value) }, { v -> viewModel.setState { write(it, v) } })

/** A [VmField] over a screen-local Compose state. */
private fun <T> stateField(state: MutableState<T>): VmField<T> = VmField({ state.value }, { state.value = it })

/**
 * The recording detail page: player, transcript and AI summary tabs, editing, search, share,
 * summary pipeline, topic directory and AI correction entry. State lives in [vm]; the page keeps
 * only playback and overlay state of its own.
 */
@Composable
fun RecordDetailScreen(navController: NavHostController, vm: RecordDetailViewModel) {
    val viewModel = vm
    val context = LocalContext.current
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val clipboard = LocalClipboardManager.current
    // Destructures the first component of the remembered user holder. The user can be null; uses
    // below read it through ?. or pass it on as nullable.
    val (user) = UserDataUtils.rememberUser(context)
    val repository = viewModel.repository
    val service = viewModel.api
    val recordId = viewModel.recordId
    // stateHolder is the State object itself. The delegates capture it rather than uiState, so
    // their read lambdas see the newest value even when called later from a coroutine. uiState is
    // only this composition's snapshot.
    val stateHolder = viewModel.uiState.collectAsState()
    val uiState = stateHolder.value

    // Delegates over the view-model state, built once per view model.
    val textDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.text }, { s, v -> s.copy(text = v) }) }
    val titleDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.title }, { s, v -> s.copy(title = v) }) }
    // The share handlers read the title as nullable. Writing null keeps the current title instead
    // of clearing it: a write of null while the title is "Meeting" leaves "Meeting".
    val shareTitleDelegate = remember(viewModel) { vmField<String?>(viewModel, stateHolder, { it.title }, { s, v -> s.copy(title = v ?: s.title) }) }
    val recordSummaryDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.recordSummary }, { s, v -> s.copy(recordSummary = v) }) }
    val uploadIdDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.uploadId }, { s, v -> s.copy(uploadId = v) }) }
    val serverRecordIdDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.serverRecordId }, { s, v -> s.copy(serverRecordId = v) }) }
    val loadStateDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.loadState }, { s, v -> s.copy(loadState = v) }) }
    val isSummarizingDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.isSummarizing }, { s, v -> s.copy(isSummarizing = v) }) }
    // Tab, pinned-tab, keep-summary and scroll-detach fields are written through the view model's
    // named setters instead of a setState copy. Their writes therefore take whatever path those
    // setters define.
    val tabIndexDelegate = remember(viewModel) { VmField({ stateHolder.value.tabIndex }, { v: TabIndex -> viewModel.setTabIndex(v) }) }
    val userPinnedTabDelegate = remember(viewModel) { VmField({ stateHolder.value.userPinnedTab }, { v: Boolean -> viewModel.setUserPinnedTab(v) }) }
    val keepAiSummaryAfterTemplateReturnDelegate = remember(viewModel) {
        VmField({ stateHolder.value.keepAiSummaryAfterTemplateReturn }, { v: Boolean -> viewModel.setKeepAiSummaryAfterTemplateReturn(v) })
    }
    val isContentScrollDetachedByUserDelegate = remember(viewModel) {
        VmField({ stateHolder.value.isContentScrollDetachedByUser }, { v: Boolean -> viewModel.setIsContentScrollDetachedByUser(v) })
    }
    // Each vmField delegate from here down follows one pattern. The read picks a field from the
    // collected state, and the write returns a copy with that field replaced. remember(viewModel)
    // rebuilds them only when the view model instance changes.
    val isEditingDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.isEditing }, { s, v -> s.copy(isEditing = v) }) }
    val editStateDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.editState }, { s, v -> s.copy(editState = v) }) }
    val emptyRecordStateDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.emptyRecordState }, { s, v -> s.copy(emptyRecordState = v) }) }
    val isEditContractorDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.isEditContractor }, { s, v -> s.copy(isEditContractor = v) }) }
    val editedTextDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.editedText }, { s, v -> s.copy(editedText = v) }) }
    val editingOriginalTextDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.editingOriginalText }, { s, v -> s.copy(editingOriginalText = v) }) }
    val editingSegmentIndexDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.editingSegmentIndex }, { s, v -> s.copy(editingSegmentIndex = v) }) }
    val editingSpeakerIdDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.editingSpeakerId }, { s, v -> s.copy(editingSpeakerId = v) }) }
    val editingLineIndexDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.editingLineIndex }, { s, v -> s.copy(editingLineIndex = v) }) }
    val editingParentTextDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.editingParentText }, { s, v -> s.copy(editingParentText = v) }) }
    val transcribeSegmentsDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.transcribeSegments }, { s, v -> s.copy(transcribeSegments = v) }) }
    val showGeneratePromptDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.showGeneratePrompt }, { s, v -> s.copy(showGeneratePrompt = v) }) }
    val isWaitLoadSegmentsDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.isWaitLoadSegments }, { s, v -> s.copy(isWaitLoadSegments = v) }) }
    val isProcessingTemplateDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.isProcessingTemplate }, { s, v -> s.copy(isProcessingTemplate = v) }) }
    val selectedTemplateIdDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.selectedTemplateId }, { s, v -> s.copy(selectedTemplateId = v) }) }
    val isSyncingDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.isSyncing }, { s, v -> s.copy(isSyncing = v) }) }
    val isGetRecordDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.isGetRecord }, { s, v -> s.copy(isGetRecord = v) }) }
    val isLanguageChangingDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.isLanguageChanging }, { s, v -> s.copy(isLanguageChanging = v) }) }
    val languageDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.language }, { s, v -> s.copy(language = v) }) }
    val summaryPipelineModeDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.summaryPipelineMode }, { s, v -> s.copy(summaryPipelineMode = v) }) }
    val filePathDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.filePath }, { s, v -> s.copy(filePath = v) }) }
    val playerCardFallbackPathDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.playerCardFallbackPath }, { s, v -> s.copy(playerCardFallbackPath = v) }) }
    val haveGeneratedDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.haveGenerated }, { s, v -> s.copy(haveGenerated = v) }) }
    val isUploadDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.isUpload }, { s, v -> s.copy(isUpload = v) }) }
    val uploadProgressDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.uploadProgress }, { s, v -> s.copy(uploadProgress = v) }) }
    val timeOutDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.timeOut }, { s, v -> s.copy(timeOut = v) }) }
    val aiChatMembershipTierDelegate = remember(viewModel) { vmField(viewModel, stateHolder, { it.aiChatMembershipTier }, { s, v -> s.copy(aiChatMembershipTier = v) }) }

    // Playback and overlay state of the page itself.
    val positionMs = remember { mutableStateOf(0) }
    // Page-local playback state. It is not part of RecordDetailUiState, so it starts fresh
    // whenever this composable enters composition again.
    val playing = remember { mutableStateOf(false) }
    val speed = remember { mutableStateOf(1.0f) }
    // The player instance is shared by reference with the effect collector, the padding content
    // and the leave disposable. Null means no player yet, and the seeks in this file check for
    // null first.
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // Duration in milliseconds, 0 until set. It is one of the keys of the search-hit effect, so a
    // change of duration retries a parked hit.
    val durationMs = remember { mutableStateOf(0) }
    val isWaveformScrubbing = remember { mutableStateOf(false) }
    // A seek given with the route (-1 when none) is applied when the player first prepares.
    val pendingSeekMsOnFirstPlay = remember { mutableStateOf(viewModel.initialSeekMs.takeIf { it >= 0L }?.toInt()) }
    // Only handed to RecordDetailEffectCollector; this file neither reads nor writes it elsewhere.
    val didApplyInitialSeekToWaveformUi = remember { mutableStateOf(false) }
    // Set by applySearchSelection to the hit the user picked, and passed down as the highlight
    // delegate.
    val selectedSearchHighlight = remember { mutableStateOf<RecordDetailSearchSelection?>(null) }
    // Segment index that a content search hit asks the transcript to scroll to. Null when no
    // scroll is pending.
    val pendingScrollSegmentIndex = remember { mutableStateOf<Int?>(null) }
    // Character offset in the summary text for a summary search hit, taken from
    // selection.rangeStart.
    val pendingSummaryScrollCharOffset = remember { mutableStateOf<Int?>(null) }
    val showMindMapFullScreen = remember { mutableStateOf(false) }
    // Null means no coach overlay. advanceCoachStep moves it from Edit to AiCorrect, then to
    // TopicDirectory or null.
    val coachStep = remember { mutableStateOf<RecordDetailCoachStep?>(null) }
    val coachTargetRect = remember { mutableStateOf<Rect?>(null) }
    // The summary action waiting for a mode choice. pipelineClick reads it and sets it back to
    // null, and dismissing the mode dialog also clears it.
    val pendingSummaryPipelineAction = remember { mutableStateOf<PendingSummaryPipelineAction?>(null) }
    val showSummaryPipelineDialog = remember { mutableStateOf(false) }
    val showTopicDirectoryDialog = remember { mutableStateOf(false) }
    val showShareLayout = remember { mutableStateOf(false) }
    val showShareNeedDownloadDialog = remember { mutableStateOf(false) }
    val showWeakNetworkAlert = remember { mutableStateOf(false) }
    // This flag and the summary one below are wrapped with stateField when a search selection is
    // applied, so applySearchSelection can write them like any other VmField.
    val contentSearchPendingJump = remember { mutableStateOf(false) }
    val summarySearchPendingJump = remember { mutableStateOf(false) }
    // Set to true once a content search hit has produced a seek position, even when no player
    // exists yet.
    val seekApplied = remember { mutableStateOf(false) }
    val summaryScroll = rememberScrollState()
    // Download tasks collected from DownloadManager.taskListFlow and passed down with the player
    // state.
    val downloadTaskList = DownloadManager.taskListFlow.collectAsState()
    // Tab labels in display order, content first and summary second. They are resolved on each
    // composition, so they follow the current locale.
    val tabTwo = listOf(stringResource(R.string.record_detail_content), stringResource(R.string.summary))

    // Remembered per view model, so the same lambda object goes to the dialogs and pipelines. Each
    // mind map result is handed to applySummaryMindMapFromStream.
    val onSummaryMindMapEvent: suspend (SummaryStreamCollectResult) -> Unit = remember(viewModel) {
        { result -> viewModel.applySummaryMindMapFromStream(result) }
    }

    // Page enter: analytics, membership tier, the search hit parked for this record and the
    // re-entry checks of the summary and title.
    LaunchedEffect(recordId) {
        // Runs once per recordId. It logs the page-enter event under the user's id, which is null
        // when no user is loaded.
        DetailAnalytics.logRecord(context, AnalyticsActions.Page.enter("RecordDetailViewController"), uid = user?.id)
        // Marks the detail page visible for the summary stream tracker. reportSummaryWindow sets
        // this back to false on stop and on dispose.
        SummaryStreamActivityTracker.setRecordDetailPageVisible(true)
        // A search hit parked for this recordId is handed to the view model as an intent. The
        // search-hit effect below applies it once the page is ready.
        SearchHitNavPending.consume(recordId)?.let { viewModel.setPendingSearchHitIntent(it) }
    }
    // Keyed on the user id, so the tier load runs again when the signed-in user changes, including
    // a change from null to a user.
    LaunchedEffect(user?.id) {
        viewModel.loadAiChatMembershipOnEnter(user?.id)
    }
    // Runs only once the record is loaded and has a non-blank upload id. A change of either key
    // runs the checks again.
    LaunchedEffect(uiState.isGetRecord, uiState.uploadId) {
        if (uiState.isGetRecord && uiState.uploadId.isNotBlank()) {
            // Order: resume any running summary, sync a pending file name, retry the title rename,
            // then refresh the player fallback path. Segments are handled last.
            viewModel.resumeInFlightSummaryIfNeeded()
            viewModel.syncReenterPendingFilename()
            viewModel.tryReenterTitleRename()
            viewModel.refreshPlayerCardFallbackPath()
            // While segments are still awaited, the database is polled. Otherwise segments are
            // loaded only if the view model still needs them.
            if (uiState.isWaitLoadSegments) viewModel.pollDbSegments() else viewModel.loadSegmentsIfNeeded()
        }
    }
    // The parked search hit is applied once the record, its segments and the duration allow it.
    LaunchedEffect(uiState.pendingSearchHitIntent, uiState.isGetRecord, uiState.transcribeSegments, uiState.isWaitLoadSegments, durationMs.value) {
        // Retried whenever the intent, the load flag, the segments, the wait flag or the duration
        // change. The reason label is "segments_ready" once segments exist and "duration" before
        // that.
        viewModel.tryConsumeSearchHitIntent(uiState.isEditing, durationMs.value, if (uiState.transcribeSegments.isNotEmpty()) "segments_ready" else "duration")
    }
    LaunchedEffect(uiState.showDetailTabs) {
        // Runs again whenever showDetailTabs flips, so tab state is reset when the tabs become
        // hidden.
        viewModel.resetTabsWhenDetailHidden()
    }
    // Collected once per view model for the page's lifetime. The collector gets the page's
    // MutableState cells and this effect's scope, so one-shot effects can change playback, tabs
    // and the weak-network dialog.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect(
            RecordDetailEffectCollector(
                context,
                navController,
                durationMs,
                viewModel,
                showWeakNetworkAlert,
                userPinnedTabDelegate,
                tabIndexDelegate,
                positionMs,
                pendingSeekMsOnFirstPlay,
                mediaPlayer,
                this,
                didApplyInitialSeekToWaveformUi,
            ),
        )
    }
    // A hit picked on the search page comes back through this entry's saved state.
    val detailEntry = remember { navController.currentBackStackEntry }
    // detailEntry is remembered, so the entry present at first composition stays the one whose
    // saved state is watched. With no entry, searchSelectionRaw is null.
    val searchSelectionRaw = detailEntry?.savedStateHandle
        ?.getStateFlow<String?>(RECORD_DETAIL_SEARCH_SELECTION, null)
        ?.collectAsState()
    // Keyed on the raw string, so each new selection written by the search page starts this effect
    // again.
    LaunchedEffect(searchSelectionRaw?.value) {
        // An absent or undecodable selection ends the effect without touching the page.
        val selection = decodeRecordDetailSearchSelection(searchSelectionRaw?.value) ?: return@LaunchedEffect
        // The key is cleared before the selection is applied. A selection is therefore consumed
        // once, and a recomposition with the same entry does not replay it.
        detailEntry?.savedStateHandle?.set(RECORD_DETAIL_SEARCH_SELECTION, null)
        // Pauses playback and sets tab, scroll and seek state for the hit. The two pending-jump
        // flags are passed in wrapped by stateField.
        applySearchSelection(
            mediaPlayer,
            playing,
            selectedSearchHighlight,
            tabIndexDelegate,
            stateField(contentSearchPendingJump),
            pendingScrollSegmentIndex,
            transcribeSegmentsDelegate,
            positionMs,
            pendingSeekMsOnFirstPlay,
            seekApplied,
            stateField(summarySearchPendingJump),
            pendingSummaryScrollCharOffset,
            selection,
        )
    }
    // The feature coach runs while the record has text, at most as often as its prefs allow.
    LaunchedEffect(uiState.isGetRecord, uiState.emptyRecordState) {
        // Starts only when coaching is enabled, the record is loaded and not empty, its text is
        // non-blank, and no coach step is already showing.
        if (RECORD_DETAIL_EDIT_COACH_VISIBLE && uiState.isGetRecord && !uiState.emptyRecordState &&
            uiState.text.isNotBlank() && coachStep.value == null
        ) {
            // markShown is called before the step is set, so the prefs count this showing even if
            // the page leaves before the user taps through.
            val prefs = AiCorrectCoachPrefs(context)
            if (RECORD_DETAIL_COACH_ALWAYS_SHOW || prefs.canShow()) {
                prefs.markShown()
                coachStep.value = RecordDetailCoachStep.Edit
            }
        }
    }

    // Keyed on uploadId. When the upload id changes, the old observer is removed and the old key
    // is reported out of window before the new key is registered.
    DisposableEffect(lifecycleOwner, uiState.uploadId) {
        summaryWindowEffect(lifecycleOwner, uploadIdDelegate)
    }
    // Keyed on Unit, so the effect is created once when the page enters composition, and its
    // dispose runs once when the page leaves.
    DisposableEffect(Unit) {
        PlaybackLeaveDisposable(
            user,
            context,
            viewModel,
            uploadIdDelegate,
            loadStateDelegate,
            mediaPlayer,
            playing,
            positionMs,
        )
    }

    // Read only by the coach. The topic directory step follows AI correct only when the entry is
    // visible and chapters exist.
    val topicDirectoryAvailable = uiState.topicDirectoryEntryVisible && uiState.topicDirectoryChapters.isNotEmpty()
    AppScaffold(
        topBar = {
            AppTopBar(
                title = uiState.title,
                onBackClick = { navController.popBackStack() },
                actions = {
                    if (uiState.showDetailTabs && uiState.tabIndex == TabIndex.Content && !uiState.emptyRecordState) {
                        // The edit toggle is shown only on the content tab, with the tabs visible
                        // and a non-empty record.
                        IconButton(
                            onClick = {
                                if (uiState.transcriptEditingEnabled) {
                                    // Toggles editing and resets the edit dialog in one setState,
                                    // so a dialog opened in the old mode does not stay open after
                                    // the switch. Nothing happens while editing is disabled.
                                    val editing = !uiState.isEditing
                                    viewModel.setState { it.copy(isEditing = editing, editState = EditDialogState.None) }
                                }
                            },
                            enabled = uiState.transcriptEditingEnabled,
                        ) {
                            // The icon reads the editing flag through its delegate, so it reflects
                            // the newest state.
                            RecordDetailEditIcon(uiState.transcriptEditingEnabled, isEditingDelegate).Content()
                        }
                    }
                    RecordDetailRowContent(
                        searchEnabled = uiState.controlsEnabled && !uiState.isEditing,
                        navController = navController,
                        recordId = recordId,
                        controlsEnabled = uiState.controlsEnabled,
                        isEditing = isEditingDelegate,
                        transcribeSegments = transcribeSegmentsDelegate,
                        showShareLayout = showShareLayout,
                    ).Content(this)
                },
            )
        },
    ) { innerPadding ->
        RecordDetailScreenPaddingContent(
            topicDirectoryEntryVisible = uiState.topicDirectoryEntryVisible,
            topicDirectoryGenerating = uiState.topicDirectoryGenerating,
            controlsEnabled = uiState.controlsEnabled,
            user = user,
            navController = navController,
            aiChatMembershipTierDelegate = aiChatMembershipTierDelegate,
            context = context,
            uploadIdDelegate = uploadIdDelegate,
            serverRecordIdDelegate = serverRecordIdDelegate,
            activity = activity,
            showDetailTabs = uiState.showDetailTabs,
            loadStateDelegate = loadStateDelegate,
            isSummarizingDelegate = isSummarizingDelegate,
            tabIndexDelegate = tabIndexDelegate,
            tabTwo = tabTwo,
            isEditingDelegate = isEditingDelegate,
            editStateDelegate = editStateDelegate,
            emptyRecordStateDelegate = emptyRecordStateDelegate,
            keepAiSummaryAfterTemplateReturnDelegate = keepAiSummaryAfterTemplateReturnDelegate,
            userPinnedTabDelegate = userPinnedTabDelegate,
            recordId = recordId,
            recordSummaryDelegate = recordSummaryDelegate,
            textDelegate = textDelegate,
            showBottomActionRow = uiState.showBottomActionRow,
            isContentScrollDetachedByUserDelegate = isContentScrollDetachedByUserDelegate,
            transcriptEditingEnabled = uiState.transcriptEditingEnabled,
            isEditContractorDelegate = isEditContractorDelegate,
            editedTextDelegate = editedTextDelegate,
            editingOriginalTextDelegate = editingOriginalTextDelegate,
            editingSegmentIndexDelegate = editingSegmentIndexDelegate,
            editingSpeakerIdDelegate = editingSpeakerIdDelegate,
            editingLineIndexDelegate = editingLineIndexDelegate,
            editingParentTextDelegate = editingParentTextDelegate,
            correctionUnderlineSpans = uiState.correctionUnderlineSpans,
            summaryScroll = summaryScroll,
            summaryMindMap = uiState.summaryMindMap,
            showMindMapPreview = uiState.showMindMapPreview,
            transcribeSegmentsDelegate = transcribeSegmentsDelegate,
            positionMsDelegate = positionMs,
            playingDelegate = playing,
            speedDelegate = speed,
            showGeneratePromptDelegate = showGeneratePromptDelegate,
            isWaitLoadSegmentsDelegate = isWaitLoadSegmentsDelegate,
            selectedSearchHighlightDelegate = selectedSearchHighlight,
            pendingScrollSegmentIndexDelegate = pendingScrollSegmentIndex,
            showMindMapFullScreenDelegate = showMindMapFullScreen,
            pendingSummaryScrollCharOffsetDelegate = pendingSummaryScrollCharOffset,
            aiCorrectEntryHidden = uiState.aiCorrectEntryHidden,
            aiCorrectLocksEdit = uiState.aiCorrectLocksEdit,
            isProcessingTemplateDelegate = isProcessingTemplateDelegate,
            selectedTemplateIdDelegate = selectedTemplateIdDelegate,
            isSyncingDelegate = isSyncingDelegate,
            clipboard = clipboard,
            isGetRecordDelegate = isGetRecordDelegate,
            coachStepDelegate = coachStep,
            coachTargetRectDelegate = coachTargetRect,
            viewModel = viewModel,
            isLanguageChangingDelegate = isLanguageChangingDelegate,
            languageDelegate = languageDelegate,
            pendingSummaryPipelineActionDelegate = pendingSummaryPipelineAction,
            showSummaryPipelineDialogDelegate = showSummaryPipelineDialog,
            blocksBackNavigation = uiState.blocksBackNavigation,
            summaryPipelineModeDelegate = summaryPipelineModeDelegate,
            isPresigningAudioDownload = uiState.isPresigningAudioDownload,
            pendingSeekMsOnFirstPlayDelegate = pendingSeekMsOnFirstPlay,
            filePathDelegate = filePathDelegate,
            playerCardFallbackPathDelegate = playerCardFallbackPathDelegate,
            downloadTaskListDelegate = downloadTaskList,
            mediaPlayerDelegate = mediaPlayer,
            durationMsDelegate = durationMs,
            isWaveformScrubbingDelegate = isWaveformScrubbing,
            showTopicDirectoryDialogDelegate = showTopicDirectoryDialog,
            haveGeneratedDelegate = haveGeneratedDelegate,
        ).invoke(innerPadding)
    }

    // Edit dialog of a transcript line or speaker name.
    RecordDetailEditDialogOverlay(
        editState = uiState.editState,
        emptyRecordState = uiState.emptyRecordState,
        editedText = uiState.editedText,
        onEditedTextChange = { v -> viewModel.setState { it.copy(editedText = v) } },
        isEditContractor = uiState.isEditContractor,
        onIsReplaceAllChange = { v -> viewModel.setState { it.copy(isReplaceAll = v) } },
        isSubmittingEdit = uiState.isSubmittingEdit,
        onDismiss = { viewModel.setState { it.copy(editState = EditDialogState.None) } },
        onConfirm = { scope.launch { viewModel.submitEditContent() } },
    )

    // Summary mode confirm: the chosen mode runs the pending summary action.
    SummaryPipelineModeConfirmDialog(
        showDialog = showSummaryPipelineDialog.value,
        title = stringResource(R.string.app_summarizing),
        initialMode = uiState.summaryPipelineMode,
        onDismiss = {
            showSummaryPipelineDialog.value = false
            pendingSummaryPipelineAction.value = null
        },
        onConfirm = { mode ->
            logSummaryModeSelect(user, context, mode, DetailAnalytics.SummaryModeSource.PICKER)
            pipelineClick(
                user, navController, scope, summaryPipelineModeDelegate, showSummaryPipelineDialog,
                pendingSummaryPipelineAction, viewModel, repository, recordId, context, service,
                onSummaryMindMapEvent, textDelegate, isSyncingDelegate, titleDelegate, recordSummaryDelegate,
                selectedTemplateIdDelegate, filePathDelegate, uploadIdDelegate, languageDelegate, loadStateDelegate,
                isUploadDelegate, uploadProgressDelegate, isWaitLoadSegmentsDelegate, haveGeneratedDelegate,
                showGeneratePromptDelegate, transcribeSegmentsDelegate, timeOutDelegate, emptyRecordStateDelegate, mode,
            )
        },
    )

    // The share sheet is composed only while its flag is true. Each export handler closes it
    // through exportMenuOpen, which is the same state object.
    if (showShareLayout.value) {
        val exportMenuOpen = showShareLayout
        ShareActionsSheet(
            onDismiss = { showShareLayout.value = false },
            onExportAudio = {
                exportAudioClick(user, context, scope, exportMenuOpen, recordId, filePathDelegate, showShareNeedDownloadDialog, shareTitleDelegate)
            },
            onExportContent = {
                exportContentClick(user, context, scope, exportMenuOpen, recordId, textDelegate, shareTitleDelegate)
            },
            onExportSummary = {
                exportSummaryClick(user, context, scope, exportMenuOpen, recordId, recordSummaryDelegate, shareTitleDelegate)
            },
        )
    }
    // Sharing the audio needs the file on the device; the dialog offers the download.
    AppDialog(
        visible = showShareNeedDownloadDialog.value,
        onDismiss = { showShareNeedDownloadDialog.value = false },
        message = stringResource(R.string.record_detail_share_need_download),
        confirmText = stringResource(R.string.record_detail_share_download),
        dismissText = stringResource(R.string.common_cancel),
        onConfirm = { downloadAudioClick(user, viewModel, showShareNeedDownloadDialog) },
    )
    // Weak-network notice shown when the effect collector sets the flag. Confirm and dismiss both
    // just hide it.
    AppDialog(
        visible = showWeakNetworkAlert.value,
        onDismiss = { showWeakNetworkAlert.value = false },
        title = stringResource(R.string.reachability_weak_title),
        message = stringResource(R.string.reachability_weak_message),
        confirmText = stringResource(R.string.common_confirm),
        onConfirm = { showWeakNetworkAlert.value = false },
    )
    // Copied to a local so the null check below smart-casts for the dialog call.
    val mindMap = uiState.summaryMindMap
    if (showMindMapFullScreen.value && mindMap != null) {
        MindMapFullScreenDialog(mindMap = mindMap, onDismiss = { showMindMapFullScreen.value = false })
    }
    // Picking a chapter closes the dialog, moves the shown position and stores a pending seek for
    // a player that is not yet prepared.
    if (showTopicDirectoryDialog.value) {
        // The immediate seek is clamped to the player's duration and wrapped in runCatching,
        // because MediaPlayer throws IllegalStateException outside a valid state. A chapter at
        // 90000 ms in a 60000 ms recording seeks to 60000.
        RecordDetailTopicDirectoryDialog(
            chapters = uiState.topicDirectoryChapters,
            onDismiss = { showTopicDirectoryDialog.value = false },
            onChapterClick = { chapter ->
                showTopicDirectoryDialog.value = false
                val ms = RecordingTopicDirectoryController.seekMsForChapterStart(chapter.start)
                positionMs.value = ms
                pendingSeekMsOnFirstPlay.value = ms
                mediaPlayer.value?.let { p -> runCatching { if (p.duration > 0) p.seekTo(ms.coerceIn(0, p.duration)) } }
            },
        )
    }
    // The overlay appears while a step is set. "Got it" clears the highlight rect and moves to the
    // next step.
    coachStep.value?.let { step ->
        RecordDetailFeatureCoachOverlay(
            step = step,
            targetRectInRoot = coachTargetRect.value,
            onGotIt = { advanceCoachStep(step, coachTargetRect, topicDirectoryAvailable, coachStep) },
        )
    }
    // The upload overlay shows only while uploading during a sync. Cancel stops the first content
    // generation, and back just pops the page.
    if (uiState.loadState == ProcessingStage.Uploading && uiState.isSyncing) {
        UploadOverlayOverride(
            progress = uiState.uploadProgress,
            isCancelling = uiState.isCancellingUpload,
            onCancel = { viewModel.cancelFirstContentGenerate() },
            onBack = { navController.popBackStack() },
        )
    }
}

/** Reads the locally cached membership tier for [uid]; null when absent or unreadable. */
internal fun getCachedAiChatMembershipTier(context: Context, uid: Long): String? = runCatching {
    // Non-positive uids read as having no cache, without touching preferences.
    if (uid > 0L) {
        // Private preferences file holding one JSON entry per user under the key membership_<uid>.
        val prefs = context.getSharedPreferences("rennorio_membership", Context.MODE_PRIVATE)
        // A missing key gives null. Malformed JSON throws inside runCatching and also yields null,
        // as does any error thrown during normalization.
        prefs.getString("membership_$uid", null)
            ?.let { Gson().fromJson(it, UserRecordTimeData::class.java) }
            ?.let { normalizeAiChatMembershipTier(it.tier) }
    } else {
        null
    }
}.getOrNull()

// region Summary, transcript and title requests of the detail page

/** One look at the recording's async summary status; a failed call reads as status "error". */
internal suspend fun fetchSummaryStatusOnce(api: Service, operationId: String): SummaryStatusOnce {
    // A thrown error, a non-200 code or missing data all collapse into status "error" with no
    // summary.
    val data = runCatching { handle(api.summaryAsyncStatus(SummaryAsyncStatusReq(operationId))) }
        .getOrNull()
        ?.takeIf { it.code == 200 }
        ?.data
        ?: return SummaryStatusOnce(status = "error", summary = null)
    // The summary status and mind map status go through RecordingStatusHelper. Language and
    // pipeline mode are copied from the response as given.
    return SummaryStatusOnce(
        status = RecordingStatusHelper.summaryStatus(data),
        summary = data.summary,
        language = data.language,
        mindMap = data.summaryMindMap,
        mindMapStatus = RecordingStatusHelper.summaryMindMapStatusOrNull(data),
        pipelineMode = data.pipelineMode,
    )
}

/**
 * Streams the recording summary for [operationId] and returns the joined text with the mind map
 * the stream carried. A summary the server is still making (a pending [preflightStatus] that is not
 * redone) is followed by polling instead of a second stream. When the stream brings no mind map,
 * the status is read once and handed to [onStatusOnce] so the map still arrives.
 */
internal suspend fun streamRecordingSummaryAndCollect(
    api: Service,
    text: String,
    language: String,
    summaryTemplateType: Int,
    operationId: String,
    summaryPipelineMode: String,
    clientLocaleOverride: String?,
    shouldCancel: () -> Boolean,
    onDelta: (String) -> Unit,
    onStatusOnce: suspend (SummaryStatusOnce) -> Unit,
    forceRekick: Boolean = false,
    preflightStatus: SummaryStatusOnce? = null,
): SummaryStreamCollectResult {
    // Only a preflight whose normalized status is "pending" takes this polling path. forceRekick
    // skips it and goes straight to the stream.
    if (!forceRekick && preflightStatus != null &&
        RecordingStatusHelper.normalizeStatus(preflightStatus.status) == "pending"
    ) {
        // Polls until the async summary finishes or shouldCancel returns true.
        val polled = RecordingSummaryAsyncController.pollUntilDone(api, operationId, shouldCancel = shouldCancel)
        // The poll result is reported as status "failed" or "done". Language and pipeline mode are
        // not carried on this path.
        onStatusOnce(
            SummaryStatusOnce(
                status = if (polled.failed) "failed" else "done",
                summary = polled.summary,
                mindMap = polled.mindMap,
                mindMapStatus = polled.mindMapStatus,
            ),
        )
        // The whole polled summary goes to onDelta as one piece, so a caller that appends pieces
        // still ends with the full text.
        polled.summary?.let(onDelta)
        // A polled failure also marks the mind map as failed. For example, polled.failed true with
        // mindMapStatus "done" still gives mindMapFailed true.
        return SummaryStreamCollectResult(
            summary = polled.summary.orEmpty(),
            mindMap = polled.mindMap,
            mindMapFailed = polled.failed || polled.mindMapStatus == "failed",
        )
    }
    // Logs the operation id and only the text length, not the text itself.
    Timber.tag("RecordDetailAiSummary").d("stream summary opId=%s textLen=%s", operationId, text.length)
    // These three are written from the event callback below and read after the stream returns.
    var mindMap: SummaryMindMap? = null
    var mindMapFailed = false
    var mindMapSeen = false
    // Only the language is normalized. The transcript text is not part of the request body, which
    // names the operation instead.
    val body = SummarizeStreamReq(
        language = normalizeLanguageCodeForBackend(language),
        templateId = summaryTemplateType,
        operationId = operationId,
        pipelineMode = summaryPipelineMode,
        clientLocale = clientLocaleOverride,
    )
    // The returned string is what consumeRecordingSummaryStream gives back. Text deltas are
    // forwarded as they arrive, and events other than text and mind map are ignored.
    val summary = RecordingSummaryStreamController.consumeRecordingSummaryStream(api, body, shouldCancel) { event ->
        when (event) {
            is SummaryStreamEvent.TextDelta -> onDelta(event.text)
            is SummaryStreamEvent.MindMap -> {
                mindMapSeen = true
                mindMap = event.mindMap
                // A mind map event with status "failed" or with no map counts as failed. A later
                // mind map event overwrites an earlier one.
                mindMapFailed = event.status == "failed" || event.mindMap == null
            }
            else -> Unit
        }
    }
    // Without any mind map event, one status read follows. It is passed on only if it carries a
    // map or a map status; a status without map data is dropped.
    if (!mindMapSeen) {
        val once = fetchSummaryStatusOnce(api, operationId)
        if (once.mindMap != null || once.mindMapStatus != null) onStatusOnce(once)
    }
    // mindMap and mindMapFailed stay null and false when no event came, even if the extra status
    // read found a map. That map reaches the caller only through onStatusOnce.
    return SummaryStreamCollectResult(summary = summary, mindMap = mindMap, mindMapFailed = mindMapFailed)
}

/**
 * Streams a summary for the given text and returns it joined; each piece goes to [onSummaryDelta]
 * and the stream's mind map to [onSummaryMindMapEvent]. With [stream] false the summary is
 * followed through the async status instead.
 */
internal suspend fun requestSummaryFromServer(
    api: Service,
    text: String,
    language: String,
    selectedTemplateId: Int,
    uploadId: String,
    pipelineMode: String,
    appLanguage: String?,
    onSummaryDelta: (String) -> Unit = {},
    onSummaryMindMapEvent: suspend (SummaryStreamCollectResult) -> Unit = {},
    context: Context,
    stream: Boolean = true,
    emitMindMap: Boolean = true,
): String {
    // No request is made for a blank upload id or a transcript with nothing to summarize; the
    // result is then the empty string.
    if (uploadId.isBlank() || isSttEmptyTranscriptForSummary(text, context)) return ""
    // With stream true, a new stream is forced. With stream false, the status is read once first,
    // and only a pending status switches to polling. For example, stream false with status "done"
    // still streams, while "pending" polls.
    val result = streamRecordingSummaryAndCollect(
        api = api,
        text = text,
        language = language,
        summaryTemplateType = selectedTemplateId,
        operationId = uploadId,
        summaryPipelineMode = pipelineMode,
        clientLocaleOverride = appLanguage,
        shouldCancel = { false },
        onDelta = onSummaryDelta,
        onStatusOnce = { once ->
            if (emitMindMap) {
                // Each status read is turned into a result carrying its map, marked failed when
                // the map status is "failed".
                onSummaryMindMapEvent(
                    SummaryStreamCollectResult(once.summary.orEmpty(), once.mindMap, once.mindMapStatus == "failed"),
                )
            }
        },
        forceRekick = stream,
        preflightStatus = if (stream) null else fetchSummaryStatusOnce(api, uploadId),
    )
    // The final result is emitted when it has a map or a map failure. On the polling path,
    // onStatusOnce has already emitted the same map, so the callback is called a second time.
    if (emitMindMap && (result.mindMap != null || result.mindMapFailed)) {
        onSummaryMindMapEvent(result)
    }
    // Returns only the text; the map reaches the caller through the callback.
    return result.summary
}

/**
 * The manual summary request of the template and regenerate actions: streams a summary of [text]
 * and reports the text received so far to [onPartial] after every piece.
 */
internal suspend fun streamManualSummary(
    api: Service,
    text: String,
    templateId: Int,
    language: String,
    uploadId: String,
    pipelineMode: String,
    context: Context,
    onSummaryMindMapEvent: suspend (SummaryStreamCollectResult) -> Unit,
    onPartial: (String) -> Unit,
): String {
    // received joins all pieces so far. Pieces "Hel" then "lo" give onPartial "Hel" and then
    // "Hello".
    val received = StringBuilder()
    // Always forces a fresh stream, with the app's locale tag and mind map events turned on.
    return requestSummaryFromServer(
        api = api,
        text = text,
        language = language,
        selectedTemplateId = templateId,
        uploadId = uploadId,
        pipelineMode = pipelineMode,
        appLanguage = appClientLocaleTag(context),
        onSummaryDelta = { piece ->
            received.append(piece)
            onPartial(received.toString())
        },
        onSummaryMindMapEvent = onSummaryMindMapEvent,
        context = context,
        stream = true,
        emitMindMap = true,
    )
}

/**
 * Runs a manual summary request; without a network it only shows the no-network toast, and a
 * failed request shows the error toast and yields null. Cancellation is passed on.
 */
internal suspend fun requestManualSummaryFromServer(
    context: Context,
    request: suspend () -> String?,
): String? {
    // When offline, shows one toast and returns null without calling request.
    if (!NetworkUtils.isNetworkAvailable(context)) {
        ToastUtils.showShort(context, R.string.download_no_network)
        return null
    }
    // A null result from the request itself is passed through unchanged.
    return try {
        request()
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so a cancelled coroutine is not turned into an error toast.
        throw e
    } catch (e: Exception) {
        // Any other exception is logged, shown as the network error toast and turned into null.
        Timber.tag("RecordDetailAiSummary").w(e, "manual summary request failed")
        ToastUtils.showShort(context, R.string.error_network_error)
        null
    }
}

/**
 * True when the transcript holds nothing to summarize: blank, the "(No Content)" placeholder or
 * the localized no-content text.
 */
internal fun isSttEmptyTranscriptForSummary(text: String, context: Context): Boolean {
    // The text is trimmed before comparing, so "  (No Content) " also counts as empty.
    val t = text.trim()
    // The localized no-content string is read from resources on each call.
    return t.isEmpty() || t == "(No Content)" || t == context.getString(R.string.record_detail_no_content)
}

/** Stores the mind map a summary stream brought; a failed map clears the stored one. */
internal suspend fun persistSummaryMindMapFromStream(
    repository: RecordingRepository,
    recordId: Long,
    result: SummaryStreamCollectResult,
) {
    // Three cases. A renderable map that did not fail is saved. A failed result clears the stored
    // map. A null or unrenderable map without failure leaves storage as it is.
    val map = result.mindMap
    runCatching {
        if (!result.mindMapFailed && map != null && map.isRenderable()) {
            repository.saveSummaryMindMap(recordId, map)
        } else if (result.mindMapFailed) {
            repository.clearSummaryMindMap(recordId)
        }
    }.onFailure { Timber.tag("RecordDetailAiSummary").w(it, "persist mind map failed recordId=%s", recordId) }
}

/** Reads the transcript segments from the server's file detail and stores them (and a missing text). */
internal suspend fun fetchTranscribeSegmentsFromFileDetail(
    api: Service,
    repository: RecordingRepository,
    recordId: Long,
    operationId: String,
): List<Segment> {
    // Errors, non-200 codes and missing data give an empty list, and nothing is stored.
    val detail = runCatching { handle(api.getFileDetail(operationId)) }.getOrNull()
        ?.takeIf { it.code == 200 }
        ?.data
        ?: return emptyList()
    // An empty segment list is not saved, so stored segments are not replaced by nothing.
    val segments = detail.transcribeSegments.orEmpty()
    if (segments.isNotEmpty()) {
        // Save failures are swallowed; the segments are still returned.
        runCatching { repository.saveTranscribeSegments(recordId, segments) }
    }
    // The server transcript is stored only when the local text is null or blank, so a text already
    // present locally is kept.
    val transcript = detail.transcript?.trim().orEmpty()
    if (transcript.isNotBlank() && repository.getById(recordId)?.text.isNullOrBlank()) {
        runCatching { repository.updateText(recordId, transcript) }
    }
    return segments
}

/**
 * Fills the stored summary and summary language from the server's file detail where the local
 * record has none; returns the summary language the server gave.
 */
internal suspend fun ensureFileDetailMetadataSynced(
    api: Service,
    repository: RecordingRepository,
    recordId: Long,
    operationId: String,
): String? {
    // Returns null without storing anything on error, a non-200 code or missing data.
    val detail = runCatching { handle(api.getFileDetail(operationId)) }.getOrNull()
        ?.takeIf { it.code == 200 }
        ?.data
        ?: return null
    // Read once; both checks below compare against this snapshot.
    val local = repository.getById(recordId)
    val summary = detail.summary?.trim().orEmpty()
    // The server summary fills only an empty local summary.
    if (summary.isNotBlank() && local?.summary.isNullOrBlank()) {
        runCatching { repository.saveSummary(recordId, summary) }
    }
    // The language resolution is told whether a server summary exists.
    val language = resolveSummaryLanguageFromServer(detail.language, summary.isNotBlank())
    // The language is stored only when the local record has none, but it is returned either way.
    if (language != null && local?.language.isNullOrBlank()) {
        runCatching { repository.saveLanguage(recordId, language) }
    }
    return language
}

/** Stores the server's mind map for the recording when there is one to show; true when stored. */
internal suspend fun hydrateSummaryMindMapFromCloud(
    api: Service,
    repository: RecordingRepository,
    recordId: Long,
    operationId: String,
): Boolean {
    // One status read. No map, or a map that is not renderable, returns false without touching
    // storage.
    val once = fetchSummaryStatusOnce(api, operationId)
    val map = once.mindMap ?: return false
    if (!map.isRenderable()) return false
    // Returns true only when the save itself succeeded.
    return runCatching { repository.saveSummaryMindMap(recordId, map) }.isSuccess
}

/**
 * Gives the server record of an imported recording the name it has in the list; true when the
 * server took it.
 */
internal suspend fun syncImportedRecordFilenameToServer(
    api: Service,
    repository: RecordingRepository,
    recordId: Long,
    operationId: String,
    sourcePath: String?,
    flow: String,
): Boolean {
    // A missing local record ends with false and no request.
    val entity = repository.getById(recordId) ?: return false
    // The list name wins. When it is blank, the source file name without its extension is used:
    // "/data/Meeting.m4a" gives "Meeting".
    val name = entity.listDisplayName().trim().ifBlank {
        sourcePath?.let { FileUtils.stripFilenameExtension(File(it).name) }.orEmpty()
    }
    // Nothing is sent without both a name and an operation id.
    if (name.isBlank() || operationId.isBlank()) return false
    val resp = runCatching { handle(api.updateRecordFilename(UpdateFilenameRequest(operationId, name))) }.getOrNull()
    // Only code 200 counts as accepted. A thrown error gives a null response and false.
    val ok = resp?.code == 200
    Timber.tag("TitleFlowDiag").d(
        "%s",
        "case=sync_import_filename flow=$flow recordId=$recordId ok=$ok code=${resp?.code}",
    )
    return ok
}

/**
 * The title step after a transcript: asks the server for a title in [summaryLang], stores it
 * locally and on the server and marks the record's automatic rename done. [snapshotTitle] gets
 * the new title and path only while [isStillVisible].
 */
internal suspend fun applyPostSummaryFollowUp(
    sourceType: Int,
    tag: String,
    api: Service,
    repository: RecordingRepository,
    recordId: Long,
    opId: String,
    filePath: String,
    recordingText: String,
    summaryLang: String,
    appCtx: Context,
    isStillVisible: () -> Boolean,
    snapshotTitle: (String, String) -> Unit,
) {
    // Skipped for a blank operation id or an empty transcript.
    if (opId.isBlank() || isSttEmptyTranscriptForSummary(recordingText, appCtx)) return
    // An imported file keeps its own name; only the server is told about it.
    if (FileUtils.isPresignedLocalImport(sourceType)) {
        // The rename is marked done only when the server accepted the name. A refusal leaves it
        // open for a later attempt.
        if (syncImportedRecordFilenameToServer(api, repository, recordId, opId, filePath, tag)) {
            runCatching { repository.markAutoSmartRenameDone(recordId) }
        }
        return
    }
    // Falls back to the raw language when normalization returns blank.
    val lang = normalizeLanguageCodeForBackend(summaryLang).ifBlank { summaryLang }
    // Any error, a non-200 code or a missing title ends as blank, which stops the step.
    val title = runCatching { handle(api.summaryTitleV2(SummaryTitleV2Req(language = lang, operationId = opId))) }
        .getOrNull()
        ?.takeIf { it.code == 200 }
        ?.data
        ?.title
        ?.trim()
        .orEmpty()
    Timber.tag("TitleFlowDiag").d("%s", "case=post_summary_title tag=$tag recordId=$recordId titleBlank=${title.isBlank()}")
    if (title.isBlank()) return
    // The local title, the server filename and the done mark are written one by one, each failure
    // ignored on its own. The local title can therefore change even when the server rename fails.
    runCatching { repository.updateTitle(recordId, title) }
    runCatching { handle(api.updateRecordFilename(UpdateFilenameRequest(opId, title))) }
    runCatching { repository.markAutoSmartRenameDone(recordId) }
    // The caller is told only while isStillVisible returns true. The storage changes above happen
    // either way.
    if (isStillVisible()) snapshotTitle(title, filePath)
}

/**
 * The STT user group of the folder a recording sits in; "Default" when the folder is unknown or
 * has no group code.
 */
internal suspend fun RecordingRepository.resolveSttUserGroupCode(uid: Int?, folderName: String?): String {
    // A null uid or a blank folder gives "Default" before any lookup.
    val name = folderName?.trim().orEmpty()
    if (uid == null || name.isBlank()) return "Default"
    // The folder's group code is trimmed. A missing folder, a null code or a blank code all fall
    // back to "Default".
    return getFolder(name, uid)?.groupCode?.trim()?.takeIf { it.isNotEmpty() } ?: "Default"
}

/** Text shown to the user for an upload failure. */
internal fun UploadException.toUserMessage(context: Context): String = when (this) {
    is UploadException.ServerError -> serverMessage.ifBlank { context.getString(R.string.error_network_error) }
    is UploadException.NetworkError -> context.getString(R.string.error_network_error)
    is UploadException.SttError -> message.ifBlank { context.getString(R.string.error_network_error) }
    is UploadException.SttTimeout -> context.getString(R.string.error_network_error)
    is UploadException.UserCancelled -> context.getString(R.string.upload_cancelled)
    is UploadException.FileError -> context.getString(R.string.upload_file_not_found)
}

/**
 * Brings a recording from its audio to a transcript and title. Without [existingOperationId] the
 * file is uploaded first through [RecordingUploadManager]; then the transcript is awaited, stored
 * and handed out, and the title step runs. The summary is not started here: it only runs when the
 * user asks for it. Errors go to [onError]; [onWaitingNetwork] tells while the device is offline.
 */
internal suspend fun reUploadIfNeeded(
    context: Context,
    api: Service,
    repository: RecordingRepository,
    recordId: Long,
    uid: String,
    localFilePath: String,
    language: String,
    templateId: Int,
    onText: (String) -> Unit,
    onSegments: (List<Segment>) -> Unit,
    onSummary: (String) -> Unit,
    onOperationId: (String) -> Unit,
    onTitleAndPath: (String, String) -> Unit,
    onStage: (ProcessingStage) -> Unit,
    onProgress: (Float) -> Unit,
    isCancelled: () -> Boolean,
    onError: (UploadException) -> Unit,
    onNetworkRestored: () -> Unit,
    existingOperationId: String?,
    onWaitingNetwork: (Boolean) -> Unit,
    pipelineMode: String,
    onSummaryMindMapEvent: suspend (SummaryStreamCollectResult) -> Unit,
) {
    // Logs whether an operation id was given, plus the pipeline mode and template.
    Timber.tag("RecordDetailDiag").d(
        "%s",
        "reUpload start recordId=$recordId hasOp=${!existingOperationId.isNullOrBlank()} mode=$pipelineMode template=$templateId",
    )
    // A blank or whitespace-only id counts as none, so the audio is uploaded.
    var operationId = existingOperationId?.trim().orEmpty()
    if (operationId.isBlank()) {
        val file = File(localFilePath)
        // A missing or zero-length file fails at once with FileError, and nothing is uploaded.
        if (!file.exists() || file.length() <= 0L) {
            onError(UploadException.FileError(localFilePath))
            return
        }
        onStage(ProcessingStage.Uploading)
        // The record can be null; each request field then falls back to a default.
        val record = repository.getById(recordId)
        // The uid string is tried first, then the record's uid, then 0. The source type and import
        // flag come from the record and default to 0 and false.
        RecordingUploadManager.startUpload(
            RecordingUploadRequest(
                recordingId = recordId,
                localFilePath = localFilePath,
                uid = uid.toLongOrNull() ?: record?.uid?.toLong() ?: 0L,
                language = language,
                userGroupCode = repository.resolveSttUserGroupCode(record?.uid, record?.folderName),
                sourceType = record?.resolvePresignedSourceType(localFilePath) ?: 0,
                isLocalImported = record?.let { FileUtils.isPresignedLocalImport(it.resolvePresignedSourceType(localFilePath)) } ?: false,
                displayFileName = record?.listDisplayName(),
            ),
        )
        // onSubscription emits the manager's current task first, so a task that already reached
        // its end state before collection started is still seen.
        val finished = RecordingUploadManager.taskUpdates
            .onSubscription { RecordingUploadManager.taskInfo(recordId)?.let { emit(it) } }
            .filter { it.recordingId == recordId }
            .filter { task ->
                onProgress(task.progress)
                // Progress is reported for every update of this recording. The first Completed,
                // Failed or Cancelled update ends the wait.
                task.state == RecordingUploadState.Completed ||
                    task.state == RecordingUploadState.Failed ||
                    task.state == RecordingUploadState.Cancelled
            }
            .first()
        // Only Completed continues. Cancelled maps to UserCancelled at the uploading stage; any
        // other end state maps to ServerError with the business code, or -1 when there is none.
        when (finished.state) {
            RecordingUploadState.Completed -> operationId = finished.operationId?.trim().orEmpty()
            RecordingUploadState.Cancelled -> {
                onError(UploadException.UserCancelled(ProcessingStage.Uploading))
                return
            }
            else -> {
                onError(UploadException.ServerError(finished.businessCode ?: -1, finished.errorMessage.orEmpty()))
                return
            }
        }
        // A completed upload without an operation id is reported as an STT error.
        if (operationId.isBlank()) {
            onError(UploadException.SttError(-1, "operationId is empty"))
            return
        }
    }
    // The id is stored and handed out before recognition starts; a store failure is ignored.
    runCatching { repository.updateOperationId(recordId, operationId) }
    onOperationId(operationId)
    // Progress jumps to full once an operation id exists, including when one was passed in.
    onProgress(1f)
    onStage(ProcessingStage.Recognizing)

    // The transcript is awaited through the STT status; an offline device waits for the network.
    var text = ""
    // Tells an empty transcript apart from a timeout when the loop ends without text.
    var emptyResult = false
    // Time spent waiting for the network counts toward this deadline, but the inner offline wait
    // does not check it.
    val deadline = System.currentTimeMillis() + RecordingSummaryAsyncController.POLL_TIMEOUT_MS
    while (System.currentTimeMillis() < deadline) {
        // Cancellation is checked once per round, before any request.
        if (isCancelled()) {
            onError(UploadException.UserCancelled(ProcessingStage.Recognizing))
            return
        }
        // While offline, the caller is told and the loop waits in POLL_INTERVAL_MS steps. Once the
        // network returns, the caller is told again and onNetworkRestored runs.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            onWaitingNetwork(true)
            while (!NetworkUtils.isNetworkAvailable(context)) {
                // Cancelling during the offline wait returns without calling onError.
                if (isCancelled()) return
                delay(RecordingSummaryAsyncController.POLL_INTERVAL_MS)
            }
            onWaitingNetwork(false)
            onNetworkRestored()
        }
        // A thrown request leaves st null, and the loop simply polls again.
        val st = runCatching { handle(api.speechToTextV2Status(SttV2StatusReq(operationId))) }.getOrNull()
        val data = st?.takeIf { it.code == 200 }?.data
        val status = RecordingStatusHelper.normalizeStatus(data?.transcribeStatus)
        // Literal line-break escapes in the server text are turned into real breaks before the
        // blank check.
        val fromServer = unescapeLiteralLineBreaks(data?.text?.trim().orEmpty())
        // Text counts only once the status is neither pending nor processing. Text received while
        // pending is ignored and polled again.
        if (fromServer.isNotBlank() && status != "pending" && status != "processing") {
            text = fromServer
            break
        }
        // A failed status ends the run with an STT error.
        if (data != null && status == "failed") {
            onError(UploadException.SttError(-1, "transcribe failed"))
            return
        }
        // "empty", or "done" with blank text, ends the loop as an empty result instead of waiting
        // for the deadline.
        if (data != null && (status == "empty" || (status == "done" && fromServer.isBlank()))) {
            emptyResult = true
            break
        }
        // A reply with a non-200 code and no data ends the run with the server's code and message.
        // A 200 reply without a final status waits for the next round.
        if (st != null && st.code != 200 && data == null) {
            onError(UploadException.SttError(st.code, st.message))
            return
        }
        delay(RecordingSummaryAsyncController.POLL_INTERVAL_MS)
    }
    // The deadline passed with neither text nor an empty result, so it is reported as a timeout.
    if (text.isBlank() && !emptyResult) {
        onError(UploadException.SttError(-1, "transcribe timed out"))
        return
    }
    // An empty transcript clears the stored text, hands out empty text and segments, and returns
    // to Idle without fetching segments or running the title step.
    if (text.isBlank()) {
        // A transcript that came back empty ends the run; the record shows as empty audio.
        runCatching { repository.updateText(recordId, "") }
        onText("")
        onSegments(emptyList())
        onStage(ProcessingStage.Idle)
        return
    }
    // Text is stored and handed out before the segment fetch, so the page can show it while
    // segments load.
    runCatching { repository.updateText(recordId, text) }
    onText(text)
    // Segments come from the file detail; an empty list is still handed out.
    val segments = fetchTranscribeSegmentsFromFileDetail(api, repository, recordId, operationId)
    onSegments(segments)

    // Title step: skipped once done, for imports (named by the user) and for downloaded cloud
    // recordings.
    val record = repository.getById(recordId)
    // The record is read again because the title step needs its latest flags. A record missing at
    // this point skips the step.
    if (record != null && !record.autoSmartRenameDone && !record.skipPostSummaryAutoTitle &&
        !record.isDownloadedCloudRecording()
    ) {
        // GeneratingTitle is set only when the title step actually runs.
        onStage(ProcessingStage.GeneratingTitle)
        // An empty file path falls back to the record's stored path.
        applyPostSummaryFollowUp(
            sourceType = record.resolvePresignedSourceType(localFilePath),
            tag = "reUploadIfNeeded",
            api = api,
            repository = repository,
            recordId = recordId,
            opId = operationId,
            filePath = localFilePath.ifBlank { record.filePath },
            recordingText = text,
            summaryLang = language,
            appCtx = context,
            isStillVisible = { !isCancelled() },
            snapshotTitle = onTitleAndPath,
        )
    }
    // A summary already stored for this record (e.g. made on another device) is handed on.
    repository.getById(recordId)?.summary?.takeIf { it.isNotBlank() }?.let(onSummary)
    // onSummary gets only a summary already stored locally. The run ends at Idle.
    onStage(ProcessingStage.Idle)
}

// endregion

// Small accessors that read and write record detail screen state held in Compose state cells
// and in view-model backed fields, plus a few forwarding calls to the view model.
private fun recordDetailScreenValue5(state: MutableState<MediaPlayer?>): MediaPlayer? {
    // Plain readers and writers of page MutableState cells; each only returns or sets the value of
    // the cell it is given.
    return state.value
}

private fun recordDetailScreenValue8(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue11(state: MutableState<Int>): Int {
    return state.value
}

private fun setRecordDetailScreenValue12(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun recordDetailScreenValue14(state: MutableState<Int>): Int {
    return state.value
}

private fun setRecordDetailScreenValue15(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Nullable Int readers such as this one return null when the cell holds no index or offset.
 */
private fun recordDetailScreenValue17(state: MutableState<Int?>): Int? {
    return state.value
}

private fun recordDetailScreenValue20(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue21(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue23(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue24(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue26(state: MutableState<Float>): Float {
    return state.value
}

private fun setRecordDetailScreenValue27(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Each VmField accessor below passes null as the receiver and a property from delegatedProperties
 * at a fixed index from 0 to 48. The array has 49 entries, so an index of 49 or more would throw
 * ArrayIndexOutOfBoundsException.
 */
private fun recordDetailScreenValue33(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[0])
}

private fun setRecordDetailScreenValue34(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[0], value)
}

private fun recordDetailScreenValue40(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[1])
}

private fun setRecordDetailScreenValue41(field: VmField<String>, value: String) {
    field.setValue(null, delegatedProperties[1], value)
}

private fun recordDetailScreenValue47(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[2])
}

private fun setRecordDetailScreenValue48(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[2], value)
}

private fun recordDetailScreenValue54(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[3])
}

private fun setRecordDetailScreenValue55(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[3], value)
}

private fun recordDetailScreenValue61(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[4])
}

private fun setRecordDetailScreenValue62(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[4], value)
}

/**
 * The slot index does not fix the value type. The array is typed KProperty<*>, so T comes only
 * from the VmField passed in.
 */
private fun recordDetailScreenValue68(field: VmField<ProcessingStage?>): ProcessingStage? {
    return field.getValue(null, delegatedProperties[5])
}

private fun setRecordDetailScreenValue69(field: VmField<ProcessingStage?>, stage: ProcessingStage?) {
    field.setValue(null, delegatedProperties[5], stage)
}

private fun recordDetailScreenValue75(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[6])
}

private fun setRecordDetailScreenValue76(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[6], value)
}

private fun recordDetailScreenValue81(field: VmField<TabIndex>): TabIndex {
    return field.getValue(null, delegatedProperties[7])
}

private fun setRecordDetailScreenValue82(field: VmField<TabIndex>, tabIndex: TabIndex) {
    field.setValue(null, delegatedProperties[7], tabIndex)
}

private fun recordDetailScreenValue87(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[8])
}

private fun setRecordDetailScreenValue88(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[8], value)
}

private fun recordDetailScreenValue93(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[9])
}

private fun setRecordDetailScreenValue94(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[9], value)
}

private fun setRecordDetailScreenValue100(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[10], value)
}

private fun recordDetailScreenValue99(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[10])
}

private fun recordDetailScreenValue106(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[11])
}

private fun setRecordDetailScreenValue107(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[11], value)
}

private fun recordDetailScreenValue113(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[12])
}

private fun setRecordDetailScreenValue114(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[12], value)
}

private fun recordDetailScreenValue120(field: VmField<Int>): Int {
    return field.getValue(null, delegatedProperties[13])
}

private fun setRecordDetailScreenValue121(field: VmField<Int>, value: Int) {
    field.setValue(null, delegatedProperties[13], value)
}

private fun recordDetailScreenValue127(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[14])
}

private fun setRecordDetailScreenValue128(field: VmField<String?>, value: String?) {
    field.setValue(null, delegatedProperties[14], value)
}

/**
 * These Boolean cell helpers differ only in name; each reads or sets the cell it is given.
 */
private fun recordDetailScreenValue130(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue131(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue133(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue134(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue136(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue137(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue139(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue140(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue146(state: MutableState<PendingSummaryPipelineAction?>): PendingSummaryPipelineAction? {
    return state.value
}

private fun recordDetailScreenValue153(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue154(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue156(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue157(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue159(state: MutableState<RecordDetailSearchSelection?>): RecordDetailSearchSelection? {
    return state.value
}

private fun recordDetailScreenValue162(state: MutableState<Int?>): Int? {
    return state.value
}

private fun recordDetailScreenValue165(state: MutableState<Int?>): Int? {
    return state.value
}

private fun recordDetailScreenValue172(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[15])
}

private fun setRecordDetailScreenValue173(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[15], value)
}

private fun recordDetailScreenValue176(state: MutableState<RecordDetailCoachStep>): RecordDetailCoachStep {
    return state.value
}

private fun recordDetailScreenValue179(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue180(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue182(state: MutableState<Rect?>): Rect? {
    return state.value
}

private fun recordDetailScreenValue185(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue186(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue192(field: VmField<EditDialogState?>): EditDialogState? {
    return field.getValue(null, delegatedProperties[16])
}

private fun setRecordDetailScreenValue193(field: VmField<EditDialogState?>, editDialogState: EditDialogState?) {
    field.setValue(null, delegatedProperties[16], editDialogState)
}

private fun recordDetailScreenValue199(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[17])
}

private fun setRecordDetailScreenValue200(field: VmField<String>, value: String) {
    field.setValue(null, delegatedProperties[17], value)
}

private fun recordDetailScreenValue206(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[18])
}

private fun setRecordDetailScreenValue207(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[18], value)
}

private fun recordDetailScreenValue213(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[19])
}

private fun setRecordDetailScreenValue214(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[19], value)
}

private fun recordDetailScreenValue220(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[20])
}

private fun setRecordDetailScreenValue221(field: VmField<String>, value: String) {
    field.setValue(null, delegatedProperties[20], value)
}

private fun recordDetailScreenValue227(field: VmField<Int>): Int {
    return field.getValue(null, delegatedProperties[21])
}

private fun setRecordDetailScreenValue228(field: VmField<Int>, value: Int) {
    field.setValue(null, delegatedProperties[21], value)
}

private fun recordDetailScreenValue234(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[22])
}

private fun setRecordDetailScreenValue235(field: VmField<String?>, value: String?) {
    field.setValue(null, delegatedProperties[22], value)
}

private fun recordDetailScreenValue241(field: VmField<Int>): Int {
    return field.getValue(null, delegatedProperties[23])
}

private fun setRecordDetailScreenValue242(field: VmField<Int>, value: Int) {
    field.setValue(null, delegatedProperties[23], value)
}

private fun recordDetailScreenValue248(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[24])
}

private fun setRecordDetailScreenValue249(field: VmField<String?>, value: String?) {
    field.setValue(null, delegatedProperties[24], value)
}

private fun recordDetailScreenValue255(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[25])
}

private fun setRecordDetailScreenValue256(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[25], value)
}

private fun recordDetailScreenValue262(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[26])
}

private fun setRecordDetailScreenValue263(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[26], value)
}

private fun recordDetailScreenValue269(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[27])
}

private fun setRecordDetailScreenValue270(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[27], value)
}

private fun recordDetailScreenValue276(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[28])
}

private fun setRecordDetailScreenValue277(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[28], value)
}

private fun recordDetailScreenValue283(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[29])
}

private fun setRecordDetailScreenValue284(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[29], value)
}

private fun recordDetailScreenValue290(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[30])
}

private fun setRecordDetailScreenValue291(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[30], value)
}

private fun recordDetailScreenValue297(field: VmField<Float>): Float {
    return field.getValue(null, delegatedProperties[31])
}

private fun setRecordDetailScreenValue298(field: VmField<Float>, value: Float) {
    field.setValue(null, delegatedProperties[31], value)
}

private fun recordDetailScreenValue304(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[32])
}

private fun setRecordDetailScreenValue305(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[32], value)
}

/**
 * Forwards both arguments unchanged and returns whatever the view model returns.
 */
private suspend fun refreshAiChatMembershipTier(model: RecordDetailViewModel, accessToken: Long, recordId: String): String? {
    return model.refreshAiChatMembershipTier(accessToken, recordId)
}

private fun recordDetailScreenValue313(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[33])
}

private fun setRecordDetailScreenValue314(field: VmField<String>, value: String) {
    field.setValue(null, delegatedProperties[33], value)
}

private fun recordDetailScreenValue320(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[34])
}

private fun setRecordDetailScreenValue321(field: VmField<String>, value: String) {
    field.setValue(null, delegatedProperties[34], value)
}

private fun recordDetailScreenValue327(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[35])
}

private fun setRecordDetailScreenValue328(field: VmField<String>, value: String) {
    field.setValue(null, delegatedProperties[35], value)
}

private fun recordDetailScreenValue334(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[36])
}

private fun setRecordDetailScreenValue335(field: VmField<String>, value: String) {
    field.setValue(null, delegatedProperties[36], value)
}

private fun recordDetailScreenValue342(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[37])
}

private fun setRecordDetailScreenValue343(field: VmField<String>, value: String) {
    field.setValue(null, delegatedProperties[37], value)
}

private fun recordDetailScreenValue349(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[38])
}

private fun setRecordDetailScreenValue350(field: VmField<String?>, value: String?) {
    field.setValue(null, delegatedProperties[38], value)
}

private fun recordDetailScreenValue352(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecordDetailScreenValue353(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun recordDetailScreenValue361(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[39])
}

private fun setRecordDetailScreenValue362(field: VmField<String?>, value: String?) {
    field.setValue(null, delegatedProperties[39], value)
}

private fun recordDetailScreenValue368(field: VmField<Long>): Long {
    return field.getValue(null, delegatedProperties[40])
}

private fun setRecordDetailScreenValue369(field: VmField<Long>, value: Long) {
    field.setValue(null, delegatedProperties[40], value)
}

private fun recordDetailScreenValue375(field: VmField<List<Segment>?>): List<Segment>? {
    return field.getValue(null, delegatedProperties[41])
}

private fun setRecordDetailScreenValue376(field: VmField<List<Segment>?>, value: List<Segment>?) {
    field.setValue(null, delegatedProperties[41], value)
}

private fun recordDetailScreenValue385(field: VmField<SearchHitLaunchIntent?>): SearchHitLaunchIntent? {
    return field.getValue(null, delegatedProperties[42])
}

private fun setRecordDetailScreenValue386(field: VmField<SearchHitLaunchIntent?>, searchHitLaunchIntent: SearchHitLaunchIntent?) {
    field.setValue(null, delegatedProperties[42], searchHitLaunchIntent)
}

private fun recordDetailScreenValue392(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[43])
}

private fun setRecordDetailScreenValue393(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[43], value)
}

private fun recordDetailScreenValue399(field: VmField<Long>): Long {
    return field.getValue(null, delegatedProperties[44])
}

private fun setRecordDetailScreenValue400(field: VmField<Long>, value: Long) {
    field.setValue(null, delegatedProperties[44], value)
}

private fun recordDetailScreenValue406(field: VmField<String>): String {
    return field.getValue(null, delegatedProperties[45])
}

private fun setRecordDetailScreenValue407(field: VmField<String>, value: String) {
    field.setValue(null, delegatedProperties[45], value)
}

private fun recordDetailScreenValue413(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[46])
}

private fun setRecordDetailScreenValue414(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[46], value)
}

private fun recordDetailScreenValue420(field: VmField<String?>): String? {
    return field.getValue(null, delegatedProperties[47])
}

private fun setRecordDetailScreenValue421(field: VmField<String?>, value: String?) {
    field.setValue(null, delegatedProperties[47], value)
}

/**
 * Index 48 is the last valid slot of the 49-entry property array.
 */
private fun recordDetailScreenValue427(field: VmField<Boolean>): Boolean {
    return field.getValue(null, delegatedProperties[48])
}

private fun setRecordDetailScreenValue428(field: VmField<Boolean>, value: Boolean) {
    field.setValue(null, delegatedProperties[48], value)
}

/**
 * Forwards the upload fraction to the view model unchanged.
 */
private fun applyUploadProgress(model: RecordDetailViewModel, f: Float) {
    model.applyUploadProgress(f)
}

/**
 * The string is a reason label, such as "sync_fetch_server_text", passed through to the view
 * model.
 */
private fun setContentTabIfAllowed(model: RecordDetailViewModel, str: String) {
    model.setContentTabIfAllowed(str)
}

// Re-syncs a recording's text, summary and language from the server when it has already
// been uploaded; otherwise, or when the server has no usable text, re-uploads the audio.
internal suspend fun performContentSyncRegenerate(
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
    filePathField: VmField<String?>,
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
    // A null user, or an id whose string form is blank, stops here with the invalid-user toast and
    // no state change.
    val currentUser = user
    if (currentUser == null) {
        ToastUtils.showShort(context, com.example.dymestyandroid.R.string.common_invalid_user)
        return
    }
    val userId =
        currentUser.id.toString().takeIf { it.isNotBlank() }
            ?: run {
                ToastUtils.showShort(context, com.example.dymestyandroid.R.string.common_invalid_user)
                return
            }
    // For an uploaded record, the server copy is tried first, and the stage shows Recognizing
    // while it is fetched.
    if (getUploaded(uploadedField)) {
        setStage(stageField, ProcessingStage.Recognizing)
        // getRecord runs on Dispatchers.IO. Any exception becomes null and leads to the re-upload
        // path below.
        val serverData =
            withContext(Dispatchers.IO) {
                runCatching {
                    val response = service.getRecord(getUploadId(uploadIdField))
                    handle(response)
                }.getOrNull()
            }

        // Only a 200 reply with data is used. Otherwise control falls through to re-upload, with
        // the stage still at Recognizing until reUploadIfNeeded sets its own.
        if (serverData != null && serverData.code == 200 && serverData.data != null) {
            val rawText = serverData.data?.text?.trim().orEmpty()
            val serverText = unescapeLiteralLineBreaks(rawText)
            // The server language is applied to the field and saved only when
            // resolveSummaryLanguageFromServer returns one.
            val mappedLang = resolveSummaryLanguageFromServer(serverData.data?.summaryLanguage, !serverData.data?.summary.isNullOrBlank())
            if (mappedLang != null) {
                setLanguage(languageField, mappedLang)
                runCatching { repository.saveLanguage(recordId, mappedLang) }
            }
            // Blank server text also falls through to re-upload; any language change made above
            // stays.
            if (serverText.isNotBlank()) {
                setTextValue(textField, serverText)
                runCatching { repository.updateText(recordId, serverText) }

                // The tab switch and topic directory check run before the summary, so the text is
                // visible while summarizing.
                setContentTabIfAllowed(model, "sync_fetch_server_text")
                model.ensureTopicDirectoryIfReady("sync_fetch_server_text", true)

                setStage(stageField, ProcessingStage.Summarizing)
                // The summary field is cleared before the request. No delta callback is passed, so
                // the field fills only when the request ends.
                setSummaryText(summaryField, "")
                // Exceptions thrown by the request become null here.
                val summaryFull =
                    withContext(Dispatchers.IO) {
                        runCatching {
                            requestSummaryFromServer(
                                api = service,
                                text = serverText,
                                language = getLanguage(languageField),
                                selectedTemplateId = getTemplateId(selectedTemplateIdField),
                                uploadId = getUploadId(uploadIdField),
                                pipelineMode = pipelineMode,
                                appLanguage = appClientLocaleTag(context),
                                onSummaryMindMapEvent = onSummaryMindMapEvent,
                                context = context,
                                stream = true,
                                emitMindMap = true,
                            )
                        }.getOrNull()
                    }
                // A null or blank summary ends with the localized empty-summary text in the field.
                // That text is not saved.
                if (summaryFull.isNullOrBlank()) {
                    setSummaryText(summaryField, context.getString(com.example.dymestyandroid.R.string.summary_empty))
                    setStage(stageField, ProcessingStage.Idle)
                    return
                }
                // Spaces are normalized before both display and save. The language saved is the
                // field's value at this point.
                val normalized = normalizeSpaces(summaryFull)
                setSummaryText(summaryField, normalized)
                runCatching { repository.saveSummary(recordId, normalized) }
                runCatching { repository.saveLanguage(recordId, getLanguage(languageField)) }
                setStage(stageField, ProcessingStage.Idle)
                return
            }
        }
    }

    // Reached when the record is not uploaded, the fetch failed or the server text was blank.
    val filePath = getFilePath(filePathField)
    // Re-upload needs the local audio file. Without it the flags are left untouched and a stage
    // set above for an uploaded record goes back to Idle.
    if (filePath.isNullOrBlank() || !File(filePath).exists()) {
        if (getUploaded(uploadedField)) setStage(stageField, ProcessingStage.Idle)
        ToastUtils.showShort(context, com.example.dymestyandroid.R.string.upload_file_not_found)
        return
    }

    // Progress is reset before the stage changes, and the uploading flag is set before the call,
    // so the overlay shows from the start.
    setUploadProgress(uploadProgressField, 0f)
    setStage(stageField, ProcessingStage.Uploading)
    setUploading(uploadingField, true)

    // The upload id field wins, then the stored operation id. Null makes reUploadIfNeeded upload
    // the file again.
    val operationId =
        getUploadId(uploadIdField).takeIf { it.isNotBlank() }
            ?: repository.getOperationId(recordId)?.takeIf { it.isNotBlank() }

    // Cancellation is wired to { false }. Only an error, a file problem or the deadline end the
    // run early.
    reUploadIfNeeded(
        context,
        service,
        repository,
        recordId,
        userId,
        filePath,
        getLanguage(languageField),
        getTemplateId(selectedTemplateIdField),
        { onContentSyncRegenerateText(model, textField, textChangedField, regenSheetField, it) },
        { segments ->
            setSegments(segmentsField, segments)
            // Any segment delivery, even an empty list, clears the uploading flag.
            setUploading(uploadingField, false)
        },
        { summary ->
            setSummaryText(summaryField, summary)
        },
        { op ->
            setUploadId(uploadIdField, op)
            // The uploaded flag is set as soon as an operation id is known, before recognition
            // finishes.
            setUploaded(uploadedField, true)
        },
        { title, path ->
            setTitle(titleField, title)
            setFilePath(filePathField, path)
        },
        { newStage ->
            Timber.tag("RecordDetailDiag").d("%s", "reUpload(onSync) stage -> $newStage recordId=$recordId")
            setStage(stageField, newStage)
            // Recognizing and GeneratingTitle both close the sheet and clear the busy flag with
            // progress at full, since an operation id exists by then.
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
            // Business code 10009 opens the membership page. Every error also clears the uploading
            // flag.
            if (exception.code == 10009) {
                navController.navigate("membership")
            }
            setUploading(uploadingField, false)
        },
        {
            // A network restore sets the upload dialog flag.
            setDialogFlag(uploadDialogField, true)
        },
        operationId,
        { setReUploadFlag(reUploadFlagField, it) },
        pipelineMode,
        onSummaryMindMapEvent,
    )

    // Idle is set after reUploadIfNeeded returns on any path, including errors and an empty
    // transcript.
    setStage(stageField, ProcessingStage.Idle)
}

/**
 * The parameter names differ from the caller's. The caller passes textChangedField as
 * reuploadPending and regenSheetField as syncFlag, so new text sets textChangedField true and
 * regenSheetField false.
 */
private fun onContentSyncRegenerateText(
    model: RecordDetailViewModel,
    contentText: VmField<String>,
    reuploadPending: VmField<Boolean>,
    syncFlag: VmField<Boolean>,
    newText: String,
) {
    // Order: text first, then the tab switch with reason "sync_reupload_onText", then the two
    // flags, then the topic directory check.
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
    // The summary mode map and the source entry are merged with plus, so a "source" key coming
    // from summaryModeExt would be replaced by the given source.
    DetailAnalytics.logRecord(
        context = context,
        action = "summary_mode_select",
        ext = DetailAnalytics.summaryModeExt(mode) + mapOf("source" to source),
        uid = user?.id,
    )
}

private suspend fun pollSummaryStatusMax3(
    model: RecordDetailViewModel,
    token: String,
    modelVersion: String?,
): Pair<String, String?> {
    // A null model version is sent as the empty string.
    return model.pollSummaryStatusMax3(token, modelVersion.orEmpty())
}

private suspend fun kickSummaryOnceIfNeeded(
    model: RecordDetailViewModel,
    token: String,
    modelVersion: String?,
): String? {
    // Same rule as the poll: a null model version becomes the empty string.
    return model.kickSummaryOnceIfNeeded(token, modelVersion.orEmpty())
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
    // A null detail is passed as the empty string.
    model.markSummaryEnd(source, detail.orEmpty())
}

private fun getRecord(model: RecordDetailViewModel) {
    // Forwards the record load to the view model; nothing here waits for it.
    model.getRecord()
}

// region Player controls + search jump

// Keeps the summary window state in step with the page's started/stopped lifecycle.
private fun DisposableEffectScope.summaryWindowEffect(
    lifecycleOwner: LifecycleOwner,
    summaryWindowKey: VmField<String>,
): DisposableEffectResult {
    // The key is trimmed once and fixed for this effect. A new upload id disposes this effect and
    // creates a new one.
    val key = getSummaryWindowKey(summaryWindowKey).trim()
    // Reports in-window at once when the page is already started at registration time.
    if (key.isNotEmpty() && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        reportSummaryWindow(key, true)
    }
    // Start and stop toggle the window state; other lifecycle events do nothing.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> reportSummaryWindow(key, true)
            Lifecycle.Event.ON_STOP -> reportSummaryWindow(key, false)
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Dispose removes the observer before reporting out of window, so no later event can report
    // the page back in.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        reportSummaryWindow(key, false)
    }
}

internal fun reportSummaryWindow(key: String, inWindow: Boolean) {
    // The page-visible flag is set for any key, but the completion window reporter is called only
    // for a non-empty key. An empty key updates only the tracker.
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
    // Both branches first pause a playing player and store the selection. isPlaying and pause run
    // inside runCatching because MediaPlayer throws IllegalStateException in some states, and the
    // playing flag is cleared only after a successful pause.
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
    // Exactly "content" picks the transcript path; any other field value is treated as a summary
    // hit.
    if (selection.field == "content") {
        setActiveTab(activeTab, TabIndex.Content)
        // The content pending flag is set to false, while the summary path sets its own flag to
        // true.
        setContentSearchPending(contentSearchPendingJump, false)
        setSelectedSegmentIndex(selectedSegmentIndex, selection.segmentIndex)
        // The seek comes from the hit and the current segments. Null leaves the position, the
        // pending seek and seekApplied unchanged.
        val seekMs = seekMsForContentSearchSelection(selection, getSegments(segments))
        if (seekMs != null) {
            // Both position and pending seek are set, so a player that is not prepared yet picks
            // up the seek when it prepares.
            setSeekPositionInt(seekPositionMs, seekMs)
            setPendingSeekMs(pendingSeekMs, seekMs)
            val currentPlayer = mediaPlayerValue(player)
            if (currentPlayer != null) {
                runCatching {
                    // Seeks only when the duration is known, clamped into range: 125000 ms in a
                    // 120000 ms recording seeks to 120000.
                    if (currentPlayer.duration > 0) {
                        currentPlayer.seekTo(seekMs.coerceIn(0, currentPlayer.duration))
                    }
                }
            }
            // seekApplied is set even when no player existed yet.
            setSeekApplied(seekApplied, true)
        }
    } else {
        // A summary hit switches tabs and stores the range start for the summary scroll; no seek
        // happens.
        setActiveTab(activeTab, TabIndex.AISummary)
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
    // Runs the mode log in the given scope without waiting for it.
    scope.launch {
        runSummaryModeSelection(user, context, model)
    }
}

// After edit / AI correct, the topic directory step only follows when it is available.
private fun nextAfterEditOrAiCorrect(topicDirectoryAvailable: Boolean): RecordDetailCoachStep? {
    // Without a topic directory, the coach ends after the AI correct step.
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
    // The highlight is cleared first, so the old target rect does not carry over to the next step.
    setCoachHighlightRect(highlightRect, null)
    // Edit goes to AiCorrect. AiCorrect goes to TopicDirectory when it is available and ends
    // otherwise. TopicDirectory ends. With no directory, two taps end the coach.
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
    service: Service,
    onSummaryMindMapEvent: suspend (SummaryStreamCollectResult) -> Unit,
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
    timeOut: VmField<Boolean>,
    emptyRecordState: VmField<Boolean>,
    pipelineMode: String,
) {
    // The chosen mode is stored and the dialog closed before any check runs.
    setPipelineMode(summaryPipelineMode, pipelineMode)
    setPipelineRunning(showPipelineSheet, false)
    // The pending action is taken and cleared before the tier check, so a refused tier or a
    // missing user drops it.
    val action = getPendingAction(pendingAction)
    setPendingAction(pendingAction, null)
    // A null user is checked as id 0. A tier that does not allow AI chat goes to the membership
    // page.
    if (!tierAllowsAiChat(user?.id ?: 0L)) {
        navController.navigate("membership")
        return
    }
    // A null user ends here without launching anything.
    val signedIn = user ?: return
    // The pipeline runs in the page scope with the picked mode and the action read above, which
    // may be null.
    scope.launch {
        runManualSummaryPipeline(
            action,
            recordingId,
            signedIn,
            text,
            isSyncing,
            title,
            recordSummary,
            selectedTemplateId,
            filePath,
            uploadId,
            language,
            loadState,
            isUpload,
            uploadProgress,
            isWaitLoadSegments,
            haveGenerated,
            showGeneratePrompt,
            transcribeSegments,
            navController,
            repository,
            service,
            viewModel,
            context,
            timeOut,
            emptyRecordState,
            onSummaryMindMapEvent,
            pipelineMode,
        )
    }
}

private fun exportAudioClick(
    user: UserPrefs.User?,
    context: Context,
    scope: CoroutineScope,
    exportMenuOpen: MutableState<Boolean>,
    recordingId: Long,
    audioPath: VmField<String?>,
    exportRunning: MutableState<Boolean>,
    recordingTitle: VmField<String?>,
) {
    // Closes the sheet and logs before the share starts; the share then runs in the page scope.
    setExportMenuOpen(exportMenuOpen, false)
    DetailAnalytics.logRecord(
        context = context,
        action = "export_audio",
        uid = user?.id,
    )
    scope.launch {
        // exportRunning is the screen's showShareNeedDownloadDialog, so the audio share can raise
        // the download prompt.
        shareRecordAudio(recordingId, context, audioPath, exportRunning, recordingTitle)
    }
}

private fun exportContentClick(
    user: UserPrefs.User?,
    context: Context,
    scope: CoroutineScope,
    exportMenuOpen: MutableState<Boolean>,
    recordingId: Long,
    contentText: VmField<String>,
    recordingTitle: VmField<String?>,
) {
    // Same order as the audio export: close the sheet, log, then share the transcript with the
    // nullable title.
    setExportMenuOpen(exportMenuOpen, false)
    DetailAnalytics.logRecord(
        context = context,
        action = "export_content",
        uid = user?.id,
    )
    scope.launch {
        shareTranscript(recordingId, context, contentText, recordingTitle)
    }
}

private fun exportSummaryClick(
    user: UserPrefs.User?,
    context: Context,
    scope: CoroutineScope,
    exportMenuOpen: MutableState<Boolean>,
    recordingId: Long,
    summaryText: VmField<String>,
    recordingTitle: VmField<String?>,
) {
    // Same order again, this time sharing the summary text.
    setExportMenuOpen(exportMenuOpen, false)
    DetailAnalytics.logRecord(
        context = context,
        action = "export_summary",
        uid = user?.id,
    )
    scope.launch {
        shareSummary(recordingId, context, summaryText, recordingTitle)
    }
}

private fun downloadAudioClick(
    user: UserPrefs.User?,
    viewModel: RecordDetailViewModel,
    downloadMenuOpen: MutableState<Boolean>,
) {
    // Closes the download prompt and starts the download with the user id as an Int, or 0 when
    // there is no user.
    setDownloadMenuOpen(downloadMenuOpen, false)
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
    // Checks run in order: tier, network, upload id. Each failure returns before the edit lock is
    // set.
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
    // Editing is locked before navigating to the correction page.
    viewModel.setAiCorrectLocksEdit(true)
    DetailAnalytics.logRecord(context, "ai_correct_start", 1, uid = userId)
    // A cached id of zero or below is sent as 0.
    val serverRecordId = cachedServerRecordId.takeIf { it > 0L } ?: 0L
    // The operation id is URI-encoded for the query, so "a b" becomes "a%20b". The local recording
    // id goes in the path.
    navController.navigate(
        "recordDetail/$localRecordingId/aiCorrect?serverRecordId=$serverRecordId&operationId=${Uri.encode(uploadId)}",
    )
}

// endregion

// region State accessors

private fun uiStateValue(state: State<RecordDetailUiState>): RecordDetailUiState {
    // Readers of a single State value, returning the value current at call time.
    return state.value
}

/**
 * Internal so other page code can set the shared player cell.
 */
internal fun setMediaPlayer(state: MutableState<MediaPlayer?>, player: MediaPlayer?) {
    state.value = player
}

/**
 * Null means no pending seek, matching the way the route value is turned into null above.
 */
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

/**
 * Returns the collected download task list as of this call.
 */
internal fun downloadTasksValue(state: State<List<DownloadTaskInfo>>): List<DownloadTaskInfo> {
    return state.value
}

private fun observedText(state: State<String>): String {
    return state.value
}

// The small readers and writers the helpers above go through.
private fun getUploaded(field: VmField<Boolean>): Boolean = field.value
/**
 * The field helpers below only get or set VmField.value. Which state a write reaches depends on
 * how that VmField was built above.
 */
private fun setUploaded(field: VmField<Boolean>, value: Boolean) { field.value = value }
private fun setStage(field: VmField<ProcessingStage>, stage: ProcessingStage) { field.value = stage }
private fun getUploadId(field: VmField<String>): String = field.value
private fun setUploadId(field: VmField<String>, value: String) { field.value = value }
private fun getLanguage(field: VmField<String>): String = field.value
private fun setLanguage(field: VmField<String>, value: String) { field.value = value }
private fun setTextValue(field: VmField<String>, value: String) { field.value = value }
private fun setContentText(field: VmField<String>, value: String) { field.value = value }
private fun setSummaryText(field: VmField<String>, value: String) { field.value = value }
private fun getTemplateId(field: VmField<Int>): Int = field.value
private fun getFilePath(field: VmField<String?>): String? = field.value
private fun setFilePath(field: VmField<String?>, value: String?) { field.value = value }
private fun setTitle(field: VmField<String>, value: String) { field.value = value }
private fun setUploadProgress(field: VmField<Float>, value: Float) { field.value = value }
private fun setUploading(field: VmField<Boolean>, value: Boolean) { field.value = value }
private fun setSegments(field: VmField<List<Segment>>, value: List<Segment>) { field.value = value }
private fun getSegments(field: VmField<List<Segment>>): List<Segment> = field.value
private fun setBusyFlag(field: VmField<Boolean>, value: Boolean) { field.value = value }
private fun setSheetFlag(field: VmField<Boolean>, value: Boolean) { field.value = value }
private fun setDialogFlag(field: VmField<Boolean>, value: Boolean) { field.value = value }
private fun setReUploadFlag(field: VmField<Boolean>, value: Boolean) { field.value = value }
private fun setReuploadPending(field: VmField<Boolean>, value: Boolean) { field.value = value }
private fun setSyncFlag(field: VmField<Boolean>, value: Boolean) { field.value = value }
private fun getSummaryWindowKey(field: VmField<String>): String = field.value
private fun setActiveTab(field: VmField<TabIndex>, tab: TabIndex) { field.value = tab }
private fun setContentSearchPending(field: VmField<Boolean>, value: Boolean) { field.value = value }
private fun setSummarySearchPending(field: VmField<Boolean>, value: Boolean) { field.value = value }
private fun setPipelineMode(field: VmField<String>, value: String) { field.value = value }
/**
 * MutableState helpers used by applySearchSelection and the click handlers.
 */
private fun mediaPlayerValue(state: MutableState<MediaPlayer?>): MediaPlayer? = state.value
private fun setPlayingState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSeekPositionInt(state: MutableState<Int>, value: Int) { state.value = value }
private fun setSeekApplied(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setPipelineRunning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getPendingAction(state: MutableState<PendingSummaryPipelineAction?>): PendingSummaryPipelineAction? = state.value
private fun setExportMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setDownloadMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Internal readers for page code outside this file.
 */
internal fun readIsEditing(field: VmField<Boolean>): Boolean = field.value
internal fun readSegments(field: VmField<List<Segment>>): List<Segment> = field.value

/** Logs the summary mode the page starts with, as a pick made in the mode picker. */
private fun runSummaryModeSelection(user: UserPrefs.User?, context: Context, model: RecordDetailViewModel) {
    // Reads uiState.value at call time, so the mode logged is the current one rather than a
    // composition snapshot, and it is labelled as a picker choice.
    logSummaryModeSelect(user, context, model.uiState.value.summaryPipelineMode, DetailAnalytics.SummaryModeSource.PICKER)
}

/**
 * Property metadata handed to the VmField delegates above by index. VmField reads and writes
 * through its lambdas and never looks at the property, so every slot holds the same reference.
 */
private val delegatedProperties: Array<KProperty<*>> = Array(49) { RecordDetailUiState::text }

// endregion
