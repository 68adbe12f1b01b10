/*
 * Builds the record detail card: a tab area showing either the transcript or the AI summary, a
 * bottom action row whose buttons depend on the active tab, centered prompts for generating a
 * transcript or requesting a summary, and a playback or download bar under the card.
 * RecordDetailCardContent holds every state handle and, when invoked inside a column, places
 * RecordDetailCardInner in a weighted card and then adds the bar. Shared state arrives as VmField
 * delegates and MutableState holders. Callbacks write back through them, so edits, scroll
 * requests, coach targets and dialog flags reach whoever owns that state rather than a local copy.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.aicorrect.CoachHighlightBlue
import com.example.dymestyandroid.ui.aicorrect.CoachHighlightOuter
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineSpan
import com.example.dymestyandroid.ui.aicorrect.RecordDetailCoachStep
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.AppDropdownMenu
import com.example.dymestyandroid.ui.recorddetail.PendingSummaryPipelineAction
import com.example.dymestyandroid.ui.recorddetail.RecordDetailPlaybackBottom
import com.example.dymestyandroid.ui.recorddetail.RecordDetailPlaybackBottomMode
import com.example.dymestyandroid.ui.recorddetail.RecordDetailSummaryTab
import com.example.dymestyandroid.ui.recorddetail.RecordDetailTranscriptTab
import com.example.dymestyandroid.ui.recorddetail.SummaryPipelineModeSelector
import com.example.dymestyandroid.ui.theme.ColorECEBFF
import com.example.dymestyandroid.ui.theme.TextBlack30
import com.example.dymestyandroid.ui.theme.TextBlack90
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.ToastUtils
import com.example.dymestyandroid.utils.tierAllowsAiChat
import java.util.Locale

/**
 * Card body of the record detail screen: the transcript / summary tab, the bottom action row
 * and the empty-state prompts layered above it.
 */
