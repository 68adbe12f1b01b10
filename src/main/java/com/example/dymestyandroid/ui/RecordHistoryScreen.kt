/*
 * Drives the translation-record detail page. RecordHistoryScreen reads RecordHistoryViewModel
 * state and checks whether the cached audio file or presigned URL belongs to the routed record. On
 * entry it loads the detail and syncs the audio, and it mirrors summary progress into a local
 * flag. It then passes the derived values and mutable holders through RecordHistoryContent to
 * RecordHistoryTabContent. Template picks arrive through savedStateHandle and, like regenerate
 * requests, go through the pipeline-mode dialog before requestTranslationSummary calls the view
 * model; the top-level helpers format titles and dates and parse compact duration text.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.locale.LocalActivity
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.SimpleDialog
import com.example.dymestyandroid.ui.recorddetail.PendingSummaryPipelineAction
import com.example.dymestyandroid.ui.recorddetail.SummaryPipelineModeConfirmDialog
import com.example.dymestyandroid.ui.theme.BackgroundPrimary
import com.example.dymestyandroid.ui.viewmodel.RecordHistoryViewModel
import com.example.dymestyandroid.utils.UserDataUtils
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.layout.PaddingValues
import com.example.dymestyandroid.api.TranslationHistoryDetailDto
import com.example.dymestyandroid.storage.UserPrefs
import androidx.compose.runtime.MutableState
import androidx.activity.ComponentActivity
import android.content.Context
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.State
import com.example.dymestyandroid.ui.viewmodel.RecordHistoryUiState
import androidx.compose.runtime.MutableIntState

/**
 * Timber tag for the audio and waveform state snapshots logged below.
 */
private const val RECORD_HISTORY_WAVE_DBG = "RecordHistoryWaveDbg"

/**
 * Timber tag for summary-state transitions, membership redirects and detail-load errors.
 */
private const val RECORD_HISTORY_SUMMARY_UI_DBG = "RecordHistorySummaryDbg"

/** 进入 AI 对话前所在 tab，保存在返回栈条目的 savedStateHandle 中 */
private const val RECORD_HISTORY_TAB_BEFORE_AI_CHAT = "recordHistoryTabBeforeAiChat"

/**
 * Null or blank input yields "", which lets the caller fall back to the default title.
 */
private fun displayRecordTitle(fileName: String?): String {
    val raw = fileName?.trim().orEmpty()
    if (raw.isEmpty()) return ""
    // Both '/' and '\\' count as directory separators, so paths in either style lose their
    // folders.
    var base = raw.substringAfterLast('/').substringAfterLast('\\')
    val dot = base.lastIndexOf('.')
    // Only the last extension is removed, so "a/meeting.v2.wav" becomes "meeting.v2"; dot > 0
    // keeps a name that starts with a dot, such as ".wav", whole.
    if (dot > 0) {
        base = base.substring(0, dot)
    }
    return base
}

/** 用系统时区把 epoch 毫秒转成 yyyy-MM-dd；失败返回 null。 */
private fun epochMillisToDisplayDate(epochMillis: Long): String? {
    // Any exception, such as an instant outside the supported range, becomes null instead of
    // propagating.
    return runCatching {
        val zone = ZoneId.systemDefault()
        Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE)
    }.getOrNull()
}

/**
 * Tries several timestamp shapes in order and returns the first that yields a date; blank input
 * shows "—".
 */
