package com.example.dymestyandroid.ui

import android.content.Context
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.example.dymestyandroid.ui.recorddetail.RecordDetailSummaryTab
import com.example.dymestyandroid.ui.recorddetail.RecordDetailTranscriptTab
import com.example.dymestyandroid.ui.recorddetail.SummaryPipelineModeSelector
import com.example.dymestyandroid.ui.theme.ColorECEBFF
import com.example.dymestyandroid.ui.theme.TextBlack30
import com.example.dymestyandroid.ui.theme.TextBlack90
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel
import com.example.dymestyandroid.utils.ToastUtils
import com.example.dymestyandroid.utils.tierAllowsAiChat
import java.util.Locale

/**
 * Card body of the record detail screen: the transcript / summary tab, the bottom action row
 * and the empty-state prompts layered above it.
 */
@Composable
internal fun ColumnScope.RecordDetailCardContent(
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
    transcribeSegmentsDelegate: VmField<List<Segment>?>,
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
    coachTargetRect: MutableState<Rect>,
    viewModel: RecordDetailViewModel,
    uploadIdDelegate: VmField<String>,
    serverRecordIdDelegate: VmField<Long?>,
    isLanguageChangingDelegate: VmField<Boolean>,
    languageDelegate: VmField<String>,
    pendingSummaryPipelineAction: MutableState<PendingSummaryPipelineAction>,
    showSummaryPipelineDialog: MutableState<Boolean>,
    blocksBackNavigation: Boolean,
    summaryPipelineModeDelegate: VmField<String>,
    logSummaryModeSelect: (mode: String, source: String) -> Unit,
) {
    // The vars write back through their delegates, so assignments in the callbacks below update
    // the shared state.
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

    val tabGradient = listOf(
        ColorECEBFF,
        Color.White
    )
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

    Box(modifier = headerBase)
    {
        Column(modifier = Modifier.fillMaxSize()) {
            // The tab content takes all the height left over after the bottom action row.
            Box(modifier = headerGradient.fillMaxWidth().weight(1f)) {
                when (tabIndex) {
                    TabIndex.Content -> {
                        RecordDetailTranscriptTab(
                            text = text,
                            segments = transcribeSegments,
                            positionMs = positionMs.value,
                            playing = playing.value,
                            speed = speed.value,
                            contentScrollDetachedByUser = isContentScrollDetachedByUser,
                            onContentScrollDetachedByUserChange = { isContentScrollDetachedByUser = it },
                            showGeneratePrompt = showGeneratePrompt,
                            isEditing = isEditing,
                            transcriptEditingEnabled = transcriptEditingEnabled,
                            emptyState = emptyRecordState,
                            isWaiting = isWaitLoadSegments,
                            recordId = recordId,
                            onEditContractorChange = { isEditContractor = it },
                            onEditedTextChange = { editedText = it },
                            onEditingOriginalTextChange = { editingOriginalText = it },
                            onEditingSegmentIndexChange = { editingSegmentIndex = it },
                            onEditingSpeakerIdChange = { editingSpeakerId = it },
                            onEditingLineIndexChange = { editingLineIndex = it },
                            onEditingParentTextChange = { editingParentText = it },
                            onEditStateChange = { editState = it },
                            onTranscriptEditAction = { editKind, section ->
                                DetailAnalytics.logRecord(
                                    context,
                                    "transcript_edit_click",
                                    params = mapOf(
                                        "edit_kind" to editKind,
                                        "section" to section.toString(),
                                    ),
                                    userId = user?.id,
                                )
                            },
                            selectedSearchHighlight = selectedSearchHighlight.value,
                            pendingScrollSegmentIndex = pendingScrollSegmentIndex.value,
                            onConsumePendingScrollSegmentIndex = { pendingScrollSegmentIndex.value = null },
                            correctionUnderlineSpans = correctionUnderlineSpans,
                        )
                    }

                    TabIndex.AISummary -> {
                        RecordDetailSummaryTab(
                            summary = recordSummary,
                            loadState = loadState,
                            isSummarizing = isSummarizing,
                            summaryScroll = summaryScroll,
                            summaryMindMap = summaryMindMap,
                            showMindMapPreview = showMindMapPreview,
                            onMindMapClick = { showMindMapFullScreen.value = true },
                            selectedSearchHighlight = selectedSearchHighlight.value,
                            pendingScrollCharOffset = pendingSummaryScrollCharOffset.value,
                            onConsumePendingScrollOffset = {
                                pendingSummaryScrollCharOffset.value = null
                            },
                        )
                    }
                }
            }

            if (showBottomActionRow) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    when (tabIndex) {
                        TabIndex.Content -> {
                            // The AI-correct entry is hidden entirely for empty recordings, blank
                            // text, an upload in progress, or before the record has been fetched.
                            val showAiCorrect = !aiCorrectEntryHidden &&
                                !emptyRecordState &&
                                text.isNotBlank() &&
                                loadState != ProcessingStage.Uploading &&
                                isGetRecord
                            if (showAiCorrect) {
                                // Once visible, the entry is enabled only when the load state is
                                // idle and AI correction does not lock editing. Otherwise it stays
                                // on screen, dimmed to 0.45.
                                val aiCorrectEnabled = loadState == ProcessingStage.Idle && !aiCorrectLocksEdit
                                val highlightAiCorrect = coachStep.value == RecordDetailCoachStep.AiCorrect
                                Box(
                                    modifier = Modifier
                                        // Reports this entry's bounds to the feature coach overlay
                                        .onGloballyPositioned { coords ->
                                            if (coachStep.value == RecordDetailCoachStep.AiCorrect) {
                                                // Both the AI-correct entry and the edit button
                                                // write to the same coach rectangle, so each one
                                                // reports its bounds only while its own coach step
                                                // is active. Otherwise the last one laid out would
                                                // overwrite the other's target.
                                                coachTargetRect.value = coords.boundsInRoot()
                                            }
                                        }
                                        .then(
                                            if (highlightAiCorrect) {
                                                // The highlight adds outer padding around the chip,
                                                // so the entry grows and the row shifts while this
                                                // coach step is shown.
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
                                            // The border comes before the background in the chain,
                                            // so it is drawn over the white fill. Padding comes
                                            // after the click modifier, so the padded area is also
                                            // clickable.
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
                                                    // The coach step is cleared first, so tapping the
                                                    // highlighted entry also dismisses the coach before
                                                    // navigating.
                                                    coachStep.value = null
                                                    // Transcript edit mode is turned off before leaving
                                                    // for AI correction.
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
                            Spacer(modifier = Modifier.weight(1f))

                            val highlightEdit = coachStep.value == RecordDetailCoachStep.Edit
                            Box(
                                modifier = Modifier
                                    .onGloballyPositioned { coords ->
                                        if (coachStep.value == RecordDetailCoachStep.Edit) {
                                            // Reported only during the edit coach step, so it
                                            // never replaces the rectangle set by the AI-correct
                                            // entry.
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
                                // The highlighted variant uses a plain clickable box and the
                                // normal one uses an IconButton, but both handlers have the same
                                // body, so a change to one must be copied to the other.
                                if (highlightEdit) {
                                    Box(
                                        modifier = with(UiUtil) {
                                            Modifier
                                                .size(27.dp)
                                                .background(Color.White, CircleShape)
                                                .border(2.dp, CoachHighlightBlue, CircleShape)
                                                .noRippleClick(transcriptEditingEnabled) {
                                                    // A disabled edit tap gives feedback only for an
                                                    // empty recording; other disabled cases stay silent.
                                                    if (!transcriptEditingEnabled) {
                                                        if (emptyRecordState) {
                                                            ToastUtils.showCenterShort(context, R.string.app_empty_audio)
                                                        }
                                                    } else {
                                                        // The search selection is applied only when entering
                                                        // edit mode. A transcript hit with a non-negative
                                                        // segment index sets the segment to edit and queues
                                                        // a scroll to it; a summary hit or a negative index
                                                        // leaves both untouched.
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
                                                        // The flip runs after the selection is applied, so
                                                        // the edit state first sees the chosen segment and
                                                        // the pending scroll.
                                                        isEditing = !isEditing
                                                    }
                                                }
                                        },
                                        contentAlignment = Alignment.Center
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
                                } else {
                                    IconButton(
                                        onClick = {
                                            if (!transcriptEditingEnabled) {
                                                if (emptyRecordState) {
                                                    ToastUtils.showCenterShort(context, R.string.app_empty_audio)
                                                }
                                            } else {
                                                // Same rule as the highlighted variant: only a
                                                // transcript search hit with a non-negative segment
                                                // index moves editing and scrolling to that segment.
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
                                        enabled = transcriptEditingEnabled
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
                            // A disabled icon button holding an empty 24dp spacer reserves a slot
                            // after the edit button.
                            IconButton(onClick = {}, enabled = false) {
                                Spacer(modifier = Modifier.size(24.dp))
                            }
                        }

                        TabIndex.AISummary -> {
                            // This weighted box takes the free width, pushing the template, sync
                            // and copy controls to the end of the row.
                            Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.Center
                            ) {
                                if (tabIndex == TabIndex.AISummary) {
                                    // The menu state is remembered inside the AISummary branch, so
                                    // it resets to closed whenever the tab leaves composition.
                                    var languageMenuExpanded by remember { mutableStateOf(false) }
                                    // The language control is usable only when no language change
                                    // is running and the load state is idle. Otherwise its label
                                    // is dimmed.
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
                                        // The menu rows and the selection handler build the same
                                        // list of codes, so both lists must keep the same order;
                                        // the picked index is mapped back to a code by position.
                                        // Availability can change while the menu is open, so the
                                        // idle and not-changing check is repeated at selection
                                        // time, and a blocked pick only closes the menu.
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
                                                    // Picking the language already in use only closes
                                                    // the menu, so the same language is never requested
                                                    // twice.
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
                            // A summary counts as present only when it is non-blank and is neither
                            // the literal "(No Content)" nor the localized empty-summary text. The
                            // summary prompt below uses the same three checks, so both must stay
                            // in sync.
                            val hasSummary = recordSummary.isNotBlank() &&
                                recordSummary != "(No Content)" &&
                                recordSummary != summaryEmptyText
                            // This flag only decides the dimming of the sync control. The click
                            // handler applies the full set of checks itself.
                            val syncEnabled = hasSummary && !isProcessingTemplate && controlsEnabled
                            val templateEnabled = !isProcessingTemplate && loadState == ProcessingStage.Idle
                            RecordTemplateSyncButtons(
                                templateEnabled,
                                syncEnabled,
                                isProcessingTemplate,
                                {
                                    // The checks are repeated at click time because the enabled
                                    // flag comes from the last composition.
                                    if (!isProcessingTemplate && loadState == ProcessingStage.Idle) {
                                        // The current template id is stored on the current back
                                        // stack entry before navigating, so it sits on the entry
                                        // the template destination is pushed over.
                                        navController.currentBackStackEntry?.savedStateHandle
                                            ?.set("currentTemplateId", selectedTemplateId)
                                        // Both flags are set before leaving, so they are already
                                        // in place when this screen is shown again.
                                        keepAiSummaryAfterTemplateReturn = true
                                        userPinnedTab = true
                                        navController.navigate("template")
                                    }
                                },
                                {
                                    // Regeneration needs a summary, an idle load state, and no
                                    // sync, edit or template work in progress. When it is blocked,
                                    // only an empty recording gets feedback; every other blocked
                                    // case stays silent.
                                    if (hasSummary && !isSyncing && !isEditing && !emptyRecordState &&
                                        !isProcessingTemplate && loadState == ProcessingStage.Idle
                                    ) {
                                        // Regeneration also needs a transcript, so a blank text
                                        // shows the empty-audio toast instead of opening the
                                        // dialog.
                                        if (text.isBlank()) {
                                            ToastUtils.showCenterShort(context, R.string.app_empty_audio)
                                        } else {
                                            // The pending action is set before the dialog is
                                            // shown, so the dialog always sees Regenerate when it
                                            // opens.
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

                    // Placed after the tab-specific controls, so copy is the last item in the row
                    // on both tabs.
                    RecordCopyActionButton(
                        controlsEnabled && !isEditing,
                        {
                            // The checks are repeated at click time. The copied text follows the
                            // active tab: the transcript on Content and the summary on AISummary.
                            if (controlsEnabled && !isEditing) {
                                val copyText = when (tabIndex) {
                                    TabIndex.Content -> text
                                    TabIndex.AISummary -> recordSummary
                                }
                                if (tabIndex == TabIndex.Content) {
                                    DetailAnalytics.logRecord(context, "content_copy", userId = user?.id)
                                } else {
                                    DetailAnalytics.logRecord(context, "summary_copy", userId = user?.id)
                                }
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
            // Declared after the column, so this full-size transparent box draws over the
            // transcript tab.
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
                    AppButton(
                        stringResource(R.string.content_generate_action),
                        onClick = {
                            val stage = loadState.name.lowercase(Locale.ROOT)
                            if (!isSyncing && !blocksBackNavigation) {
                                // A null user, or an id that turns into a blank string, is treated
                                // as invalid. It is logged with result 0 and reason
                                // "invalid_user", a toast is shown, and generation is not started.
                                val userIdText = user?.id?.toString()?.takeIf { it.isNotBlank() }
                                if (userIdText != null) {
                                    DetailAnalytics.logRecord(
                                        context,
                                        "content_generate_click",
                                        1,
                                        params = mapOf("stage" to stage),
                                        userId = user?.id,
                                    )
                                    // Generation starts only on this path, logged with result 1
                                    // and the lowercased stage.
                                    viewModel.startFirstContentGenerate(userIdText, summaryPipelineMode)
                                } else {
                                    DetailAnalytics.logRecord(
                                        context,
                                        "content_generate_click",
                                        0,
                                        params = mapOf("stage" to stage, "reason" to "invalid_user"),
                                        userId = user?.id,
                                    )
                                    ToastUtils.showShort(context, R.string.common_invalid_user)
                                }
                            } else {
                                DetailAnalytics.logRecord(
                                    context,
                                    "content_generate_click",
                                    0,
                                    params = mapOf("stage" to stage, "reason" to "busy"),
                                    userId = user?.id,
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
        // The prompt appears only on the summary tab when a transcript and an upload id exist, no
        // summary work is running, and the summary is blank or one of the two placeholder texts.
        val showSummaryPrompt = tabIndex == TabIndex.AISummary &&
            text.isNotBlank() &&
            !emptyRecordState &&
            uploadId.isNotBlank() &&
            !isSummarizing &&
            loadState != ProcessingStage.Summarizing &&
            (recordSummary.isBlank() || recordSummary == "(No Content)" || recordSummary == summaryEmptyText)
        if (showSummaryPrompt) {
            // This box is declared after the column and has a higher zIndex, so it covers the
            // summary tab content.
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
                    SummaryPipelineModeSelector(
                        summaryPipelineMode,
                        {
                            // The new mode is stored before it is logged, with the source
                            // "segment".
                            summaryPipelineMode = it
                            logSummaryModeSelect(it, "segment")
                        }
                    )
                }
            }
        }
    }
}
