/*
 * Builds the body of a record detail screen inside the scaffold's inner padding. From top to
 * bottom it shows a progress banner for the current processing stage, a two-tab header and the
 * card that hosts the tab's content, with a topic directory button and a floating AI chat orb
 * drawn over them. The class receives its state holders at construction and reads them through
 * property delegation inside invoke, so each read subscribes this composition to later changes.
 * Writes made here, such as tab switches, leaving edit mode and clearing the coach step, go back
 * into the same holders that RecordDetailCardContent also receives, so both parts share one set of
 * state. The directory button also writes its on-screen bounds back into coachTargetRect while its
 * coach step is active.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.service.FloatingAiChatOverlay
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.aicorrect.CoachHighlightBlue
import com.example.dymestyandroid.ui.aicorrect.CoachHighlightOuter
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineSpan
import com.example.dymestyandroid.ui.aicorrect.RecordDetailCoachStep
import com.example.dymestyandroid.ui.components.FloatingAiChatOrbOverlay
import com.example.dymestyandroid.ui.components.common.PageContentTopSpacing
import com.example.dymestyandroid.ui.components.state.InlineLoading
import com.example.dymestyandroid.ui.recorddetail.CardContainer
import com.example.dymestyandroid.ui.recorddetail.PendingSummaryPipelineAction
import com.example.dymestyandroid.ui.recorddetail.RecordDetailTopicDirectoryFab
import com.example.dymestyandroid.ui.theme.Color1264C1
import com.example.dymestyandroid.ui.theme.Info
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.SelectedBackground
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel
import com.example.dymestyandroid.utils.ToastUtils
import com.example.dymestyandroid.utils.tierAllowsAiChat
import timber.log.Timber

/**
 * Keeps no state of its own. Each parameter is either a plain value fixed when the caller builds
 * the instance, or a delegate-backed holder that is read and written during composition. Plain
 * flags such as controlsEnabled, showDetailTabs and topicDirectoryGenerating are private vals, so
 * they change only when the caller builds a new instance with new values.
 */