private fun displayDate(createdAt: String?): String {
    val raw = createdAt?.trim().orEmpty()
    if (raw.isEmpty()) return "—"

    val tIndex = raw.indexOf('T')
    // tIndex > 0 requires something before the 'T'; the part before it is capped at 10 characters.
    if (tIndex > 0) {
        val datePart = raw.substring(0, tIndex)
        return datePart.take(10)
    }

    // A dash at indexes 4 and 7 marks a yyyy-MM-dd prefix, which is returned as is.
    if (raw.length >= 10 && raw[4] == '-' && raw[7] == '-') {
        return raw.take(10)
    }

    val allDigits = raw.all { it.isDigit() }
    if (allDigits) {
        // Empty input was rejected earlier, so all() here means at least one digit; toLongOrNull
        // still yields null for digit runs too large for Long.
        val n = raw.toLongOrNull()
        if (n != null) {
            when (raw.length) {
                // Eight digits are first read as yyyyMMdd; the return inside runCatching exits the
                // function on success, and a parse failure falls through to epoch readings.
                8 -> {
                    runCatching {
                        return LocalDate.parse(raw, DateTimeFormatter.BASIC_ISO_DATE)
                            .format(DateTimeFormatter.ISO_LOCAL_DATE)
                    }
                    val fromSeconds = epochMillisToDisplayDate(n * 1000L)
                    if (fromSeconds != null) return fromSeconds
                    epochMillisToDisplayDate(n)?.let { return it }
                }
                // Thirteen digits are taken as epoch milliseconds and ten as epoch seconds.
                13 -> epochMillisToDisplayDate(n)?.let { return it }
                10 -> epochMillisToDisplayDate(n * 1000L)?.let { return it }
                else -> {
                    // For other lengths, values below 10^12 are treated as seconds; for example, a
                    // 9-digit 123456789 becomes 123456789000 ms.
                    val millis = if (n < 1_000_000_000_000L) n * 1000L else n
                    epochMillisToDisplayDate(millis)?.let { return it }
                }
            }
        }
    }

    // Last resort: show the first 10 characters of whatever was given.
    return raw.take(10)
}

/**
 * False for NaN or infinite values; Dp.Unspecified is NaN, so it counts as not finite.
 */
private fun Dp.isFiniteDp(): Boolean = !value.isInfinite() && !value.isNaN()

/**
 * 缓存路径是否对应当前 [routeId]（文件名形如 `h_{id}.audio` / `h_{id}.wav`）。
 */
private fun translationCachePathMatchesRoute(path: String, routeId: Long): Boolean {
    // Accepts a path that ends with h_{id}.wav or h_{id}.audio, or contains either name right
    // after a separator; blank paths never match.
    val t = path.trim()
    if (t.isEmpty()) return false
    val sep = File.separator
    return t.endsWith("h_$routeId.wav") ||
        t.endsWith("h_$routeId.audio") ||
        t.contains("${sep}h_$routeId.wav") ||
        t.contains("${sep}h_$routeId.audio")
}

/**
 * Saturates into the Int range, so 600h (2,160,000,000 ms) becomes 2,147,483,647 and negatives
 * become 0.
 */
private fun listDurTextCompactToTotalMsCap(total: Long): Int {
    val c = total.coerceIn(0L, Int.MAX_VALUE.toLong())
    return c.toInt()
}

/**
 * 将列表紧凑时长文案（如 `45s`、`3m`、`1h20m`、`2h`）转回总时长 ms。无法解析时返回 null。
 */
internal fun listDurTextCompactToTotalMs(durText: String): Int? {
    // Only whole-token forms match; for example, "1h20m" gives (3600 + 20*60) * 1000 = 4,800,000
    // ms, while "1m30s" or "90sec" return null.
    val s = durText.trim()
    if (s.isEmpty()) return null
    // A bare "0" carries no unit but still means zero.
    if (s == "0") return 0
    Regex("^(\\d+)s$").matchEntire(s)?.let { m ->
        val sec = m.groupValues[1].toLongOrNull() ?: return@let
        return listDurTextCompactToTotalMsCap(sec * 1000L)
    }
    Regex("^(\\d+)m$").matchEntire(s)?.let { m ->
        val minute = m.groupValues[1].toLongOrNull() ?: return@let
        return listDurTextCompactToTotalMsCap(minute * 60_000L)
    }
    Regex("^(\\d+)h(\\d+)m$").matchEntire(s)?.let { m ->
        val h = m.groupValues[1].toLongOrNull() ?: return@let
        val mm = m.groupValues[2].toLongOrNull() ?: return@let
        return listDurTextCompactToTotalMsCap((h * 3600L + mm * 60L) * 1000L)
    }
    Regex("^(\\d+)h$").matchEntire(s)?.let { m ->
        val h = m.groupValues[1].toLongOrNull() ?: return@let
        return listDurTextCompactToTotalMsCap(h * 3600_000L)
    }
    return null
}