@Composable
internal fun ColumnScope.RecordDetailCardInner(
    tabIndexDelegate: VmField<TabIndex>,
    showBottomActionRow: Boolean,
    isContentScrollDetachedByUserDelegate: VmField<Boolean>,
    transcriptEditingEnabled: Boolean,
    recordId: Long,
    isEditContractorDelegate: VmField<Boolean>,
    editedTextDelegate: VmField<String>,
    editingOriginalTextDelegate: VmField<String>,
    editingSegmentIndexDelegate: VmField<Int>,
    editingSpeakerIdDelegate: VmField<String?>,
    editingLineIndexDelegate: VmField<Int>,
    editingParentTextDelegate: VmField<String>,
    editStateDelegate: VmField<EditDialogState>,
    user: UserPrefs.User?,
    context: Context,
    correctionUnderlineSpans: List<CorrectionUnderlineSpan>,
    summaryScroll: ScrollState,
    summaryMindMap: SummaryMindMap?,
    showMindMapPreview: Boolean,
    textDelegate: VmField<String>,
    transcribeSegmentsDelegate: VmField<List<Segment>>,
    positionMs: MutableState<Int>,
    playing: MutableState<Boolean>,
    speed: MutableState<Float>,
    showGeneratePromptDelegate: VmField<Boolean>,
    isEditingDelegate: VmField<Boolean>,
    emptyRecordStateDelegate: VmField<Boolean>,
    isWaitLoadSegmentsDelegate: VmField<Boolean>,
    selectedSearchHighlight: MutableState<RecordDetailSearchSelection?>,
    pendingScrollSegmentIndex: MutableState<Int?>,
    recordSummaryDelegate: VmField<String>,
    loadStateDelegate: VmField<ProcessingStage>,
    isSummarizingDelegate: VmField<Boolean>,
    showMindMapFullScreen: MutableState<Boolean>,
    pendingSummaryScrollCharOffset: MutableState<Int?>,
    aiCorrectEntryHidden: Boolean,
    aiCorrectLocksEdit: Boolean,
    controlsEnabled: Boolean,
    isProcessingTemplateDelegate: VmField<Boolean>,
    navController: NavHostController,
    selectedTemplateIdDelegate: VmField<Int>,
    keepAiSummaryAfterTemplateReturnDelegate: VmField<Boolean>,
    userPinnedTabDelegate: VmField<Boolean>,
    isSyncingDelegate: VmField<Boolean>,
    clipboard: ClipboardManager,
    isGetRecordDelegate: VmField<Boolean>,
    coachStep: MutableState<RecordDetailCoachStep?>,
    coachTargetRect: MutableState<Rect?>,
    viewModel: RecordDetailViewModel,
    uploadIdDelegate: VmField<String>,
    serverRecordIdDelegate: VmField<Long>,
    isLanguageChangingDelegate: VmField<Boolean>,
    languageDelegate: VmField<String>,
    pendingSummaryPipelineAction: MutableState<PendingSummaryPipelineAction?>,
    showSummaryPipelineDialog: MutableState<Boolean>,
    blocksBackNavigation: Boolean,
    summaryPipelineModeDelegate: VmField<String>,
    logSummaryModeSelect: (mode: String, source: String) -> Unit,
) {
    // Each local is bound by Kotlin property delegation. The val locals are only read here; the
    // var locals are written from the callbacks below, and each write goes through its delegate to
    // the shared owner. Nothing is copied into composable-local state.
    val tabIndex by tabIndexDelegate
    var isContentScrollDetachedByUser by isContentScrollDetachedByUserDelegate
    var isEditContractor by isEditContractorDelegate
    var editedText by editedTextDelegate
    var editingOriginalText by editingOriginalTextDelegate
    var editingSegmentIndex by editingSegmentIndexDelegate
    var editingSpeakerId by editingSpeakerIdDelegate
    var editingLineIndex by editingLineIndexDelegate
    var editingParentText by editingParentTextDelegate
    var editState by editStateDelegate
    val text by textDelegate
    val transcribeSegments by transcribeSegmentsDelegate
    val showGeneratePrompt by showGeneratePromptDelegate
    var isEditing by isEditingDelegate
    val emptyRecordState by emptyRecordStateDelegate
    val isWaitLoadSegments by isWaitLoadSegmentsDelegate
    val recordSummary by recordSummaryDelegate
    val loadState by loadStateDelegate
    val isSummarizing by isSummarizingDelegate
    val isProcessingTemplate by isProcessingTemplateDelegate
    val selectedTemplateId by selectedTemplateIdDelegate
    var keepAiSummaryAfterTemplateReturn by keepAiSummaryAfterTemplateReturnDelegate
    var userPinnedTab by userPinnedTabDelegate
    val isSyncing by isSyncingDelegate
    val isGetRecord by isGetRecordDelegate
    val uploadId by uploadIdDelegate
    val serverRecordId by serverRecordIdDelegate
    val isLanguageChanging by isLanguageChangingDelegate
    val language by languageDelegate
    var summaryPipelineMode by summaryPipelineModeDelegate

    // Gradient stops used only by the summary tab's background: ColorECEBFF at the top fading to
    // white.
    val tabGradient = listOf(
        ColorECEBFF,
        Color.White
    )
    // This when is used as an expression and has no else branch, so it must cover every TabIndex
    // value; a new tab value will not compile here until it gets its own background.
    val headerGradient = when (tabIndex) {
        TabIndex.Content -> {
            Modifier.background(
                Color.White
            )
        }
        TabIndex.AISummary -> {
            Modifier.background(
                Brush.verticalGradient(
                    tabGradient
                )
            )
        }
    }

    val headerBase = Modifier.fillMaxSize()

    // The outer Box stacks its children. The main column comes first, and the generate and summary
    // prompts are later children, so they are drawn over the tab content.
    Box(modifier = headerBase)
    {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the tab content all the height the bottom action row leaves free;
            // the row keeps its natural height.
            Box(modifier = headerGradient.fillMaxWidth().weight(1f)) {
                when (tabIndex) {
                    TabIndex.Content -> {
                        // The transcript tab gets the live playback position, play flag and speed
                        // so it can follow the audio. Each on*Change callback writes one
                        // edit-state delegate. onScrollToSegmentConsumed resets the pending index
                        // to null, so a scroll request set elsewhere, such as by the edit button
                        // below, runs only once.
                        RecordDetailTranscriptTab(
                            text = text,
                            transcribeSegments = transcribeSegments,
                            positionMs = positionMs.value,
                            playing = playing.value,
                            playbackSpeed = speed.value,
                            isContentScrollDetachedByUser = isContentScrollDetachedByUser,
                            onIsContentScrollDetachedByUserChange = { isContentScrollDetachedByUser = it },
                            showGeneratePrompt = showGeneratePrompt,
                            isEditing = isEditing,
                            transcriptEditingEnabled = transcriptEditingEnabled,
                            emptyRecordState = emptyRecordState,
                            isWaitLoadSegments = isWaitLoadSegments,
                            recordId = recordId,
                            onIsEditContractorChange = { isEditContractor = it },
                            onEditedTextChange = { editedText = it },
                            onEditingOriginalTextChange = { editingOriginalText = it },
                            onEditingSegmentIndexChange = { editingSegmentIndex = it },
                            onEditingSpeakerIdChange = { editingSpeakerId = it },
                            onEditingLineIndexChange = { editingLineIndex = it },
                            onEditingParentTextChange = { editingParentText = it },
                            onEditStateChange = { editState = it },
                            onTranscriptEditClick = { editKind, section ->
                                DetailAnalytics.logRecord(
                                    context,
                                    "transcript_edit_click",
                                    ext = mapOf(
                                        "edit_kind" to editKind,
                                        "section" to section.toString(),
                                    ),
                                    uid = user?.id,
                                )
                            },
                            selectedHighlight = selectedSearchHighlight.value,
                            scrollToSegmentIndex = pendingScrollSegmentIndex.value,
                            onScrollToSegmentConsumed = { pendingScrollSegmentIndex.value = null },
                            correctionUnderlineSpans = correctionUnderlineSpans,
                        )
                    }

                    TabIndex.AISummary -> {
                        // The summary tab scrolls to pendingSummaryScrollCharOffset and then
                        // clears it through onScrollConsumed. This mirrors the segment scroll on
                        // the transcript side, so a search jump is applied once.
                        RecordDetailSummaryTab(
                            recordSummary = recordSummary,
                            loadState = loadState,
                            isSummarizing = isSummarizing,
                            summaryScroll = summaryScroll,
                            summaryMindMap = summaryMindMap,
                            showMindMapPreview = showMindMapPreview,
                            onOpenMindMapFullScreen = { showMindMapFullScreen.value = true },
                            selectedHighlight = selectedSearchHighlight.value,
                            scrollToCharOffset = pendingSummaryScrollCharOffset.value,
                            onScrollConsumed = {
                                pendingSummaryScrollCharOffset.value = null
                            },
                        )
                    }
                }
            }

            // When the row is shown it holds tab-specific controls first and the shared copy
            // button last. In the Content branch a weighted Spacer splits the AI-correct entry to
            // the left from the edit and copy buttons to the right.
            if (showBottomActionRow) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    when (tabIndex) {
                        TabIndex.Content -> {
                            // The AI-correct entry is shown only when it is not hidden, the record
                            // is not empty, the transcript has non-blank text, no upload is
                            // running and isGetRecord is true. Any false condition removes the
                            // entry entirely, not just dims it.
                            val showAiCorrect = !aiCorrectEntryHidden &&
                                !emptyRecordState &&
                                text.isNotBlank() &&
                                loadState != ProcessingStage.Uploading &&
                                isGetRecord
                            if (showAiCorrect) {
                                // Being visible and being usable are separate here. During a
                                // non-Idle stage, such as summarizing, the entry stays on screen
                                // at 0.45 alpha with clicks disabled, and aiCorrectLocksEdit
                                // disables it in the same way.
                                val aiCorrectEnabled = loadState == ProcessingStage.Idle && !aiCorrectLocksEdit
                                // True only while the feature coach is on its AiCorrect step; it
                                // switches the entry to the highlighted look below.
                                val highlightAiCorrect = coachStep.value == RecordDetailCoachStep.AiCorrect
                                Box(
                                    modifier = Modifier
                                        // Reports this entry's bounds to the feature coach overlay
                                        .onGloballyPositioned { coords ->
                                            if (coachStep.value == RecordDetailCoachStep.AiCorrect) {
                                                // The bounds are recorded on every layout pass while
                                                // the step is active, so the overlay keeps following
                                                // the entry if it moves or resizes. In any other
                                                // step this entry leaves coachTargetRect alone.
                                                coachTargetRect.value = coords.boundsInRoot()
                                            }
                                        }
                                        .then(
                                            if (highlightAiCorrect) {
                                                // When highlighted, an outer rounded halo is drawn
                                                // with 14/6 dp padding around the pill. Otherwise
                                                // the bare Modifier adds nothing.
                                                Modifier
                                                    .background(CoachHighlightOuter, RoundedCornerShape(22.dp))
                                                    .padding(horizontal = 14.dp, vertical = 6.dp)
                                            } else {
                                                Modifier
                                            }
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Row(
                                        modifier = with(UiUtil) {
                                            // The pill's border is 2 dp in the coach blue while
                                            // highlighted and 1 dp black otherwise. The click
                                            // handler is placed before the inner horizontal
                                            // padding, so taps on the padded edges still count.
                                            Modifier
                                                .height(24.dp)
                                                .then(
                                                    if (highlightAiCorrect) {
                                                        Modifier.border(2.dp, CoachHighlightBlue, RoundedCornerShape(14.dp))
                                                    } else {
                                                        Modifier.border(1.dp, Color.Black, RoundedCornerShape(14.dp))
                                                    }
                                                )
                                                .background(Color.White, RoundedCornerShape(14.dp))
                                                .clip(RoundedCornerShape(14.dp))
                                                .alpha(if (aiCorrectEnabled) 1f else 0.45f)
                                                .noRippleClick(aiCorrectEnabled, 1500L) {
                                                    // A tap dismisses the coach step, leaves transcript
                                                    // edit mode if it was on, and then opens AI correct
                                                    // with the record's local, upload and server ids. A
                                                    // missing user is passed as id 0.
                                                    coachStep.value = null
                                                    if (isEditing) {
                                                        isEditing = false
                                                    }
                                                    openAiCorrectFromDetail(
                                                        context,
                                                        navController,
                                                        viewModel,
                                                        user?.id ?: 0L,
                                                        recordId,
                                                        uploadId,
                                                        serverRecordId
                                                    )
                                                }
                                                .padding(horizontal = 14.dp)
                                        },
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(
                                            painter = painterResource(R.drawable.auto_awesome_img),
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp),
                                            tint = Color.Black
                                        )
                                        Spacer(modifier = Modifier.width(6.dp))
                                        Text(
                                            text = stringResource(R.string.record_detail_ai_correct),
                                            color = Color.Black,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    }
                                }
                            }
                            // The weighted Spacer takes all free width in the row. This pushes the
                            // edit button, the placeholder slot and the copy button to the end
                            // even when the AI-correct entry is hidden.
                            Spacer(modifier = Modifier.weight(1f))

                            // The edit button has two separate bodies: a custom highlighted circle
                            // while the coach step is Edit, and a plain IconButton otherwise. Both
                            // run the same click logic, so a change to one handler must be made in
                            // the other as well.
                            val highlightEdit = coachStep.value == RecordDetailCoachStep.Edit
                            Box(
                                modifier = Modifier
                                    .onGloballyPositioned { coords ->
                                        if (coachStep.value == RecordDetailCoachStep.Edit) {
                                            // Same coach reporting as the AI-correct entry, but
                                            // for the Edit step; the recorded rect is the haloed
                                            // Box, including its 10 dp padding.
                                            coachTargetRect.value = coords.boundsInRoot()
                                        }
                                    }
                                    .then(
                                        if (highlightEdit) {
                                            Modifier
                                                .background(CoachHighlightOuter, CircleShape)
                                                .padding(10.dp)
                                        } else {
                                            Modifier
                                        }
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                if (highlightEdit) {
                                    Box(
                                        modifier = with(UiUtil) {
                                            Modifier
                                                .size(27.dp)
                                                .background(Color.White, CircleShape)
                                                .border(2.dp, CoachHighlightBlue, CircleShape)
                                                .noRippleClick(transcriptEditingEnabled || emptyRecordState) {
                                                    if (!transcriptEditingEnabled) {
                                                        if (emptyRecordState) {
                                                            ToastUtils.showCenterShort(context, R.string.app_empty_audio)
                                                        }
                                                    } else {
                                                        if (!isEditing) {
                                                            // Start editing at the segment picked in search
                                                            val selection = selectedSearchHighlight.value
                                                            // The selection is used only when it comes from the
                                                            // transcript field ("content") and carries a real
                                                            // segment index. For example, segmentIndex 3 sets
                                                            // editingSegmentIndex to 3 and queues a scroll to
                                                            // segment 3, which the transcript tab consumes. A
                                                            // summary hit or index -1 starts editing with no
                                                            // preset segment.
                                                            if (selection != null && selection.field == "content" &&
                                                                selection.segmentIndex >= 0
                                                            ) {
                                                                editingSegmentIndex = selection.segmentIndex
                                                                pendingScrollSegmentIndex.value = selection.segmentIndex
                                                            }
                                                        }
                                                        // This toggles the flag, so the same button enters
                                                        // and leaves edit mode. The search preset above
                                                        // applies only on entry.
                                                        isEditing = !isEditing
                                                    }
                                                }
                                        },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The close icon shows while editing and the edit icon
                                        // otherwise. The image is dimmed to half alpha whenever
                                        // transcript editing is disabled, including in the
                                        // empty-record case where the tap only shows a toast.
                                        Image(
                                            painter = painterResource(
                                                if (isEditing) R.drawable.close1 else R.drawable.edit_button
                                            ),
                                            contentDescription = if (isEditing) "EditButton" else "CloseButton",
                                            modifier = Modifier
                                                .size(24.dp)
                                                .alpha(if (transcriptEditingEnabled) 1f else 0.5f),
                                            contentScale = ContentScale.FillBounds
                                        )
                                    }
                                } else {
                                    // Unhighlighted variant. IconButton's enabled uses the same
                                    // condition as the highlighted noRippleClick, so both bodies
                                    // accept taps in the same states.
                                    IconButton(
                                        onClick = {
                                            if (!transcriptEditingEnabled) {
                                                if (emptyRecordState) {
                                                    ToastUtils.showCenterShort(context, R.string.app_empty_audio)
                                                }
                                            } else {
                                                // Same search-based preset as the highlighted
                                                // branch: it applies only when leaving the
                                                // non-editing state and only for a content selection
                                                // with index >= 0.
                                                if (!isEditing) {
                                                    // Start editing at the segment picked in search
                                                    val selection = selectedSearchHighlight.value
                                                    if (selection != null && selection.field == "content" &&
                                                        selection.segmentIndex >= 0
                                                    ) {
                                                        editingSegmentIndex = selection.segmentIndex
                                                        pendingScrollSegmentIndex.value = selection.segmentIndex
                                                    }
                                                }
                                                isEditing = !isEditing
                                            }
                                        },
                                        enabled = transcriptEditingEnabled || emptyRecordState
                                    ) {
                                        Image(
                                            painter = painterResource(
                                                if (isEditing) R.drawable.close1 else R.drawable.edit_button
                                            ),
                                            contentDescription = if (isEditing) "EditButton" else "CloseButton",
                                            modifier = Modifier
                                                .size(24.dp)
                                                .alpha(if (transcriptEditingEnabled) 1f else 0.5f),
                                            contentScale = ContentScale.FillBounds
                                        )
                                    }
                                }
                            }
                            // A permanently disabled IconButton wrapping a 24 dp Spacer. It fills
                            // a button-sized slot between the edit and copy buttons and has no
                            // action.
                            IconButton(onClick = {}, enabled = false) {
                                Spacer(modifier = Modifier.size(24.dp))
                            }
                        }

                        // The weighted Box takes the free width and pins the language selector to
                        // its start. The template/regenerate buttons and the copy button follow at
                        // their natural widths.
                        TabIndex.AISummary -> {
                            Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.Center
                            ) {
                                if (tabIndex == TabIndex.AISummary) {
                                    // Whether the menu is open is kept in plain remembered UI
                                    // state here, not in a shared delegate, so it resets if this
                                    // branch leaves composition, for example on a tab switch.
                                    var languageMenuExpanded by remember { mutableStateOf(false) }
                                    // The language can be changed only when no language change is
                                    // already running and the record is Idle. When disabled, the
                                    // label turns TextBlack30 and taps do not open the menu.
                                    val languageEnabled = !isLanguageChanging && loadState == ProcessingStage.Idle
                                    Box(
                                        modifier = with(UiUtil) {
                                            Modifier
                                                .align(Alignment.CenterStart)
                                                .noRippleClick(languageEnabled) { languageMenuExpanded = true }
                                        }
                                    ) {
                                        Row(modifier = Modifier) {
                                            Text(
                                                text = getLanguageFullName(language),
                                                color = if (languageEnabled) TextBlack90 else TextBlack30,
                                                fontSize = 16.sp
                                            )
                                            Spacer(modifier = Modifier.width(4.dp))
                                            Image(
                                                painter = painterResource(R.drawable.ic_arrow_down),
                                                contentDescription = "Mode",
                                                modifier = Modifier.size(18.dp)
                                            )
                                        }
                                        // Menu labels come from mapping the code list through
                                        // getLanguageFullName, and the selection callback gets
                                        // back an index into the same order. The two code lists
                                        // must therefore stay identical; for example, index 3 maps
                                        // to "zh-tw" in both. The enabled state is checked again
                                        // at selection time because it can change while the menu
                                        // is open.
                                        AppDropdownMenu(
                                            languageMenuExpanded,
                                            { languageMenuExpanded = false },
                                            Modifier,
                                            listOf(
                                                "en", "es", "zh", "zh-tw", "fr", "de", "ja",
                                                "ko", "pt", "ru", "it", "th", "vi"
                                            ).map { getLanguageFullName(it) },
                                            { index ->
                                                if (!isLanguageChanging && loadState == ProcessingStage.Idle) {
                                                    val code = listOf(
                                                        "en", "es", "zh", "zh-tw", "fr", "de", "ja",
                                                        "ko", "pt", "ru", "it", "th", "vi"
                                                    )[index]
                                                    // Picking the current language only closes the menu.
                                                    // Any other code closes it and asks the view model
                                                    // to change the language.
                                                    if (code == language) {
                                                        languageMenuExpanded = false
                                                    } else {
                                                        languageMenuExpanded = false
                                                        viewModel.changeLanguage(code)
                                                    }
                                                } else {
                                                    languageMenuExpanded = false
                                                }
                                            }
                                        )
                                    }
                                }
                            }

                            val summaryEmptyText = stringResource(R.string.summary_empty)
                            // A summary counts as present only if it is non-blank and is neither
                            // the literal "(No Content)" nor the localized summary_empty text. The
                            // summary prompt below uses the same three tests, inverted.
                            val hasSummary = recordSummary.isNotBlank() &&
                                recordSummary != "(No Content)" &&
                                recordSummary != summaryEmptyText
                            // Regenerate also needs the outer controlsEnabled flag, while the
                            // template button needs only an Idle stage with no template job
                            // running.
                            val syncEnabled = hasSummary && !isProcessingTemplate && controlsEnabled
                            val templateEnabled = !isProcessingTemplate && loadState == ProcessingStage.Idle
                            // The first callback opens the template picker and the second requests
                            // a regeneration. The final argument dims the regenerate control to
                            // 0.5 alpha when syncing is not allowed.
                            RecordTemplateSyncButtons(
                                templateEnabled,
                                syncEnabled,
                                isProcessingTemplate,
                                {
                                    // The guard is checked again at tap time. The selected
                                    // template id is stored in the current back-stack entry's
                                    // saved state before navigating. The two flags are set first
                                    // so that, once the user returns, the AI summary is kept and
                                    // the tab choice is treated as user-pinned.
                                    if (!isProcessingTemplate && loadState == ProcessingStage.Idle) {
                                        navController.currentBackStackEntry?.savedStateHandle
                                            ?.set("currentTemplateId", selectedTemplateId)
                                        keepAiSummaryAfterTemplateReturn = true
                                        userPinnedTab = true
                                        navController.navigate("template")
                                    }
                                },
                                {
                                    // Regeneration does not start here. When every guard holds and
                                    // the transcript has text, it records Regenerate as the
                                    // pending pipeline action and opens the pipeline dialog, which
                                    // carries the request further.
                                    if (hasSummary && !isSyncing && !isEditing && !emptyRecordState &&
                                        !isProcessingTemplate && loadState == ProcessingStage.Idle
                                    ) {
                                        if (text.isBlank()) {
                                            ToastUtils.showCenterShort(context, R.string.app_empty_audio)
                                        } else {
                                            pendingSummaryPipelineAction.value = PendingSummaryPipelineAction.Regenerate
                                            showSummaryPipelineDialog.value = true
                                        }
                                    } else if (emptyRecordState && !isSyncing && !isEditing) {
                                        ToastUtils.showCenterShort(context, R.string.app_empty_audio)
                                    }
                                },
                                if (syncEnabled) 1f else 0.5f
                            )
                        }
                    }

                    // One copy button serves both tabs. It is disabled while editing or while
                    // controls are off, and copies whichever text the current tab shows.
                    RecordCopyActionButton(
                        controlsEnabled && !isEditing,
                        {
                            if (controlsEnabled && !isEditing) {
                                // The copied text follows the tab: the transcript text on Content
                                // and the summary string on AISummary. An analytics event names
                                // which one was copied.
                                val copyText = when (tabIndex) {
                                    TabIndex.Content -> text
                                    TabIndex.AISummary -> recordSummary
                                }
                                if (tabIndex == TabIndex.Content) {
                                    DetailAnalytics.logRecord(context, "content_copy", uid = user?.id)
                                } else {
                                    DetailAnalytics.logRecord(context, "summary_copy", uid = user?.id)
                                }
                                // The plain string is wrapped in an AnnotatedString with no
                                // styles, so the clipboard gets the text only.
                                clipboard.setText(AnnotatedString(copyText))
                            }
                        },
                        if (controlsEnabled && !isEditing) 1f else 0.5f
                    )
                }
            }
        }

        // Prompt to generate the transcript when none exists yet
        if (tabIndex == TabIndex.Content && text.isBlank() && showGeneratePrompt) {
            // This overlay covers the whole card. It appears only on the transcript tab when the
            // text is blank and the generate prompt flag is set.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Transparent),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(R.drawable.content_generate),
                        contentDescription = null,
                        modifier = Modifier.size(160.dp)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.history_alert),
                        color = TextSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // The stage label is the lowercase enum name; for example,
                    // ProcessingStage.Idle is logged as "idle". Generation is refused while
                    // syncing or while back navigation is blocked. That refusal logs reason "busy"
                    // and starts nothing, and the loading spinner follows isSyncing.
                    AppButton(
                        stringResource(R.string.content_generate_action),
                        onClick = {
                            val stage = loadState.name.lowercase(Locale.ROOT)
                            if (!isSyncing && !blocksBackNavigation) {
                                // A missing user, or one whose id renders as blank text, gives
                                // null here. That goes to the invalid-user path with a toast, and
                                // generation does not start.
                                val userIdText = user?.id?.toString()?.takeIf { it.isNotBlank() }
                                if (userIdText != null) {
                                    // The click is logged with 1 on the path that starts
                                    // generation and with 0 on both refusal paths, each refusal
                                    // carrying a reason.
                                    DetailAnalytics.logRecord(
                                        context,
                                        "content_generate_click",
                                        1,
                                        ext = mapOf("stage" to stage),
                                        uid = user?.id,
                                    )
                                    // The first transcript generation takes the user id as text
                                    // and the pipeline mode currently chosen in the selector
                                    // below.
                                    viewModel.startFirstContentGenerate(userIdText, summaryPipelineMode)
                                } else {
                                    DetailAnalytics.logRecord(
                                        context,
                                        "content_generate_click",
                                        0,
                                        ext = mapOf("stage" to stage, "reason" to "invalid_user"),
                                        uid = user?.id,
                                    )
                                    ToastUtils.showShort(context, R.string.common_invalid_user)
                                }
                            } else {
                                DetailAnalytics.logRecord(
                                    context,
                                    "content_generate_click",
                                    0,
                                    ext = mapOf("stage" to stage, "reason" to "busy"),
                                    uid = user?.id,
                                )
                            }
                        },
                        type = AppButtonType.PRIMARY,
                        loading = isSyncing,
                        fullWidth = true,
                    )
                }
            }
        }

        // Prompt to request a summary when the transcript exists but the summary is empty
        val summaryEmptyText = stringResource(R.string.summary_empty)
        // The summary prompt needs the summary tab, transcript text, a non-empty record and a
        // non-blank uploadId. It is hidden while a summary is running, whether flagged by
        // isSummarizing or by the Summarizing stage. summaryEmptyText is read again here because
        // the earlier value is local to the bottom-row branch.
        val showSummaryPrompt = tabIndex == TabIndex.AISummary &&
            text.isNotBlank() &&
            !emptyRecordState &&
            uploadId.isNotBlank() &&
            !isSummarizing &&
            loadState != ProcessingStage.Summarizing &&
            (recordSummary.isBlank() || recordSummary == "(No Content)" || recordSummary == summaryEmptyText)
        if (showSummaryPrompt) {
            // zIndex(1f) keeps this prompt above the tab content and the bottom row within the
            // stacking Box.
            Box(
                modifier = Modifier.fillMaxSize().zIndex(1f).background(Color.Transparent),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(R.drawable.content_generate),
                        contentDescription = null,
                        modifier = Modifier.size(160.dp)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.detail_alert),
                        color = TextSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // The tier check comes first: a user whose tier disallows AI chat is sent to
                    // the membership route; a missing user is checked as id 0. An allowed user
                    // starts a manual summary only when not syncing and Idle; otherwise the tap
                    // does nothing.
                    AppButton(
                        stringResource(R.string.get_summary),
                        onClick = {
                            if (!tierAllowsAiChat(user?.id ?: 0L)) {
                                navController.navigate("membership")
                            } else if (!isSyncing && loadState == ProcessingStage.Idle) {
                                viewModel.requestManualSummary(summaryPipelineMode)
                            }
                        },
                        type = AppButtonType.PRIMARY,
                        loading = isSummarizing,
                        fullWidth = true,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Picking a mode writes it back through the shared delegate, so later generate
                    // and summary requests use it. The choice is logged with source "segment".
                    SummaryPipelineModeSelector(
                        summaryPipelineMode,
                        {
                            summaryPipelineMode = it
                            logSummaryModeSelect(it, "segment")
                        }
                    )
                }
            }
        }
    }
}