internal class RecordDetailScreenPaddingContent(
    private val topicDirectoryEntryVisible: Boolean,
    private val topicDirectoryGenerating: Boolean,
    private val controlsEnabled: Boolean,
    private val user: UserPrefs.User?,
    private val navController: NavHostController,
    private val aiChatMembershipTierDelegate: VmField<String?>,
    private val context: Context,
    private val uploadIdDelegate: VmField<String>,
    private val serverRecordIdDelegate: VmField<Long>,
    private val activity: ComponentActivity,
    private val showDetailTabs: Boolean,
    private val loadStateDelegate: VmField<ProcessingStage>,
    private val isSummarizingDelegate: VmField<Boolean>,
    private val tabIndexDelegate: VmField<TabIndex>,
    private val tabTwo: List<String>,
    private val isEditingDelegate: VmField<Boolean>,
    private val editStateDelegate: VmField<EditDialogState>,
    private val emptyRecordStateDelegate: VmField<Boolean>,
    private val keepAiSummaryAfterTemplateReturnDelegate: VmField<Boolean>,
    private val userPinnedTabDelegate: VmField<Boolean>,
    private val recordId: Long,
    private val recordSummaryDelegate: VmField<String>,
    private val textDelegate: VmField<String>,
    private val showBottomActionRow: Boolean,
    private val isContentScrollDetachedByUserDelegate: VmField<Boolean>,
    private val transcriptEditingEnabled: Boolean,
    private val isEditContractorDelegate: VmField<Boolean>,
    private val editedTextDelegate: VmField<String>,
    private val editingOriginalTextDelegate: VmField<String>,
    private val editingSegmentIndexDelegate: VmField<Int>,
    private val editingSpeakerIdDelegate: VmField<String?>,
    private val editingLineIndexDelegate: VmField<Int>,
    private val editingParentTextDelegate: VmField<String>,
    private val correctionUnderlineSpans: List<CorrectionUnderlineSpan>,
    private val summaryScroll: ScrollState,
    private val summaryMindMap: SummaryMindMap?,
    private val showMindMapPreview: Boolean,
    private val transcribeSegmentsDelegate: VmField<List<Segment>>,
    private val positionMsDelegate: MutableState<Int>,
    private val playingDelegate: MutableState<Boolean>,
    private val speedDelegate: MutableState<Float>,
    private val showGeneratePromptDelegate: VmField<Boolean>,
    private val isWaitLoadSegmentsDelegate: VmField<Boolean>,
    private val selectedSearchHighlightDelegate: MutableState<RecordDetailSearchSelection?>,
    private val pendingScrollSegmentIndexDelegate: MutableState<Int?>,
    private val showMindMapFullScreenDelegate: MutableState<Boolean>,
    private val pendingSummaryScrollCharOffsetDelegate: MutableState<Int?>,
    private val aiCorrectEntryHidden: Boolean,
    private val aiCorrectLocksEdit: Boolean,
    private val isProcessingTemplateDelegate: VmField<Boolean>,
    private val selectedTemplateIdDelegate: VmField<Int>,
    private val isSyncingDelegate: VmField<Boolean>,
    private val clipboard: ClipboardManager,
    private val isGetRecordDelegate: VmField<Boolean>,
    private val coachStepDelegate: MutableState<RecordDetailCoachStep?>,
    private val coachTargetRectDelegate: MutableState<Rect?>,
    private val viewModel: RecordDetailViewModel,
    private val isLanguageChangingDelegate: VmField<Boolean>,
    private val languageDelegate: VmField<String>,
    private val pendingSummaryPipelineActionDelegate: MutableState<PendingSummaryPipelineAction?>,
    private val showSummaryPipelineDialogDelegate: MutableState<Boolean>,
    private val blocksBackNavigation: Boolean,
    private val summaryPipelineModeDelegate: VmField<String>,
    private val isPresigningAudioDownload: Boolean,
    private val pendingSeekMsOnFirstPlayDelegate: MutableState<Int?>,
    private val filePathDelegate: VmField<String?>,
    private val playerCardFallbackPathDelegate: VmField<String>,
    private val downloadTaskListDelegate: State<List<DownloadTaskInfo>>,
    private val mediaPlayerDelegate: MutableState<MediaPlayer?>,
    private val durationMsDelegate: MutableState<Int>,
    private val isWaveformScrubbingDelegate: MutableState<Boolean>,
    private val showTopicDirectoryDialogDelegate: MutableState<Boolean>,
    private val haveGeneratedDelegate: VmField<Boolean>,
) {
    // Lays out the whole body. innerPadding from the enclosing scaffold is applied before
    // PageContentTopSpacing, so the content first clears the scaffold's bars and then gets the
    // extra top gap. Because invoke is an operator, the caller can write instance(innerPadding).
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Each local is a delegated property, so every access calls the holder's getValue or
        // setValue. Vars write straight back into the shared holder. Reads inside click lambdas
        // below get the value at tap time, not the value seen during composition.
        val aiChatMembershipTier by aiChatMembershipTierDelegate
        val uploadId by uploadIdDelegate
        val serverRecordId by serverRecordIdDelegate
        val loadState by loadStateDelegate
        val isSummarizing by isSummarizingDelegate
        var tabIndex by tabIndexDelegate
        var isEditing by isEditingDelegate
        var editState by editStateDelegate
        val emptyRecordState by emptyRecordStateDelegate
        var keepAiSummaryAfterTemplateReturn by keepAiSummaryAfterTemplateReturnDelegate
        var userPinnedTab by userPinnedTabDelegate
        val recordSummary by recordSummaryDelegate
        val text by textDelegate
        val isWaitLoadSegments by isWaitLoadSegmentsDelegate
        val isSyncing by isSyncingDelegate
        var coachStep by coachStepDelegate
        var coachTargetRect by coachTargetRectDelegate
        var showTopicDirectoryDialog by showTopicDirectoryDialogDelegate
        val haveGenerated by haveGeneratedDelegate

        // This Box is the stacking root. The Column lays out the banner, the tabs and the card,
        // while the directory button and the chat orb are aligned against this Box and raised with
        // zIndex.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(top = PageContentTopSpacing)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The banner shows whenever any stage other than Idle is active or a summary is
                // running. Topic directory generation gets the banner only when neither of those
                // applies, so an upload or summary message always takes its place.
                val showGeneratingBar: Boolean = loadState != ProcessingStage.Idle || isSummarizing
                val showTopicDir: Boolean = !showGeneratingBar && topicDirectoryGenerating
                if (showGeneratingBar || showTopicDir) {
                    // Branch order sets the priority: summarizing first (either the Summarizing
                    // stage or the isSummarizing flag), then uploading, recognizing, title
                    // generation, and directory generation last. For example, loadState
                    // Recognizing with isSummarizing true shows the summarizing text.
                    val generatingBarText: String = if (loadState == ProcessingStage.Summarizing || isSummarizing) {
                        stringResource(R.string.app_summarizing)
                    } else if (loadState == ProcessingStage.Uploading) {
                        stringResource(R.string.record_detail_uploading)
                    } else if (loadState == ProcessingStage.Recognizing) {
                        stringResource(R.string.speech_recognizing)
                    } else if (loadState == ProcessingStage.GeneratingTitle) {
                        stringResource(R.string.app_generating_title)
                    } else if (showTopicDir) {
                        stringResource(R.string.record_detail_topic_directory_generating)
                    } else {
                        ""
                    }
                    // A non-Idle stage that none of the branches matches yields the empty string,
                    // and in that case no banner row is drawn at all.
                    if (generatingBarText.length > 0) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(SelectedBackground, RoundedCornerShape(10.dp))
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            // The spinner is fixed at 16dp with a 2dp stroke and sits 10dp to the
                            // left of the label.
                            InlineLoading(modifier = Modifier.size(16.dp), size = 16.dp, color = Info, strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(
                                text = generatingBarText,
                                color = PrimaryBlue,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
                // The header is only composed when the caller allows tabs. CardContainer below
                // still follows tabIndex either way.
                if (showDetailTabs) {
                    Box(modifier = Modifier.fillMaxWidth().height(46.dp)) {
                        // The background image follows the selected tab. This when is used as a
                        // value and has no else, so it must cover every TabIndex entry, and adding
                        // an entry will not compile until this branch handles it.
                        val tabBackground = when (tabIndex) {
                            TabIndex.Content -> R.drawable.tab1
                            TabIndex.AISummary -> R.drawable.tab2
                        }
                        Image(
                            painter = painterResource(tabBackground),
                            contentDescription = "tabSelectRow",
                            modifier = Modifier.matchParentSize(),
                            contentScale = ContentScale.FillBounds
                        )
                        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                            // Labels map to tabs by position only: index 0 is Content and any
                            // other index is AISummary. A third label in tabTwo would therefore
                            // also select AISummary.
                            tabTwo.forEachIndexed { index, tabTxt ->
                                val tab: TabIndex = if (index == 0) TabIndex.Content else TabIndex.AISummary
                                val textColor = if (index == 0) TextPrimary else Color1264C1
                                val isSelected: Boolean = tabIndex == tab
                                Box(
                                    modifier = Modifier.weight(1f).noRippleClick {
                                        // While editing, a tap on Content does nothing. A tap on
                                        // AISummary first leaves edit mode and resets the edit
                                        // dialog, then falls through to the normal switch below.
                                        if (isEditing) {
                                            if (tab != TabIndex.AISummary) {
                                                return@noRippleClick
                                            }
                                            isEditing = false
                                            editState = EditDialogState.None
                                        }
                                        // For an empty recording, no tap changes the tab; it only
                                        // shows a toast.
                                        if (!emptyRecordState) {
                                            // Choosing Content clears both the template-return
                                            // flag and the pinned flag. Choosing AISummary sets
                                            // userPinnedTab to record that the user picked it.
                                            if (tab == TabIndex.Content) {
                                                keepAiSummaryAfterTemplateReturn = false
                                                userPinnedTab = false
                                            } else {
                                                userPinnedTab = true
                                                // Debug trace of the state at the moment of
                                                // switching: summary length, stage, upload id and
                                                // transcript length, tagged for the summary flow.
                                                Timber.tag("RecordDetailAiSummary").d(
                                                    "%s",
                                                    "tab_switch AISummary recordId=$recordId summaryLen=${recordSummary.length} loadState=$loadState opId=$uploadId textLen=${text.length}"
                                                )
                                            }
                                            // This write recomposes the header background, the
                                            // label styles and CardContainer, which all read
                                            // tabIndex.
                                            tabIndex = tab
                                        } else {
                                            ToastUtils.showCenterShort(context, R.string.app_empty_audio)
                                        }
                                    },
                                    contentAlignment = Alignment.Center
                                ) {
                                    // With Content selected, the first label is TextPrimary and
                                    // semi-bold and the second is Color1264C1 at normal weight.
                                    // With AISummary selected, the first label drops to
                                    // TextSecondary and the second becomes semi-bold.
                                    Text(
                                        text = tabTxt,
                                        // The second tab keeps its accent colour even when not selected.
                                        color = if (index != 1 && !isSelected) TextSecondary else textColor,
                                        fontSize = 14.sp,
                                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                    }
                }
                // RecordDetailCardContent is handed the holders themselves, not their values, so
                // changes it makes to tab, editing, playback or coach state are seen here on the
                // next recomposition. invoke(this) passes the lambda's receiver scope through to
                // it.
                CardContainer(tabIndex) {
                    RecordDetailCardContent(
                        tabIndexDelegate = tabIndexDelegate,
                        showBottomActionRow = showBottomActionRow,
                        isContentScrollDetachedByUserDelegate = isContentScrollDetachedByUserDelegate,
                        transcriptEditingEnabled = transcriptEditingEnabled,
                        recordId = recordId,
                        isEditContractorDelegate = isEditContractorDelegate,
                        editedTextDelegate = editedTextDelegate,
                        editingOriginalTextDelegate = editingOriginalTextDelegate,
                        editingSegmentIndexDelegate = editingSegmentIndexDelegate,
                        editingSpeakerIdDelegate = editingSpeakerIdDelegate,
                        editingLineIndexDelegate = editingLineIndexDelegate,
                        editingParentTextDelegate = editingParentTextDelegate,
                        editStateDelegate = editStateDelegate,
                        user = user,
                        context = context,
                        correctionUnderlineSpans = correctionUnderlineSpans,
                        summaryScroll = summaryScroll,
                        summaryMindMap = summaryMindMap,
                        showMindMapPreview = showMindMapPreview,
                        textDelegate = textDelegate,
                        transcribeSegmentsDelegate = transcribeSegmentsDelegate,
                        positionMsDelegate = positionMsDelegate,
                        playingDelegate = playingDelegate,
                        speedDelegate = speedDelegate,
                        showGeneratePromptDelegate = showGeneratePromptDelegate,
                        isEditingDelegate = isEditingDelegate,
                        emptyRecordStateDelegate = emptyRecordStateDelegate,
                        isWaitLoadSegmentsDelegate = isWaitLoadSegmentsDelegate,
                        selectedSearchHighlightDelegate = selectedSearchHighlightDelegate,
                        pendingScrollSegmentIndexDelegate = pendingScrollSegmentIndexDelegate,
                        recordSummaryDelegate = recordSummaryDelegate,
                        loadStateDelegate = loadStateDelegate,
                        isSummarizingDelegate = isSummarizingDelegate,
                        showMindMapFullScreenDelegate = showMindMapFullScreenDelegate,
                        pendingSummaryScrollCharOffsetDelegate = pendingSummaryScrollCharOffsetDelegate,
                        aiCorrectEntryHidden = aiCorrectEntryHidden,
                        aiCorrectLocksEdit = aiCorrectLocksEdit,
                        controlsEnabled = controlsEnabled,
                        isProcessingTemplateDelegate = isProcessingTemplateDelegate,
                        navController = navController,
                        selectedTemplateIdDelegate = selectedTemplateIdDelegate,
                        keepAiSummaryAfterTemplateReturnDelegate = keepAiSummaryAfterTemplateReturnDelegate,
                        userPinnedTabDelegate = userPinnedTabDelegate,
                        isSyncingDelegate = isSyncingDelegate,
                        clipboard = clipboard,
                        isGetRecordDelegate = isGetRecordDelegate,
                        coachStepDelegate = coachStepDelegate,
                        coachTargetRectDelegate = coachTargetRectDelegate,
                        viewModel = viewModel,
                        uploadIdDelegate = uploadIdDelegate,
                        serverRecordIdDelegate = serverRecordIdDelegate,
                        isLanguageChangingDelegate = isLanguageChangingDelegate,
                        languageDelegate = languageDelegate,
                        pendingSummaryPipelineActionDelegate = pendingSummaryPipelineActionDelegate,
                        showSummaryPipelineDialogDelegate = showSummaryPipelineDialogDelegate,
                        blocksBackNavigation = blocksBackNavigation,
                        summaryPipelineModeDelegate = summaryPipelineModeDelegate,
                        isPresigningAudioDownload = isPresigningAudioDownload,
                        pendingSeekMsOnFirstPlayDelegate = pendingSeekMsOnFirstPlayDelegate,
                        filePathDelegate = filePathDelegate,
                        playerCardFallbackPathDelegate = playerCardFallbackPathDelegate,
                        downloadTaskListDelegate = downloadTaskListDelegate,
                        mediaPlayerDelegate = mediaPlayerDelegate,
                        durationMsDelegate = durationMsDelegate,
                        isWaveformScrubbingDelegate = isWaveformScrubbingDelegate,
                    ).invoke(this)
                }
                // The weighted spacer takes up any vertical space left in the Column below the
                // card.
                Spacer(modifier = Modifier.weight(1f))
            }

            // The button appears only on the Content tab, when the entry is enabled, the recording
            // is not empty and no directory is being generated. While generation runs, the banner
            // shows instead of the button.
            val showTopicDirectoryFab: Boolean = tabIndex == TabIndex.Content && topicDirectoryEntryVisible &&
                !emptyRecordState && !topicDirectoryGenerating
            if (showTopicDirectoryFab) {
                // The coach highlight depends only on the current coach step. It is checked again
                // inside the layout callback so that bounds are written only while that step is
                // active.
                val coachHighlight: Boolean = coachStep == RecordDetailCoachStep.TopicDirectory
                // Only the left corners are rounded, matching a button aligned flush against the
                // right edge with CenterEnd.
                val coachShape = RoundedCornerShape(
                    topStart = 22.dp,
                    topEnd = 0.dp,
                    bottomEnd = 0.dp,
                    bottomStart = 22.dp
                )
                // zIndex 6 keeps the button above the card but below the chat orb at 8. The bounds
                // are reported in root coordinates into coachTargetRect, and only during the
                // TopicDirectory coach step, so other layout passes write nothing.
                val fabModifier: Modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .zIndex(6f)
                    .onGloballyPositioned { coords ->
                        if (coachStep == RecordDetailCoachStep.TopicDirectory) {
                            coachTargetRect = coords.boundsInRoot()
                        }
                    }
                // Modifier order matters here: the background fills the whole area including the
                // 8dp inset on the left, top and bottom, and the border is drawn after the
                // padding, so it traces the inner button area. The right side gets no inset, so
                // the ring stays flush with the edge.
                val highlightModifier: Modifier = if (coachHighlight) {
                    Modifier
                        .background(CoachHighlightOuter, coachShape)
                        .padding(start = 8.dp, top = 8.dp, end = 0.dp, bottom = 8.dp)
                        .border(2.dp, CoachHighlightBlue, coachShape)
                } else {
                    Modifier
                }
                // fabModifier comes first, so alignment and the reported bounds cover the outer
                // box, including the highlight padding when it is present.
                Box(modifier = fabModifier.then(highlightModifier), contentAlignment = Alignment.CenterEnd) {
                    // A tap clears the coach step first, which removes the highlight and stops
                    // bounds reporting, and then opens the topic directory dialog.
                    RecordDetailTopicDirectoryFab(true, {
                        coachStep = null
                        showTopicDirectoryDialog = true
                    })
                }
            }

            // The orb needs enabled controls, a non-blank upload id, a non-empty recording, no
            // sync or segment loading in progress, and haveGenerated set. If any of these is
            // false, the orb is removed from composition.
            val showAiChatOrb: Boolean = controlsEnabled && uploadId.isNotBlank() && !emptyRecordState &&
                !isSyncing && !isWaitLoadSegments && haveGenerated
            DisposableEffect(Unit) {
                onDispose { }
            }
            LaunchedEffect(showAiChatOrb) { }
            if (showAiChatOrb) {
                // The string resource is resolved here in composable scope because the click
                // lambda below cannot call stringResource.
                val aiOrbContentDescription: String = stringResource(R.string.ai_chat_new_session)
                FloatingAiChatOrbOverlay(
                    true,
                    aiOrbContentDescription,
                    {
                        // A missing user or an id of 0 or below routes to the plain membership
                        // route, with no tier argument.
                        val userId = user?.id
                        if (userId == null || userId <= 0L) {
                            navController.navigate("membership")
                            return@FloatingAiChatOrbOverlay
                        }
                        // When the tier check fails, the tier argument comes from the holder
                        // first, then from the cached value for this user, then the literal
                        // STANDARD. For example, if both the holder and the cache give null, the
                        // route is membership?tier=STANDARD.
                        if (!tierAllowsAiChat(userId)) {
                            val tier = aiChatMembershipTier
                                ?: getCachedAiChatMembershipTier(context, userId)
                                ?: "STANDARD"
                            navController.navigate("membership?tier=$tier")
                            return@FloatingAiChatOrbOverlay
                        }
                        // uploadId is read at tap time and trimmed, so an id that became blank
                        // after the orb was composed is caught here with a toast instead of
                        // opening an empty chat.
                        val opId = uploadId.trim()
                        if (opId.isEmpty()) {
                            ToastUtils.showCenterShort(context, R.string.record_detail_ai_chat_need_sync)
                            return@FloatingAiChatOrbOverlay
                        }
                        // Prefer the server record id; fall back to the upload id until the record is synced.
                        val chatRecordId: Long = serverRecordId.takeIf { it > 0L } ?: -1L
                        FloatingAiChatOverlay.show(activity, "", chatRecordId, "recording", if (chatRecordId > 0L) "" else opId)
                        // The analytics biz_id mirrors whichever id the overlay was opened with,
                        // so chat events for unsynced records are keyed by upload id.
                        val bizId = if (chatRecordId > 0L) chatRecordId.toString() else opId
                        DetailAnalytics.logRecord(
                            context,
                            "open_ai_chat",
                            ext = mapOf("chat_type" to "recording", "biz_id" to bizId),
                            uid = userId
                        )
                    },
                    Modifier
                        .align(Alignment.TopStart)
                        .fillMaxSize()
                        .zIndex(8f)
                )
            }
        }
    }
}