@Composable
fun RecordHistoryScreen(
    navController: NavHostController,
    historyId: Long? = null,
    audioPath: String? = null,
    viewModel: RecordHistoryViewModel = recordHistoryActivityViewModel()
) {
    // The State holder itself is passed down so the content can read the latest value, while the
    // delegated uiState serves this function's own reads.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val detail = uiState.detail
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val activity = LocalActivity.current
    val clipboardManager = LocalClipboardManager.current
    val configuration = LocalConfiguration.current
    val (user) = UserDataUtils.rememberUser(context)
    // Scroll states are hoisted here so tab positions outlive recompositions of the tab content;
    // each one is passed under a different parameter name below.
    val translateScrollState = rememberScrollState()
    val originalScrollState = rememberScrollState()
    val aiTranSummaryScrollState = rememberScrollState()
    val afterTranslateScrollState = rememberScrollState()

    // True once a summary exists, is in progress, or has been requested. It is reset on a record
    // change and on a membership redirect, and it gates summaryReady.
    val haveGetSummaryState = remember { mutableStateOf(false) }
    // Zero means no template chosen; only positive ids are passed on as a template.
    val selectedTemplateId = remember { mutableIntStateOf(0) }
    // Saved across configuration changes but keyed on historyId, so a different record starts
    // again at "direct".
    val summaryPipelineMode = rememberSaveable(historyId) { mutableStateOf("direct") }
    val showSummaryPipelineDialog = remember { mutableStateOf(false) }
    val pendingSummaryPipelineAction = remember { mutableStateOf<PendingSummaryPipelineAction?>(null) }

    // 模板选择页通过 savedStateHandle 回传所选模板
    val pickedTemplateIdFlow = remember {
        // The !! requires a current back stack entry at first composition; remember fixes the flow
        // to that entry for the composable's lifetime.
        navController.currentBackStackEntry!!.savedStateHandle.getStateFlow<Int?>("pickedTemplateId", null)
    }
    val pickedTemplateId by pickedTemplateIdFlow.collectAsState()
    val pickedTemplateSeqFlow = remember {
        // The pick effect is keyed on both values, so a new sequence number re-runs it even when
        // the same template id is picked again.
        navController.currentBackStackEntry!!.savedStateHandle.getStateFlow("pickedTemplateSeq", 0L)
    }
    val pickedTemplateSeq by pickedTemplateSeqFlow.collectAsState()

    // Zero or negative ids are treated as no route target.
    val routeTargetId = historyId?.takeIf { it > 0L }

    val cachedPathForMatch = uiState.cachedHistoryAudioPath?.trim()?.takeIf { it.isNotEmpty() }
    // 详情或缓存文件是否属于当前路由的记录，避免沿用上一条记录的音频
    val detailMatchesRoute = routeTargetId == null ||
        detail?.id == routeTargetId ||
        (cachedPathForMatch != null && translationCachePathMatchesRoute(cachedPathForMatch, routeTargetId))

    // Usable local audio must be non-blank, must exist with a length above zero, and must belong
    // to the routed record; a failing length() counts as unusable.
    val localAudioPath = uiState.cachedHistoryAudioPath?.trim()?.takeIf { it.isNotEmpty() }
        ?.takeIf { File(it).exists() && runCatching { File(it).length() > 0L }.getOrDefault(false) }
        ?.takeIf { detailMatchesRoute }
    val presignedOnly = uiState.presignedAudioUrl?.trim()?.takeIf { it.isNotEmpty() }
        ?.takeIf { detailMatchesRoute }

    // Logs only. Every input is a key, so each change logs a full snapshot, limited to lengths,
    // existence, a 72-character path tail and a 16-character opId prefix.
    LaunchedEffect(
        historyId,
        routeTargetId,
        detail?.id,
        detailMatchesRoute,
        uiState.loading,
        uiState.cachedHistoryAudioPath,
        uiState.presignedAudioUrl,
        uiState.presignedAudioNonce,
        localAudioPath,
        presignedOnly
    ) {
        val vmCachedPath = uiState.cachedHistoryAudioPath?.trim().orEmpty()
        val vmCachedExists = vmCachedPath.isNotEmpty() &&
            runCatching { File(vmCachedPath).exists() }.getOrDefault(false)
        val vmCachedBytes = if (vmCachedExists) {
            runCatching { File(vmCachedPath).length() }.getOrDefault(-1L)
        } else {
            -1L
        }
        val vmPresignLen = uiState.presignedAudioUrl?.trim().orEmpty().length
        Timber.tag(RECORD_HISTORY_WAVE_DBG).d(
            "state | historyId=$historyId routeTarget=$routeTargetId detailId=${detail?.id} " +
                "detailMatchRoute=$detailMatchesRoute loading=${uiState.loading} " +
                "vm.cachedPath.len=${vmCachedPath.length} vm.cachedPath.exists=$vmCachedExists " +
                "vm.cachedPath.bytes=$vmCachedBytes effectiveLocal=${localAudioPath != null} " +
                "effectiveLocal.tail=${localAudioPath?.takeLast(72)} vm.presignUrl.len=$vmPresignLen " +
                "effectivePresign=${presignedOnly != null} nonce=${uiState.presignedAudioNonce} " +
                "opId.prefix=${detail?.operationId?.trim()?.take(16)}"
        )
    }

    // The first translation download for this record that is Downloading or Paused; tasks in any
    // other state are ignored.
    val taskList by DownloadManager.taskListFlow.collectAsState(initial = emptyList())
    // Prefers the route id and falls back to a positive loaded detail id.
    val downloadRecordId = routeTargetId ?: detail?.id?.takeIf { it > 0L }
    val activeDownload = remember(taskList, downloadRecordId) {
        downloadRecordId?.let { rid ->
            taskList.firstOrNull {
                it.kind == DownloadContentKind.Translation &&
                    it.recordingId == rid &&
                    (it.state == DownloadState.Downloading || it.state == DownloadState.Paused)
            }
        }
    }

    // The flag is reset before the id guard, so even an invalid id clears it. A valid id logs page
    // entry, syncs audio without an operationId, then loads the detail.
    LaunchedEffect(historyId) {
        Timber.tag(RECORD_HISTORY_SUMMARY_UI_DBG)
            .w("LaunchedEffect(historyId): haveGetSummaryState=false, loadDetail historyId=$historyId")
        haveGetSummaryState.value = false
        if (historyId == null || historyId <= 0) return@LaunchedEffect
        DetailAnalytics.logTranslation(
            context,
            AnalyticsActions.Page.enter("TranslationDetailViewController")
        )
        viewModel.syncHistoryAudio(historyId, null)
        viewModel.loadDetail(historyId)
    }

    // Runs when historyId changes or the screen leaves; playback is stopped only when a history id
    // was given.
    DisposableEffect(historyId) {
        onDispose {
            viewModel.clearDetail()
            if (historyId != null) PlayerManager.getInstance(context).stopPlay()
        }
    }

    // Sync haveGetSummaryState from state (start + when done)
    LaunchedEffect(historyId, detail?.id, detail?.summaryContent, uiState.summaryStreaming, uiState.summaryPolling, uiState.awaitingSummaryDetail) {
        // Until the detail for this exact historyId arrives, the previous record's summary must
        // not set the flag.
        if (historyId == null || historyId <= 0) return@LaunchedEffect
        if (detail == null || detail.id != historyId) return@LaunchedEffect
        val summaryStreamingOrPending = !detail.summaryContent.isNullOrBlank() ||
            uiState.summaryStreaming ||
            uiState.summaryPolling ||
            uiState.awaitingSummaryDetail
        val old = haveGetSummaryState.value
        haveGetSummaryState.value = summaryStreamingOrPending
        if (old != summaryStreamingOrPending) {
            Timber.tag(RECORD_HISTORY_SUMMARY_UI_DBG).w(
                "haveGetSummaryState $old -> $summaryStreamingOrPending " +
                    "| streaming=${uiState.summaryStreaming} polling=${uiState.summaryPolling} awaiting=${uiState.awaitingSummaryDetail} " +
                    "| detail.id=${detail.id} summaryLen=${detail.summaryContent?.length} summaryBlank=${detail.summaryContent.isNullOrBlank()}"
            )
        }
    }

    // 以 opId 作为附加 key：同一记录的 operation 变化时重新同步音频
    LaunchedEffect(routeTargetId, detail?.operationId) {
        // operationId is null before the detail loads; once it arrives or changes, the sync is
        // repeated with it.
        if (routeTargetId != null) {
            Timber.tag(RECORD_HISTORY_WAVE_DBG).d(
                "sync.call | rid=$routeTargetId detailId=${detail?.id} opLen=${detail?.operationId?.trim()?.length ?: 0}"
            )
            viewModel.syncHistoryAudio(routeTargetId, detail?.operationId)
        } else {
            Timber.tag(RECORD_HISTORY_WAVE_DBG).d("sync.skip | routeTargetId=null")
        }
    }

    // When backend returns 10009 on apply, send to membership
    LaunchedEffect(uiState.lastSummaryBusinessCode) {
        // Clearing the code lets a later 10009 trigger this effect again, and resetting the flag
        // drops the pending-summary state.
        if (uiState.lastSummaryBusinessCode == 10009) {
            Timber.tag(RECORD_HISTORY_SUMMARY_UI_DBG)
                .w("membership required -> navigate, haveGetSummaryState=false")
            navController.navigate("membership")
            viewModel.clearLastSummaryBusinessCode()
            haveGetSummaryState.value = false
        }
    }

    val showDetailLoadFailedDialog = remember { mutableStateOf(false) }

    // Detail failed to load: show prompt dialog
    LaunchedEffect(uiState.error, uiState.loading, detail?.id, routeTargetId) {
        val err = uiState.error?.trim()
        if (err.isNullOrEmpty()) return@LaunchedEffect
        if (uiState.loading) return@LaunchedEffect

        // 已加载出当前记录的详情时，错误不视为详情加载失败
        val loadedId = uiState.detail?.id
        if (loadedId != null && (routeTargetId == null || loadedId == routeTargetId)) {
            Timber.tag(RECORD_HISTORY_SUMMARY_UI_DBG).w("uiState.error: $err")
            viewModel.clearError()
            return@LaunchedEffect
        }

        Timber.tag(RECORD_HISTORY_SUMMARY_UI_DBG).w("detail load failed: $err")
        showDetailLoadFailedDialog.value = true
        viewModel.clearError()
    }

    // The selected tab is saved per record, and each new historyId starts on AITranslation.
    val selectedItem = rememberSaveable(historyId) { mutableStateOf(TabRowClickable.AITranslation) }

    val backStackEntry by navController.currentBackStackEntryAsState()
    LaunchedEffect(backStackEntry) {
        val entry = backStackEntry ?: return@LaunchedEffect
        // Each time this entry resumes, a tab stored before opening AI chat is removed and
        // restored; the removal keeps later resumes from reapplying it.
        entry.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val savedTab = entry.savedStateHandle.remove<TabRowClickable>(RECORD_HISTORY_TAB_BEFORE_AI_CHAT)
            if (savedTab != null) {
                selectedItem.value = savedTab
            }
        }
    }

    // Busy covers streaming, polling and waiting for the refreshed detail. Ready also needs
    // haveGetSummaryState, so regenerate stays off until a summary has been requested or shown.
    val summaryBusy = uiState.summaryStreaming || uiState.summaryPolling || uiState.awaitingSummaryDetail
    val summaryIdle = !summaryBusy
    val summaryReady = haveGetSummaryState.value && !summaryBusy
    val detailMatchesHistory = detail?.id == historyId
    // The summary is used only when the detail belongs to historyId, so a stale record never shows
    // its summary.
    val existingSummary = if (detailMatchesHistory) detail?.summaryContent?.takeIf { it.isNotBlank() } else null
    val hasExistingSummary = existingSummary != null
    // normalizeSpaces runs again only when the summary text changes.
    val normalizedSummary = remember(existingSummary) { existingSummary?.let { normalizeSpaces(it) } }
    val summaryStreamingNow = detailMatchesHistory && uiState.summaryStreaming

    // 已有摘要时，在下一帧预先组合摘要内容，切到摘要 tab 时无需等待
    val warmSummaryCompose = remember(historyId) { mutableStateOf(false) }
    // With no summary the warm flag is false. On the summary tab it is true at once. While
    // streaming it is left alone. Otherwise it turns true after one frame, so the first frame
    // skips composing the summary.
    LaunchedEffect(historyId, hasExistingSummary, selectedItem.value, summaryStreamingNow) {
        if (!hasExistingSummary) {
            warmSummaryCompose.value = false
            return@LaunchedEffect
        }
        if (selectedItem.value == TabRowClickable.AISummary) {
            warmSummaryCompose.value = true
            return@LaunchedEffect
        }
        if (summaryStreamingNow) return@LaunchedEffect
        withFrameNanos { }
        warmSummaryCompose.value = true
    }

    // The summary body composes when its tab is selected, or in the background once warmed and not
    // streaming.
    val showSummaryContent = hasExistingSummary && normalizedSummary != null &&
        (selectedItem.value == TabRowClickable.AISummary || (warmSummaryCompose.value && !summaryStreamingNow))
    val summaryTabSelected = selectedItem.value == TabRowClickable.AISummary

    // Ignored while the sequence is 0. Both keys are removed so a pick is consumed once, and the
    // pick opens the pipeline-mode dialog instead of requesting at once.
    LaunchedEffect(pickedTemplateId, pickedTemplateSeq) {
        val templateId = pickedTemplateId ?: return@LaunchedEffect
        if (pickedTemplateSeq == 0L) return@LaunchedEffect
        navController.currentBackStackEntry?.savedStateHandle?.let {
            it.remove<Int>("pickedTemplateId")
            it.remove<Long>("pickedTemplateSeq")
        }
        pendingSummaryPipelineAction.value = PendingSummaryPipelineAction.TemplateSwitch(templateId)
        showSummaryPipelineDialog.value = true
    }

    val defaultTitle = stringResource(R.string.record_detail_title)
    // Blank file names fall back to the localized default title.
    val screenTitle = remember(detail?.fileName, defaultTitle) {
        displayRecordTitle(detail?.fileName).ifBlank { defaultTitle }
    }
    // Configuration is a key so a locale change rebuilds the localized language-pair line.
    val infoItems = remember(detail?.createdAt, detail?.sourceLang, detail?.targetLang, configuration) {
        listOf(
            R.drawable.time to displayDate(detail?.createdAt),
            R.drawable.auto to compactTranslationLanguagePairLine(
                localizedTranslationLanguagePairLine(context, detail?.sourceLang, detail?.targetLang)
            )
        )
    }
    val tabs = listOf(
        context.getString(R.string.aitranslation),
        context.getString(R.string.Original),
        context.getString(R.string.summary)
    )

    // The "source" entry is added last, so it overrides any "source" key from summaryModeExt.
    fun logSummaryModeSelect(mode: String, source: String) {
        DetailAnalytics.logTranslation(
            context,
            "summary_mode_select",
            ext = DetailAnalytics.summaryModeExt(mode) + mapOf("source" to source)
        )
    }

    // operationId 尚未就绪时，等待详情给出非空 operationId 后再请求摘要
    fun requestTranslationSummary(
        templateId: Int? = null,
        pipelineMode: String = summaryPipelineMode.value,
        trigger: String = "first_generate"
    ) {
        // Set before the request so the UI leaves its first-generate state immediately.
        haveGetSummaryState.value = true
        val tpl = templateId?.takeIf { it > 0 }
        val operationId = detail?.operationId?.trim()?.takeIf { it.isNotEmpty() }
        if (operationId != null) {
            // With an operationId already present, the summary is requested at once, with
            // non-positive template and history ids passed as null.
            viewModel.loadTranslationSummary(operationId, historyId?.takeIf { it > 0L }, tpl, pipelineMode, trigger)
            return
        }
        // Without an operationId, it suspends until the observed detail reports a non-blank one,
        // then requests. The coroutine ends with the composition scope, and each call launches its
        // own waiter.
        scope.launch {
            val resolved = snapshotFlow { uiState.detail?.operationId }
                .map { it?.trim().orEmpty() }
                .distinctUntilChanged()
                .first { it.isNotEmpty() }
            viewModel.loadTranslationSummary(resolved, historyId?.takeIf { it > 0L }, tpl, pipelineMode, trigger)
        }
    }

    PageScaffold(
        title = screenTitle,
        onBack = { navController.popBackStack() },
        containerColor = BackgroundPrimary
    ) { innerPadding ->
        RecordHistoryContent(
            innerPadding = innerPadding,
            routeTargetId = routeTargetId,
            detail = detail,
            user = user,
            navController = navController,
            selectedItem = selectedItem,
            activity = activity,
            context = context,
            summaryIdle = summaryIdle,
            summaryReady = summaryReady,
            summaryBusy = summaryBusy,
            clipboardManager = clipboardManager,
            audioPath = audioPath,
            localAudioPath = localAudioPath,
            activeDownload = activeDownload,
            infoItems = infoItems,
            tabs = tabs,
            showSummaryContent = showSummaryContent,
            normalizedSummary = normalizedSummary,
            summaryTabSelected = summaryTabSelected,
            summaryStreamingNow = summaryStreamingNow,
            existingSummary = existingSummary,
            afterTranslateScrollState = afterTranslateScrollState,
            translateScrollState = translateScrollState,
            originalScrollState = originalScrollState,
            haveGetSummaryState = haveGetSummaryState,
            summaryPipelineMode = summaryPipelineMode,
            viewModel = viewModel,
            historyId = historyId,
            scope = scope,
            uiState = uiStateHolder,
            aiTranSummaryScrollState = aiTranSummaryScrollState,
            selectedTemplateId = selectedTemplateId,
            pendingSummaryPipelineAction = pendingSummaryPipelineAction,
            showSummaryPipelineDialog = showSummaryPipelineDialog,
            downloadRecordId = downloadRecordId
        )
    }

    // Dismissing or confirming only hides the load-failure dialog.
    SimpleDialog(
        showDetailLoadFailedDialog.value,
        { showDetailLoadFailedDialog.value = false },
        stringResource(R.string.translation_detail_load_failed),
        stringResource(R.string.common_confirm)
    )

    // "direct" is passed as the dialog's default mode. Dismissing drops the pending action without
    // a request.
    SummaryPipelineModeConfirmDialog(
        showSummaryPipelineDialog.value,
        stringResource(R.string.summary_pipeline_mode_title),
        "direct",
        {
            showSummaryPipelineDialog.value = false
            pendingSummaryPipelineAction.value = null
        },
        { pipelineMode ->
            summaryPipelineMode.value = pipelineMode
            showSummaryPipelineDialog.value = false
            when (val action = pendingSummaryPipelineAction.value) {
                is PendingSummaryPipelineAction.TemplateSwitch -> {
                    selectedTemplateId.intValue = action.templateId
                    selectedItem.value = TabRowClickable.AISummary
                    haveGetSummaryState.value = true
                    requestTranslationSummary(action.templateId, pipelineMode, "template")
                }
                // Regenerate reuses the current template when it is positive, otherwise none.
                PendingSummaryPipelineAction.Regenerate -> {
                    haveGetSummaryState.value = true
                    requestTranslationSummary(
                        selectedTemplateId.intValue.takeIf { it > 0 },
                        pipelineMode,
                        "regenerate"
                    )
                }
                // ContentSyncRegenerate and no pending action trigger no request here.
                PendingSummaryPipelineAction.ContentSyncRegenerate, null -> Unit
            }
            // The pending action is cleared after dispatch, so a later confirm cannot replay it.
            pendingSummaryPipelineAction.value = null
        },
        { mode -> logSummaryModeSelect(mode, "picker") }
    )
}

