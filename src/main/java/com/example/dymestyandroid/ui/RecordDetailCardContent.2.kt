package com.example.dymestyandroid.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineSpan
import com.example.dymestyandroid.ui.aicorrect.RecordDetailCoachStep
import com.example.dymestyandroid.ui.recorddetail.PendingSummaryPipelineAction
import com.example.dymestyandroid.ui.recorddetail.RecordDetailPlaybackBottom
import com.example.dymestyandroid.ui.recorddetail.RecordDetailPlaybackBottomMode
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.ToastUtils

/**
 * Column content for the record detail screen: a weighted card with the tabs and text, then the
 * playback or download bar. It must be invoked as the content of a Column, because it uses
 * ColumnScope.weight. Fields ending in Delegate are read or written on each use, so the values
 * they hold are never stored here.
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
    private val editingSpeakerIdDelegate: VmField<String>,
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
    private val loadStateDelegate: VmField<ProcessingStage?>,
    private val isSummarizingDelegate: VmField<Boolean>,
    private val showMindMapFullScreenDelegate: MutableState<Boolean>,
    private val pendingSummaryScrollCharOffsetDelegate: MutableState<Int?>,
    private val aiCorrectEntryHidden: Boolean,
    private val aiCorrectLocksEdit: Boolean,
    private val controlsEnabled: Boolean,
    private val isProcessingTemplateDelegate: VmField<Boolean>,
    private val navController: NavHostController,
    private val selectedTemplateIdDelegate: VmField<Int?>,
    private val keepAiSummaryAfterTemplateReturnDelegate: VmField<Boolean>,
    private val userPinnedTabDelegate: VmField<Boolean>,
    private val isSyncingDelegate: VmField<Boolean>,
    private val clipboard: ClipboardManager,
    private val isGetRecordDelegate: VmField<Boolean>,
    private val coachStepDelegate: MutableState<RecordDetailCoachStep?>,
    private val coachTargetRectDelegate: MutableState<Rect?>,
    private val viewModel: RecordDetailViewModel,
    private val uploadIdDelegate: VmField<String?>,
    private val serverRecordIdDelegate: VmField<Long?>,
    private val isLanguageChangingDelegate: VmField<Boolean>,
    private val languageDelegate: VmField<String?>,
    private val pendingSummaryPipelineActionDelegate: MutableState<PendingSummaryPipelineAction?>,
    private val showSummaryPipelineDialogDelegate: MutableState<Boolean>,
    private val blocksBackNavigation: Boolean,
    private val summaryPipelineModeDelegate: VmField<String?>,
    private val isPresigningAudioDownload: Boolean,
    private val pendingSeekMsOnFirstPlayDelegate: MutableState<Int?>,
    private val filePathDelegate: VmField<String?>,
    private val playerCardFallbackPathDelegate: VmField<String>,
    private val downloadTaskListDelegate: State<List<DownloadTaskInfo>>,
    private val mediaPlayerDelegate: MutableState<MediaPlayer?>,
    private val durationMsDelegate: MutableState<Int>,
    private val isWaveformScrubbingDelegate: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    // Called by the enclosing Column with its scope; the card and the bar are emitted into that
    // column in this order.
    @Composable
    override fun invoke(columnScope: ColumnScope) {
            // weight is only in scope on ColumnScope, hence the explicit receiver; the Box below
            // still lands in the same column, after the card.
            with(columnScope) {
                // weight(1f) gives the card all height left after the bottom bar is measured, so
                // the bar keeps its own height and sits at the bottom.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    shape = RoundedCornerShape(0.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                ) {
                    // Delegates are passed unread, so the inner composable reads and writes each
                    // field itself rather than getting a snapshot taken here.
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
                        summaryPipelineModeDelegate = summaryPipelineModeDelegate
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
                // The delegates are plain constructor values, not `by` properties, so each read
                // calls getValue by hand with this instance and the matching property reference.
                val path = filePathDelegate.getValue(this@RecordDetailCardContent, ::filePathDelegate)
                // A path that is null, empty or only whitespace falls back to the fallback path,
                // e.g. "  " trims to "" and is replaced; the fallback itself may still be blank.
                val pathForPlayer = path?.trim()?.takeIf { it.isNotEmpty() }
                    ?: playerCardFallbackPathDelegate.getValue(this@RecordDetailCardContent, ::playerCardFallbackPathDelegate)
                // 仅下载中或已暂停的任务才显示下载进度
                val activeTaskForCard = downloadTaskListDelegate.value.find { it.recordingId == recordId }
                    ?.takeIf { it.state == DownloadState.Downloading || it.state == DownloadState.Paused }
                // Order matters: a usable path always wins, so a record whose file exists shows
                // playback even while a download task for it is still running.
                val bottomMode: RecordDetailPlaybackBottomMode = when {
                    // isNullOrBlank also covers a blank fallback path, which then drops through to
                    // the download modes.
                    !pathForPlayer.isNullOrBlank() -> RecordDetailPlaybackBottomMode.Playback
                    // A task in any state other than Downloading or Paused is filtered out above
                    // and ends here as NeedDownload.
                    activeTaskForCard != null -> RecordDetailPlaybackBottomMode.Downloading
                    else -> RecordDetailPlaybackBottomMode.NeedDownload
                }
                // The setter lambdas are remembered so their identity stays stable across
                // recompositions. Those without keys are created once and keep writing to the
                // MutableState objects seen on first composition.
                RecordDetailPlaybackBottom(
                    mode = bottomMode,
                    activeTaskForCard = activeTaskForCard,
                    isPresigning = isPresigningAudioDownload,
                    pathForPlayer = pathForPlayer,
                    mediaPlayer = mediaPlayerDelegate.value,
                    onMediaPlayerChange = remember { { v: MediaPlayer? -> mediaPlayerDelegate.value = v } },
                    playing = playingDelegate.value,
                    onPlayingChange = remember { { v: Boolean -> playingDelegate.value = v } },
                    positionMs = positionMsDelegate.value,
                    onPositionChange = remember { { v: Int -> positionMsDelegate.value = v } },
                    durationMs = durationMsDelegate.value,
                    onDurationChange = remember { { v: Int -> durationMsDelegate.value = v } },
                    speed = speedDelegate.value,
                    onSpeedChange = remember { { v: Float -> speedDelegate.value = v } },
                    speedControlEnabled = controlsEnabled,
                    waveformInteractionDisabled = isEditingDelegate.getValue(this@RecordDetailCardContent, ::isEditingDelegate),
                    onWaveformScrubbingChange = remember { { scrubbing: Boolean -> isWaveformScrubbingDelegate.value = scrubbing } },
                    pendingSeekMsOnFirstPlay = pendingSeekMsOnFirstPlayDelegate.value,
                    onPendingSeekMsOnFirstPlayCleared = remember(pendingSeekMsOnFirstPlayDelegate) {
                        { pendingSeekMsOnFirstPlayDelegate.value = null }
                    },
                    mediaUseScope = viewModel.viewModelScope,
                    onStartAudioDownload = remember(user, viewModel) {
                        {
                            // A missing user is passed as 0, and the id is narrowed with toInt
                            // before the download starts.
                            val userId = user?.id?.toInt() ?: 0
                            // The view model starts the download with this user id.
                            viewModel.startAudioDownload(userId)
                        }
                    },
                    onPauseAudioDownload = remember(recordId) { { DownloadManager.pauseDownload(recordId) } },
                    onResumeAudioDownload = remember(context, recordId) {
                        {
                            // Resume is allowed only with a network; otherwise a toast is shown
                            // and the task is left as it was. Pause has no such check.
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                DownloadManager.resumeDownload(recordId)
                            } else {
                                ToastUtils.showShort(context, R.string.download_no_network_tip)
                            }
                        }
                    },
                    onCancelAudioDownloadPresign = remember(viewModel, recordId) {
                        {
                            // The presign request is cancelled first and the manager task second,
                            // so one cancel works whether the download is still presigning or
                            // already queued.
                            viewModel.cancelAudioDownloadPresign()
                            DownloadManager.cancelDownload(recordId)
                        }
                    }
                )
            }
    }
}
