/*
 * Renders the body of a translation-history detail screen. From top to bottom it shows a metadata
 * row, a three-tab selector with an animated underline, an AI card whose content follows the
 * selected tab, summary actions on the summary tab, a playback or download bar, and a floating AI
 * chat orb. RecordHistoryTabContent is built once with values and shared state holders, then
 * invoked as a composable with the scaffold padding. Tab clicks write selectedItem, which both the
 * underline and the card panel read, and the summary regenerate action only sets
 * pendingSummaryPipelineAction and showSummaryPipelineDialog for other code to act on.
 * RecordHistoryAiSummaryPanel forwards everything to RecordHistoryScreenAppCardContent and
 * supplies the summary request, which waits on uiState when the detail has no operation id yet.
 */
package com.example.dymestyandroid.ui

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.first
import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.layout.ColumnScope
import android.content.Context
import android.media.MediaPlayer
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.api.TranslationHistoryDetailDto
import com.example.dymestyandroid.service.FloatingAiChatOverlay
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.FloatingAiChatOrbOverlay
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.recorddetail.PendingSummaryPipelineAction
import com.example.dymestyandroid.ui.recorddetail.RecordDetailPlaybackBottom
import com.example.dymestyandroid.ui.recorddetail.RecordDetailPlaybackBottomMode
import com.example.dymestyandroid.ui.theme.Color7B7B7B
import com.example.dymestyandroid.ui.theme.ColorEBEBEB
import com.example.dymestyandroid.ui.theme.SwitchOffColor
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.RecordHistoryUiState
import com.example.dymestyandroid.ui.viewmodel.RecordHistoryViewModel
import com.example.dymestyandroid.utils.DurationFormatter
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.ToastUtils
import com.example.dymestyandroid.utils.tierAllowsAiChat
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/**
 * Holds a snapshot of plain values plus live state holders for one composition. The MutableState
 * fields are written from click handlers here, and the owner of those holders sees the changes on
 * its next recomposition.
 */