/** The body of the translation history page inside its scaffold padding. */
@Composable
private fun RecordHistoryContent(
    innerPadding: PaddingValues,
    routeTargetId: Long?,
    detail: TranslationHistoryDetailDto?,
    user: UserPrefs.User?,
    navController: NavHostController,
    selectedItem: MutableState<TabRowClickable>,
    activity: ComponentActivity,
    context: Context,
    summaryIdle: Boolean,
    summaryReady: Boolean,
    summaryBusy: Boolean,
    clipboardManager: ClipboardManager,
    audioPath: String?,
    localAudioPath: String?,
    activeDownload: DownloadTaskInfo?,
    infoItems: List<Pair<Int, String>>,
    tabs: List<String>,
    showSummaryContent: Boolean,
    normalizedSummary: String?,
    summaryTabSelected: Boolean,
    summaryStreamingNow: Boolean,
    existingSummary: String?,
    afterTranslateScrollState: ScrollState,
    translateScrollState: ScrollState,
    originalScrollState: ScrollState,
    haveGetSummaryState: MutableState<Boolean>,
    summaryPipelineMode: MutableState<String>,
    viewModel: RecordHistoryViewModel,
    historyId: Long?,
    scope: CoroutineScope,
    uiState: State<RecordHistoryUiState>,
    aiTranSummaryScrollState: ScrollState,
    selectedTemplateId: MutableIntState,
    pendingSummaryPipelineAction: MutableState<PendingSummaryPipelineAction?>,
    showSummaryPipelineDialog: MutableState<Boolean>,
    downloadRecordId: Long?,
) {
    // RecordHistoryTabContent returns a function of the padding, which is invoked immediately.
    // Several values are renamed on the way: summaryIdle becomes historySummaryEnabled,
    // summaryReady becomes regenerateSummaryEnabled, and audioPath is passed as listDurText.
    RecordHistoryTabContent(
        routeTargetId = routeTargetId,
        detail = detail,
        user = user,
        navController = navController,
        selectedItem = selectedItem,
        activity = activity,
        context = context,
        historySummaryEnabled = summaryIdle,
        regenerateSummaryEnabled = summaryReady,
        summaryControlsBusy = summaryBusy,
        clipboard = clipboardManager,
        listDurText = audioPath,
        localAudioPath = localAudioPath,
        activeTranslationDownload = activeDownload,
        listRow = infoItems,
        listClickSelected = tabs,
        composeExistingSummary = showSummaryContent,
        normalizedSummary = normalizedSummary,
        summaryPanelVisible = summaryTabSelected,
        summaryStreamingNow = summaryStreamingNow,
        summaryRaw = existingSummary,
        summaryBodyScroll = afterTranslateScrollState,
        translationBodyScroll = translateScrollState,
        contentBodyScroll = originalScrollState,
        haveGetSummaryState = haveGetSummaryState,
        summaryPipelineMode = summaryPipelineMode,
        viewModel = viewModel,
        historyId = historyId,
        scope = scope,
        uiState = uiState,
        summaryPlaceholderScroll = aiTranSummaryScrollState,
        selectedTemplateId = selectedTemplateId,
        pendingSummaryPipelineAction = pendingSummaryPipelineAction,
        showSummaryPipelineDialog = showSummaryPipelineDialog,
        historyDownloadId = downloadRecordId,
    ).invoke(innerPadding)
}