/**
 * Holds the state handles for the whole detail card, plus the playback and download fields used
 * only by the bottom bar. Invoking it composes the card, then the bar, inside the caller's column.
 */
internal class RecordDetailCardContent(
    private val tabIndexDelegate: VmField<TabIndex>,
    private val showBottomActionRow: Boolean,
    private val isContentScrollDetachedByUserDelegate: VmField<Boolean>,
    private val transcriptEditingEnabled: Boolean,
    private val recordId: Long,
    private val isEditContractorDelegate: VmField<Boolean>,
    private val editedTextDelegate: VmField<String>,
    private val editingOriginalTextDelegate: VmField<String>,
    private val editingSegmentIndexDelegate: VmField<Int>,
    private val editingSpeakerIdDelegate: VmField<String?>,
    private val editingLineIndexDelegate: VmField<Int>,
    private val editingParentTextDelegate: VmField<String>,
    private val editStateDelegate: VmField<EditDialogState>,
    private val user: UserPrefs.User?,
    private val context: Context,
    private val correctionUnderlineSpans: List<CorrectionUnderlineSpan>,
    private val summaryScroll: ScrollState,
    private val summaryMindMap: SummaryMindMap?,
    private val showMindMapPreview: Boolean,
    private val textDelegate: VmField<String>,
    private val transcribeSegmentsDelegate: VmField<List<Segment>>,
    private val positionMsDelegate: MutableState<Int>,
    private val playingDelegate: MutableState<Boolean>,
    private val speedDelegate: MutableState<Float>,
    private val showGeneratePromptDelegate: VmField<Boolean>,
    private val isEditingDelegate: VmField<Boolean>,
    private val emptyRecordStateDelegate: VmField<Boolean>,
    private val isWaitLoadSegmentsDelegate: VmField<Boolean>,
    private val selectedSearchHighlightDelegate: MutableState<RecordDetailSearchSelection?>,
    private val pendingScrollSegmentIndexDelegate: MutableState<Int?>,
    private val recordSummaryDelegate: VmField<String>,
    private val loadStateDelegate: VmField<ProcessingStage>,
    private val isSummarizingDelegate: VmField<Boolean>,
    private val showMindMapFullScreenDelegate: MutableState<Boolean>,
    private val pendingSummaryScrollCharOffsetDelegate: MutableState<Int?>,
    private val aiCorrectEntryHidden: Boolean,
    private val aiCorrectLocksEdit: Boolean,
    private val controlsEnabled: Boolean,
    private val isProcessingTemplateDelegate: VmField<Boolean>,
    private val navController: NavHostController,
    private val selectedTemplateIdDelegate: VmField<Int>,
    private val keepAiSummaryAfterTemplateReturnDelegate: VmField<Boolean>,
    private val userPinnedTabDelegate: VmField<Boolean>,
    private val isSyncingDelegate: VmField<Boolean>,
    private val clipboard: ClipboardManager,
    private val isGetRecordDelegate: VmField<Boolean>,
    private val coachStepDelegate: MutableState<RecordDetailCoachStep?>,
    private val coachTargetRectDelegate: MutableState<Rect?>,
    private val viewModel: RecordDetailViewModel,
    private val uploadIdDelegate: VmField<String>,
    private val serverRecordIdDelegate: VmField<Long>,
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
) {
    // Takes the caller's ColumnScope explicitly. with(columnScope) is what makes weight and the
    // ColumnScope receiver of RecordDetailCardInner available. The card takes the height the bar
    // leaves free, and the bar keeps its natural height below it.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            with(columnScope) {
                // The card is square, transparent and flat, so it only frames the layout;
                // backgrounds come from the tab area inside.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    shape = RoundedCornerShape(0.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                ) {
                    // Forwards every handle unchanged, only renaming the MutableState holders. The
                    // mode-select logger is adapted into a lambda that adds this card's user and
                    // context to the top-level logSummaryModeSelect call.
                    RecordDetailCardInner(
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
                        positionMs = positionMsDelegate,
                        playing = playingDelegate,
                        speed = speedDelegate,
                        showGeneratePromptDelegate = showGeneratePromptDelegate,
                        isEditingDelegate = isEditingDelegate,
                        emptyRecordStateDelegate = emptyRecordStateDelegate,
                        isWaitLoadSegmentsDelegate = isWaitLoadSegmentsDelegate,
                        selectedSearchHighlight = selectedSearchHighlightDelegate,
                        pendingScrollSegmentIndex = pendingScrollSegmentIndexDelegate,
                        recordSummaryDelegate = recordSummaryDelegate,
                        loadStateDelegate = loadStateDelegate,
                        isSummarizingDelegate = isSummarizingDelegate,
                        showMindMapFullScreen = showMindMapFullScreenDelegate,
                        pendingSummaryScrollCharOffset = pendingSummaryScrollCharOffsetDelegate,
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
                        coachStep = coachStepDelegate,
                        coachTargetRect = coachTargetRectDelegate,
                        viewModel = viewModel,
                        uploadIdDelegate = uploadIdDelegate,
                        serverRecordIdDelegate = serverRecordIdDelegate,
                        isLanguageChangingDelegate = isLanguageChangingDelegate,
                        languageDelegate = languageDelegate,
                        pendingSummaryPipelineAction = pendingSummaryPipelineActionDelegate,
                        showSummaryPipelineDialog = showSummaryPipelineDialogDelegate,
                        blocksBackNavigation = blocksBackNavigation,
                        summaryPipelineModeDelegate = summaryPipelineModeDelegate,
                        logSummaryModeSelect = { mode, source -> logSummaryModeSelect(user, context, mode, source) },
                    )
                }
            }
            // 底部播放/下载栏：左右与底部各留 16.dp
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Outside a delegated local, the VmField is read by calling getValue with this
                // instance and the property reference. A path that trims to empty, such as "  ",
                // becomes null and falls back to playerCardFallbackPathDelegate.
                val path = filePathDelegate.getValue(this@RecordDetailCardContent, ::filePathDelegate)
                val pathForPlayer = path?.trim()?.takeIf { it.isNotEmpty() }
                    ?: playerCardFallbackPathDelegate.getValue(this@RecordDetailCardContent, ::playerCardFallbackPathDelegate)
                // 仅下载中或已暂停的任务才显示下载进度
                val activeTaskForCard = downloadTaskListDelegate.value.find { it.recordingId == recordId }
                    ?.takeIf { it.state == DownloadState.Downloading || it.state == DownloadState.Paused }
                // Priority goes from a playable path, to an active download, to the download
                // prompt. A usable path shows Playback even if a task is still downloading; if the
                // fallback path is blank too, the mode depends on whether a Downloading or Paused
                // task exists.
                val bottomMode: RecordDetailPlaybackBottomMode = when {
                    !pathForPlayer.isNullOrBlank() -> RecordDetailPlaybackBottomMode.Playback
                    activeTaskForCard != null -> RecordDetailPlaybackBottomMode.Downloading
                    else -> RecordDetailPlaybackBottomMode.NeedDownload
                }
                // The setters are wrapped in remember so the bar sees stable lambda instances
                // across recompositions. Unkeyed ones write straight into this card's MutableState
                // holders, while keyed ones are rebuilt when the user, view model, context or
                // recordId they capture changes.
                RecordDetailPlaybackBottom(
                    mode = bottomMode,
                    downloadTask = activeTaskForCard,
                    isPresigning = isPresigningAudioDownload,
                    filePath = pathForPlayer.orEmpty(),
                    mediaPlayer = mediaPlayerDelegate.value,
                    onMediaPlayer = remember { { v: MediaPlayer? -> mediaPlayerDelegate.value = v } },
                    playing = playingDelegate.value,
                    onPlaying = remember { { v: Boolean -> playingDelegate.value = v } },
                    positionMs = positionMsDelegate.value,
                    onPosition = remember { { v: Int -> positionMsDelegate.value = v } },
                    durationMs = durationMsDelegate.value,
                    onDuration = remember { { v: Int -> durationMsDelegate.value = v } },
                    speed = speedDelegate.value,
                    onSpeed = remember { { v: Float -> speedDelegate.value = v } },
                    controlsEnabled = controlsEnabled,
                    isEditing = isEditingDelegate.getValue(this@RecordDetailCardContent, ::isEditingDelegate),
                    onWaveformScrubbingChanged = remember { { scrubbing: Boolean -> isWaveformScrubbingDelegate.value = scrubbing } },
                    seekMsOnFirstPrepared = pendingSeekMsOnFirstPlayDelegate.value,
                    onConsumedSeekMsOnFirstPrepared = remember(pendingSeekMsOnFirstPlayDelegate) {
                        { pendingSeekMsOnFirstPlayDelegate.value = null }
                    },
                    waveformLoadScope = viewModel.viewModelScope,
                    onDownloadClick = remember(user, viewModel) {
                        {
                            // The user id is narrowed to Int for the download request, and a
                            // missing user becomes 0.
                            val userId = user?.id?.toInt() ?: 0
                            viewModel.startAudioDownload(userId)
                        }
                    },
                    onPauseDownload = remember(recordId) { { DownloadManager.pauseDownload(recordId) } },
                    onResumeDownload = remember(context, recordId) {
                        {
                            // Resuming checks connectivity first and shows a no-network toast
                            // instead of resuming while offline; pausing has no such check.
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                DownloadManager.resumeDownload(recordId)
                            } else {
                                ToastUtils.showShort(context, R.string.download_no_network_tip)
                            }
                        }
                    },
                    onCancelDownload = remember(viewModel, recordId) {
                        {
                            // Cancel stops any pending presign in the view model before cancelling
                            // this record's task in DownloadManager.
                            viewModel.cancelAudioDownloadPresign()
                            DownloadManager.cancelDownload(recordId)
                        }
                    }
                )
            }
    }
}