internal class RecordHistoryTabContent(
    private val routeTargetId: Long?,
    private val detail: TranslationHistoryDetailDto?,
    private val user: UserPrefs.User?,
    private val navController: NavHostController,
    private val selectedItem: MutableState<TabRowClickable>,
    private val activity: ComponentActivity,
    private val context: Context,
    private val historySummaryEnabled: Boolean,
    private val regenerateSummaryEnabled: Boolean,
    private val summaryControlsBusy: Boolean,
    private val clipboard: ClipboardManager,
    private val listDurText: String?,
    private val localAudioPath: String?,
    private val activeTranslationDownload: DownloadTaskInfo?,
    private val listRow: List<Pair<Int, String>>,
    private val listClickSelected: List<String>,
    private val composeExistingSummary: Boolean,
    private val normalizedSummary: String?,
    private val summaryPanelVisible: Boolean,
    private val summaryStreamingNow: Boolean,
    private val summaryRaw: String?,
    private val summaryBodyScroll: ScrollState,
    private val translationBodyScroll: ScrollState,
    private val contentBodyScroll: ScrollState,
    private val haveGetSummaryState: MutableState<Boolean>,
    private val summaryPipelineMode: MutableState<String>,
    private val viewModel: RecordHistoryViewModel,
    private val historyId: Long?,
    private val scope: CoroutineScope,
    private val uiState: State<RecordHistoryUiState>,
    private val summaryPlaceholderScroll: ScrollState,
    private val selectedTemplateId: MutableIntState,
    private val pendingSummaryPipelineAction: MutableState<PendingSummaryPipelineAction?>,
    private val showSummaryPipelineDialog: MutableState<Boolean>,
    private val historyDownloadId: Long?,
) {

    // Lays the screen out inside a full-size Box so the AI chat orb can be stacked over the column
    // content. The padding values are applied before anything else, so no child draws under the
    // scaffold bars.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        val rowPadding = 20.dp
        val lineHeight = 2.dp
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = rowPadding),
            ) {
                Spacer(modifier = Modifier.height(pageContentTopSpacing))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair is a drawable resource id and its label. SpaceBetween spreads them
                    // across the full width, so with three entries the middle one sits centred.
                    listRow.forEach { (leftResId, text) ->
                        UiUtil.FirstIconAfterText(
                            image = leftResId,
                            content = text,
                            fontSize = 12,
                            fontWeight = FontWeight.SemiBold,
                            fontColor = SwitchOffColor,
                        )
                    }
                }
                UiUtil.RowLine(ColorEBEBEB, 20)

                val density = LocalDensity.current
                // Maps each tab index to its measured left offset and width in Dp. It is
                // remembered so measurements survive recomposition, and it is a state map, so a
                // write after layout recomposes this block and retargets the underline.
                val tabPositions = remember { mutableStateMapOf<Int, Pair<Dp, Dp>>() }
                // This index mapping must match the one used when building the tabs below (0
                // translation, 1 content, anything else summary). If they differ, the underline
                // slides under the wrong label.
                val selectedIndex = when (selectedItem.value) {
                    TabRowClickable.AITranslation -> 0
                    TabRowClickable.Content -> 1
                    TabRowClickable.AISummary -> 2
                }
                // Before the first layout pass there is no entry for the selected index, so the
                // target is 0dp wide and the underline is not drawn until a measurement arrives.
                val selectedMetrics = tabPositions[selectedIndex] ?: (0.dp to 0.dp)
                // Non-finite Dp values fall back to 0dp, so a bad measurement can never reach the
                // offset and width modifiers.
                val targetLeft = if (selectedMetrics.first.value.isFinite()) selectedMetrics.first else 0.dp
                val targetWidth = if (selectedMetrics.second.value.isFinite()) selectedMetrics.second else 0.dp
                // Left offset and width use the same spring, so both move together when the
                // selection changes and the underline stretches from one label to the other.
                val leftX by animateDpAsState(
                    targetValue = targetLeft,
                    animationSpec = spring(dampingRatio = 0.82f, stiffness = 380f),
                    label = "recordHistoryTabIndicatorX",
                )
                val indicatorWidth by animateDpAsState(
                    targetValue = targetWidth,
                    animationSpec = spring(dampingRatio = 0.82f, stiffness = 380f),
                    label = "recordHistoryTabIndicatorW",
                )

                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each label gets its tab by position. Index 2 and any higher index all
                        // select the summary tab.
                        listClickSelected.forEachIndexed { index, text ->
                            val nextItem = when (index) {
                                0 -> TabRowClickable.AITranslation
                                1 -> TabRowClickable.Content
                                else -> TabRowClickable.AISummary
                            }
                            val isChecked = nextItem == selectedItem.value
                            // Measures this label after layout so the underline can match its
                            // position and width.
                            Column(
                                modifier = Modifier.onGloballyPositioned { coordinates ->
                                    val leftPx = coordinates.positionInParent().x
                                    val widthPx = coordinates.size.width.toFloat()
                                    // Measurements with a zero width or a non-finite value are
                                    // logged and dropped, so a transient layout state leaves the
                                    // last good position in place.
                                    if (
                                        leftPx.isFinite() && !leftPx.isNaN() &&
                                        widthPx.isFinite() && !widthPx.isNaN() &&
                                        widthPx > 0f
                                    ) {
                                        val leftDp = with(density) { leftPx.toDp() }
                                        val widthDp = with(density) { widthPx.toDp() }
                                        if (leftDp.value.isFinite() && widthDp.value.isFinite() && widthDp > 0.dp) {
                                            // Writing to the state map triggers recomposition, and
                                            // the animated values then move to the new target.
                                            tabPositions[index] = leftDp to widthDp
                                        } else {
                                            Timber.tag("RecordHistoryScreen").w(
                                                "skip invalid tab metrics(Dp) index=$index left=$leftDp width=$widthDp",
                                            )
                                        }
                                    } else {
                                        Timber.tag("RecordHistoryScreen").w(
                                            "skip invalid tab metrics index=$index leftPx=$leftPx widthPx=$widthPx",
                                        )
                                    }
                                },
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    text = text,
                                    modifier = with(UiUtil) {
                                        // The click only changes selectedItem. The underline, the
                                        // label colours, the card content and the action row all
                                        // recompose from that single write.
                                        Modifier.noRippleClick {
                                            selectedItem.value = nextItem
                                        }
                                    },
                                    color = if (isChecked) Color.Black else Color7B7B7B,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    // A fixed-height track under the labels. The indicator inside it is shifted by
                    // the animated offset rather than laid out per tab.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(lineHeight),
                    ) {
                        // Skips drawing while the width is still 0dp, which avoids a zero-width
                        // box during the first frame and during the animation from zero.
                        if (indicatorWidth > 0.dp) {
                            Box(
                                modifier = Modifier
                                    .offset(x = leftX)
                                    .width(indicatorWidth)
                                    .height(lineHeight)
                                    .background(Color.Black),
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(15.dp))
                // The weight(1f) works because this runs in the Column's scope. The card takes all
                // remaining height, which pushes the summary actions and playback bar to the
                // bottom.
                val aiContentCardModifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp)
                    .weight(1f)
                AppCard(
                    modifier = aiContentCardModifier,
                ) {
                    // The panel receives selectedItem itself, not a derived value, so it switches
                    // content on the same write that moves the underline.
                    RecordHistoryAiSummaryPanel(
                        composeExistingSummary = composeExistingSummary,
                        normalizedSummary = normalizedSummary,
                        summaryPanelVisible = summaryPanelVisible,
                        summaryStreamingNow = summaryStreamingNow,
                        summaryRaw = summaryRaw,
                        summaryBodyScroll = summaryBodyScroll,
                        selectedItem = selectedItem,
                        translationBodyScroll = translationBodyScroll,
                        detail = detail,
                        contentBodyScroll = contentBodyScroll,
                        haveGetSummaryState = haveGetSummaryState,
                        summaryControlsBusy = summaryControlsBusy,
                        summaryPipelineMode = summaryPipelineMode,
                        viewModel = viewModel,
                        historyId = historyId,
                        scope = scope,
                        uiState = uiState,
                        context = context,
                        summaryPlaceholderScroll = summaryPlaceholderScroll,
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // The template, regenerate and copy actions exist only on the summary tab. The
                // other tabs go straight from the card to the playback area.
                if (selectedItem.value == TabRowClickable.AISummary) {
                    RecordTemplateSyncCopyActionRow(
                        templateEnabled = historySummaryEnabled,
                        syncEnabled = regenerateSummaryEnabled,
                        copyEnabled = !summaryControlsBusy,
                        isProcessingTemplate = summaryControlsBusy,
                        onTemplateClick = {
                            if (historySummaryEnabled) {
                                // Stores the current template id on the current back stack entry
                                // under "currentTemplateId" before navigating, so the template
                                // screen can read which template is active.
                                navController.currentBackStackEntry?.savedStateHandle?.set(
                                    "currentTemplateId",
                                    selectedTemplateId.intValue,
                                )
                                navController.navigate("template")
                            }
                        },
                        onSyncClick = {
                            if (regenerateSummaryEnabled) {
                                // Regeneration is not started here. The action is recorded as
                                // pending, and a confirmation dialog is raised through
                                // showSummaryPipelineDialog for other code to handle.
                                pendingSummaryPipelineAction.value = PendingSummaryPipelineAction.Regenerate
                                showSummaryPipelineDialog.value = true
                            }
                        },
                        onCopyClick = {
                            if (!summaryControlsBusy) {
                                // Logs the copy before writing to the clipboard. The text comes
                                // from detail.summaryContent, not from normalizedSummary, and a
                                // null detail or summary copies an empty string.
                                DetailAnalytics.logTranslation(
                                    context = context,
                                    action = "summary_copy",
                                )
                                clipboard.setText(AnnotatedString(detail?.summaryContent ?: ""))
                            }
                        },
                        syncIconAlpha = if (regenerateSummaryEnabled) 1f else 0.5f,
                        copyIconAlpha = if (!summaryControlsBusy) 1f else 0.5f,
                    )
                }

                // The lambda is remembered without keys, so the same instance is passed to the
                // player card on every recomposition.
                val formatAudioTime = remember { { ms: Int -> DurationFormatter.formatTime(ms) } }
                // Recomputed only when listDurText changes. It is null when there is no duration
                // text, and the download bar below then falls back to the detail's duration.
                val totalMsForSeek = remember(listDurText) { listDurText?.let { listDurTextCompactToTotalMs(it) } }

                // Priority is fixed: a local file always means playback, even while a download
                // task is still reported. An active download comes next, and otherwise the user is
                // asked to download.
                val playbackMode = when {
                    localAudioPath != null -> RecordDetailPlaybackBottomMode.Playback
                    activeTranslationDownload != null -> RecordDetailPlaybackBottomMode.Downloading
                    else -> RecordDetailPlaybackBottomMode.NeedDownload
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 20.dp),
                ) {
                    when (playbackMode) {
                        RecordDetailPlaybackBottomMode.Playback -> {
                            // The route id wins over the detail id. The presigned URL is null and
                            // its callback empty because this mode plays only the local file.
                            RecordHistoryPlayerCard(
                                historyDetailId = routeTargetId ?: detail?.id,
                                historyDurationRaw = detail?.duration,
                                localFilePath = localAudioPath,
                                presignedUrl = null,
                                presignNonce = uiState.value.presignedAudioNonce,
                                onFirstPlayFromPresignedUrl = { },
                                isEditing = false,
                                formatDuration = formatAudioTime,
                                listDurationMsHint = totalMsForSeek,
                            )
                        }

                        RecordDetailPlaybackBottomMode.NeedDownload,
                        RecordDetailPlaybackBottomMode.Downloading,
                        -> {
                            // Apart from the mode, the download task, the presign flag and the
                            // total duration, the positional arguments are constants and no-op
                            // lambdas. Only the named download callbacks carry behaviour in this
                            // mode.
                            RecordDetailPlaybackBottom(
                                playbackMode,
                                activeTranslationDownload,
                                uiState.value.isPresigningAudioDownload,
                                "",
                                null,
                                { _: MediaPlayer? -> },
                                false,
                                { _: Boolean -> },
                                0,
                                { _: Int -> },
                                totalMsForSeek
                                    ?: (detail?.duration?.coerceAtLeast(0) ?: 0) * 1000,
                                { _: Int -> },
                                1f,
                                { _: Float -> },
                                true,
                                false,
                                onDownloadClick = {
                                    historyDownloadId?.let { id ->
                                        viewModel.startTranslationAudioDownload(id)
                                    }
                                },
                                onPauseDownload = {
                                    historyDownloadId?.let { did ->
                                        DownloadManager.pauseDownload(did, DownloadContentKind.Translation)
                                    }
                                },
                                onResumeDownload = {
                                    historyDownloadId?.let { did ->
                                        if (NetworkUtils.isNetworkAvailable(context)) {
                                            // Resume is attempted only when a network is
                                            // available. Otherwise a toast is shown and the paused
                                            // task is left as it is. Every download callback does
                                            // nothing when historyDownloadId is null.
                                            DownloadManager.resumeDownload(did, DownloadContentKind.Translation)
                                        } else {
                                            ToastUtils.showShort(context, R.string.download_no_network_tip)
                                        }
                                    }
                                },
                                onCancelDownload = {
                                    historyDownloadId?.let { did ->
                                        viewModel.cancelTranslationAudioDownloadPresign(did)
                                    }
                                },
                            )
                        }
                    }
                }
            }

            DisposableEffect(Unit) { onDispose { } }

            // The route id is used as is. The detail id is used only when positive, and 0
            // otherwise. For example, a null route id with detail id 42 gives 42, while a detail
            // id of 0 gives 0 and hides the chat bar.
            val aiChatDetailId = routeTargetId
                ?: detail?.id?.takeIf { it > 0L }
                ?: 0L
            // The orb needs a positive business id, a signed-in user and a tier that allows AI
            // chat. All three are evaluated on every recomposition.
            val aiChatBarVisible =
                aiChatDetailId > 0L && user != null && tierAllowsAiChat(user.id)
            // Runs on first composition and whenever visibility flips. When the bar is not
            // allowed, the overlay is hidden, so a chat opened earlier does not stay on screen for
            // a record or user without access.
            LaunchedEffect(aiChatBarVisible) {
                if (!aiChatBarVisible) {
                    FloatingAiChatOverlay.hide()
                }
            }
            if (aiChatBarVisible) {
                val streamUrl = ""
                val newChatHint = stringResource(R.string.ai_chat_new_session)
                FloatingAiChatOrbOverlay(
                    visible = true,
                    contentDescription = newChatHint,
                    onOpenAiChat = {
                        if (user != null && tierAllowsAiChat(user.id)) {
                            // Saves the current tab's enum name on the back stack entry before the
                            // overlay opens, so the selection is kept there while the chat is
                            // shown.
                            navController.currentBackStackEntry?.savedStateHandle?.set(
                                "recordHistoryTabBeforeAiChat",
                                selectedItem.value.name,
                            )
                            FloatingAiChatOverlay.show(
                                activity = activity,
                                sessionId = streamUrl,
                                businessId = aiChatDetailId,
                                chatType = "translation",
                            )
                            // The analytics event carries the chat type, the business id as a
                            // string and the user id, matching the arguments passed to the
                            // overlay.
                            DetailAnalytics.logTranslation(
                                context = context,
                                action = "open_ai_chat",
                                ext = mapOf(
                                    "chat_type" to "translation",
                                    "biz_id" to aiChatDetailId.toString(),
                                ),
                                uid = user.id,
                            )
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxSize()
                        .zIndex(8f),
                )
            }
        }
    }
}

/**
 * The AI card of a translation history: translation, original text or summary by the selected
 * tab, with the summary request of the card bound to [viewModel].
 */
@Composable
private fun ColumnScope.RecordHistoryAiSummaryPanel(
    composeExistingSummary: Boolean,
    normalizedSummary: String?,
    summaryPanelVisible: Boolean,
    summaryStreamingNow: Boolean,
    summaryRaw: String?,
    summaryBodyScroll: ScrollState,
    selectedItem: MutableState<TabRowClickable>,
    translationBodyScroll: ScrollState,
    detail: TranslationHistoryDetailDto?,
    contentBodyScroll: ScrollState,
    haveGetSummaryState: MutableState<Boolean>,
    summaryControlsBusy: Boolean,
    summaryPipelineMode: MutableState<String>,
    viewModel: RecordHistoryViewModel,
    historyId: Long?,
    scope: CoroutineScope,
    uiState: State<RecordHistoryUiState>,
    context: Context,
    summaryPlaceholderScroll: ScrollState,
) {
    // Builds the card content holder from the same inputs, plus two lambdas. The lambdas decide
    // how a summary is requested and how a mode choice is logged.
    val panel = RecordHistoryScreenAppCardContent(
        composeExistingSummary = composeExistingSummary,
        normalizedSummary = normalizedSummary,
        summaryPanelVisible = summaryPanelVisible,
        summaryStreamingNow = summaryStreamingNow,
        summaryRaw = summaryRaw,
        summaryBodyScroll = summaryBodyScroll,
        selectedItemDelegate = selectedItem,
        translationBodyScroll = translationBodyScroll,
        detail = detail,
        contentBodyScroll = contentBodyScroll,
        haveGetSummaryStateDelegate = haveGetSummaryState,
        summaryControlsBusy = summaryControlsBusy,
        summaryPipelineModeDelegate = summaryPipelineMode,
        viewModel = viewModel,
        historyId = historyId,
        scope = scope,
        uiStateDelegate = uiState,
        context = context,
        summaryPlaceholderScroll = summaryPlaceholderScroll,
        requestTranslationSummary = { d, vm, hid, sc, _, have, state, mode ->
            // The summary state shows at once; without an operation id yet the request waits for
            // the detail to bring one.
            have.value = true
            val op = d?.operationId?.trim()?.takeIf { it.isNotEmpty() }
            if (op != null) {
                // With an operation id present, the request goes out at once. The history id is
                // passed only when positive, and null otherwise.
                vm.loadTranslationSummary(op, hid?.takeIf { it > 0L }, null, mode)
            } else {
                // The wait runs in the caller's scope. first suspends until uiState's detail
                // reports a non-blank operation id, trimmed as in the direct branch, and
                // cancelling that scope abandons the request.
                sc.launch {
                    val resolved = snapshotFlow { state.value.detail?.operationId }
                        .map { it?.trim().orEmpty() }
                        .first { it.isNotEmpty() }
                    vm.loadTranslationSummary(resolved, hid?.takeIf { it > 0L }, null, mode)
                }
            }
        },
        logSummaryModeSelect = { ctx, mode, source ->
            DetailAnalytics.logTranslation(
                ctx,
                "summary_mode_select",
                ext = DetailAnalytics.summaryModeExt(mode) + mapOf("source" to source),
            )
        },
    )
    // Content is called with the panel as receiver, so its rendering uses the forwarded state and
    // the two lambdas above.
    with(panel) { Content() }
}
