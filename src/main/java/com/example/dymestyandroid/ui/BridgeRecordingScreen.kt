/*
 * Helpers for a recording screen that drives a recording service purely through intents and reads
 * back its state from the "rec_state" shared preferences. Each control action is one intent action
 * sent to the same service. Shown state comes from readServiceSp, and effectiveElapsedMs turns
 * that snapshot into a live elapsed time. RecordControlButton is the glass-capsule button used for
 * the controls.
 */
package com.example.dymestyandroid.ui

import android.content.IntentFilter
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.utils.UserDataUtils
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.rennorio.blebridge.rec.RecordingService
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.pressScale
import com.example.dymestyandroid.ui.theme.AppDimens
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.service.BridgeRecordingOverlayTicker
import timber.log.Timber
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.localLayerBackdrop
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.textBlack30
import com.example.dymestyandroid.ui.theme.textBlack90
import com.example.dymestyandroid.utils.DurationFormatter
import com.kyant.backdrop.backdrops.layerBackdrop
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.rennorio.blebridge.bridge.BleCmdRelay
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.RecordAnalytics
import com.example.dymestyandroid.service.TranslationProgressNotifier
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.recorder.RecordingSessionGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlin.ranges.coerceAtLeast
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import com.example.dymestyandroid.ui.theme.overlayHeavy
import com.example.dymestyandroid.utils.DateTimeFormatter
import kotlin.math.ceil
import kotlin.math.floor
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.diag.ClickAlignLog
import com.example.dymestyandroid.service.FloatingSessionTimerOverlay
import com.example.dymestyandroid.utils.NetworkUtils
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import com.example.dymestyandroid.ui.theme.accentBlueLighter
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.Random
import kotlin.math.min

private const val TAG = "BridgeRecordingScreen"

// ── 广播 action / extra ──────────────────────────────────────────────
private const val ACTION_LEVEL = "com.example.dymestyandroid.recorder.LEVEL"
private const val ACTION_RECORD_COMPLETE = "com.rennorio.blebridge.action.RECORD_COMPLETE"
private const val ACTION_RECORD_INGESTED = "com.example.dymestyandroid.action.RECORD_INGESTED"
private const val EXTRA_DB = "db"

private const val QUERY_RETRY_COUNT = 4
private const val QUERY_RETRY_DELAY_MS: Long = 250L

private const val START_PROCESSING_TIMEOUT_MS: Long = 15_000L // 开始录制处理态保底超时（启录全链路）
private const val STOP_PROCESSING_REQUERY_MS: Long = 15_000L // 兜底：SP 仍显示 true 时重新 QUERY

/**
 * Elapsed time is the stored accumulated time plus the time since the current segment began. For
 * example, accumulatedMs 5000, segmentT0Er 1000 and nowEr 4000 give 8000. A segmentT0Er of 0 adds
 * no running time, and not recording or a missing or non-positive start gives 0.
 */
internal fun effectiveElapsedMs(
    isRecording: Boolean,
    startedAt: Long?,
    accumulatedMs: Long,
    segmentT0Er: Long,
    nowEr: Long = SystemClock.elapsedRealtime(),
): Long {
    if (!isRecording) return 0L
    // A null start means the service never recorded a start time, so nothing is counted.
    val started = startedAt ?: return 0L
    if (started <= 0L) return 0L
    val runningMs = if (segmentT0Er > 0L) {
        (nowEr - segmentT0Er).coerceAtLeast(0L)
    } else {
        0L
    }
    return (accumulatedMs + runningMs).coerceAtLeast(0L)
}

// 读取兼容：同时读取 camelCase（service 正式），fallback 到历史 snake_case
private fun readServiceSp(context: Context): ServiceState {
    // The camelCase key wins whenever it exists, even when its value is false, so a leftover
    // snake_case value is then ignored.
    val sp: SharedPreferences =
        context.getSharedPreferences("rec_state", Context.MODE_PRIVATE)
    val camelRec = sp.contains("isRecording")
    val snakeRec = sp.contains("is_recording")
    val isRecording = when {
        camelRec -> sp.getBoolean("isRecording", false)
        snakeRec -> sp.getBoolean("is_recording", false)
        else -> false
    }
    val startedAt = when {
        sp.contains("startedAt") -> sp.getLong("startedAt", 0L)
        sp.contains("started_at") -> sp.getLong("started_at", 0L)
        else -> 0L
    }.takeIf { it > 0L }
    // Unlike isRecording and startedAt, the paused flag has no snake_case fallback.
    val isPaused = sp.getBoolean("isPaused", false)
    // 优先读 currentElapsedMs（SP key 名 "recordedAccumulatedMs"）。
    // 读不到（值为 -1）时才 fallback 回 elapsedMs（clamp 0）。
    val recordedAccumulatedMsRaw = sp.getLong("recordedAccumulatedMs", -1L)
    // Using -1 as the default tells a missing key apart from a real stored 0, which must still win
    // over elapsedMs.
    val currentElapsedMs = if (recordedAccumulatedMsRaw >= 0L) recordedAccumulatedMsRaw else {
        sp.getLong("elapsedMs", 0L).coerceAtLeast(0L)
    }
    // recordedSegmentT0Er：本段 ER 起点。paused 时归零。
    val recordedSegmentT0Er = if (isPaused) 0L else sp.getLong("segmentT0Er", 0L)
    return ServiceState(
        isRecording = isRecording,
        startedAt = startedAt,
        isPaused = isPaused,
        accumulatedMs = currentElapsedMs,
        segmentT0Er = recordedSegmentT0Er,
    )
}

private fun queryServiceState(context: Context) {
    val i = Intent(context, RecordingService::class.java).apply {
        action = "com.rennorio.blebridge.action.QUERY_REC_STATE"
    }
    // Each request is sent with startForegroundService, so the call also works while the service
    // is not yet running.
    context.startForegroundService(i)
}

internal fun requestStartByService(context: Context) {
    val i = Intent(context, RecordingService::class.java).apply {
        action = "com.rennorio.blebridge.action.START_RECORD"
    }
    context.startForegroundService(i)
}

internal fun requestStopByService(context: Context) {
    val i = Intent(context, RecordingService::class.java).apply {
        action = "com.rennorio.blebridge.action.STOP_RECORD"
        // The stop intent carries a reason tag that marks the stop as coming from this screen.
        putExtra("stopReason", "ui_bridge_recording_stop")
    }
    context.startForegroundService(i)
}

internal fun requestPauseByService(context: Context) {
    val i = Intent(context, RecordingService::class.java).apply {
        action = "com.rennorio.blebridge.action.PAUSE_RECORD"
    }
    context.startForegroundService(i)
}

internal fun requestResumeByService(context: Context) {
    val i = Intent(context, RecordingService::class.java).apply {
        action = "com.rennorio.blebridge.action.RESUME_RECORD"
    }
    context.startForegroundService(i)
}

@Composable
internal fun RecordControlButton(
    painter: Painter,
    contentDescription: String?,
    onClick: () -> Unit,
    iconOffsetX: Dp = 0.dp,
) {
    // One interaction source is shared by pressScale and clickable, so a press on the button
    // drives the scale effect. indication = null turns off the default ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val buttonSize = AppDimens.recordControlButtonSize

    val modifier = Modifier
        .size(buttonSize)
        .pressScale(interactionSource = interactionSource, pressedScale = 1.08f)

    GlassCapsule(
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        ),
        height = buttonSize,
    ) {
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp).offset(x = iconOffsetX),
        )
    }
}

/*
 * Keeps the recording screen's Compose state in step with the recorder, and every helper changes
 * only the holders passed in, so the screen owns the state. A start moves the start phase to
 * HOLDING and then to HELD or FAILED. While the phase is HOLDING or FAILED, the service and
 * overlay state queries are skipped. resetRecordingUiToIdle clears the timers, counters,
 * handshakes and dialogs and tells the overlay ticker that recording has stopped, but it leaves a
 * FAILED phase in place. refreshRecent reloads the newest recordings of one folder and raises the
 * scroll flag when the list changes after the first load.
 */

// State accessors, start/stop/reset helpers and the recent-recordings refresh of the recording screen.
// Each helper works on the state holders it is handed.

/**
 * Caps the recent list: after sorting, only the first 8 recordings are kept.
 */
private const val MAX_RECENT_ITEMS = 8

/**
 * Folder passed to listByFolder, so the recent list holds only recordings in this folder. It also
 * appears in the success log.
 */
private const val BRIDGE_FOLDER_NAME = "Default"

fun getRecordingActive(state: MutableState<Boolean>): Boolean = state.value

fun setRecordingActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Null means no start time is held. resetRecordingUiToIdle writes null here.
 */
fun getStartedAtMillis(state: MutableState<Long?>): Long? = state.value

fun getStopRequested(state: MutableState<Boolean>): Boolean = state.value

fun setStopRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getElapsedMillis(state: MutableState<Long>): Long = state.value

fun setElapsedMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

fun getPausedMillis(state: MutableState<Long>): Long = state.value

fun setPausedMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

fun getSampleCount(state: MutableState<Int>): Int = state.value

fun setSampleCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Reads floatValue, the unboxed accessor of MutableFloatState.
 */
fun getLevelProgress(state: MutableFloatState): Float = state.floatValue

private fun getPeakLevel(state: MutableState<Float>): Float = state.value

fun setPeakLevel(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Nullable, so this can be null as well as true or false. resetRecordingUiToIdle always writes
 * false, never null.
 */
fun getConfirmVisible(state: MutableState<Boolean?>): Boolean? = state.value

private fun getPauseRequested(state: MutableState<Boolean>): Boolean = state.value

private fun setPauseRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShouldScrollToTop(state: MutableState<Boolean>): Boolean = state.value

fun setShouldScrollToTop(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getLevelBarCount(state: MutableIntState): Int = state.intValue

private fun getRecentItems(state: MutableState<List<RecordingEntity>>): List<RecordingEntity> = state.value

private fun getRecentIds(state: MutableState<List<Long>>): List<Long> = state.value

private fun getRecentLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun setRecentLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPauseProcessing(state: MutableState<Boolean>): Boolean = state.value

private fun setPauseProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getResumeProcessing(state: MutableState<Boolean>): Boolean = state.value

fun setResumeProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFolderName(state: MutableState<String>): String = state.value

private fun getTitleText(state: MutableState<String>): String = state.value

private fun getSubtitleText(state: MutableState<String>): String = state.value

private fun getLastRecordingId(state: MutableState<Long?>): Long? = state.value

private fun getConfirmDeleteVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmDeleteVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getStopProcessing(state: MutableState<Boolean>): Boolean = state.value

fun setStopProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getStopPending(state: MutableState<Boolean>): Boolean = state.value

fun setStopPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getErrorMessage(state: MutableState<String>): String = state.value

private fun getStartProcessing(state: MutableState<Boolean>): Boolean = state.value

private fun setStartProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getRecordStartPhase(state: MutableState<RecordStartPhase>): RecordStartPhase = state.value

private fun getStartFailVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setStartFailVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getPauseHandshake(state: MutableState<Boolean>): Boolean = state.value

private fun setPauseHandshake(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getResumeHandshake(state: MutableState<Boolean>): Boolean = state.value

private fun setResumeHandshake(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getRecentRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRecentRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// No state query while a start is being held or has failed.
private fun canQueryRecState(recordStartPhase: MutableState<RecordStartPhase>): Boolean =
    getRecordStartPhase(recordStartPhase) != RecordStartPhase.HOLDING &&
        getRecordStartPhase(recordStartPhase) != RecordStartPhase.FAILED

/**
 * In IDLE or HELD the call reaches queryServiceState. In HOLDING or FAILED it returns without
 * doing anything, so callers need no phase check of their own.
 */
fun queryRecStateIfAllowed(context: Context, recordStartPhase: MutableState<RecordStartPhase>) {
    if (!canQueryRecState(recordStartPhase)) return
    queryServiceState(context)
}

/**
 * Uses the same phase guard as queryRecStateIfAllowed, but asks BridgeRecordingOverlayTicker to
 * send the query instead of querying the service directly.
 */
fun requestOverlayRecStateQueryIfAllowed(context: Context, recordStartPhase: MutableState<RecordStartPhase>) {
    if (!canQueryRecState(recordStartPhase)) return
    BridgeRecordingOverlayTicker.requestBleRecStateQuery(context)
}

/**
 * Clears both stop flags together, so a pending stop is dropped along with the processing
 * indicator.
 */
fun dismissStopProcessing(stopProcessing: MutableState<Boolean>, stopPending: MutableState<Boolean>) {
    setStopProcessing(stopProcessing, false)
    setStopPending(stopPending, false)
}

/**
 * Clears the pause and resume handshakes as a pair. resetRecordingUiToIdle uses this so neither
 * handshake outlives a reset.
 */
fun clearPauseHandshake(pauseHandshake: MutableState<Boolean>, resumeHandshake: MutableState<Boolean>) {
    setPauseHandshake(pauseHandshake, false)
    setResumeHandshake(resumeHandshake, false)
}

/**
 * Returns every recording field to its idle value and notifies the overlay. startFailVisible is
 * not a parameter, so a visible fail dialog is left untouched.
 */
fun resetRecordingUiToIdle(
    context: Context,
    isRecordingState: MutableState<Boolean>,
    startedAtState: MutableState<Long?>,
    isPausedState: MutableState<Boolean>,
    accumulatedMsState: MutableState<Long>,
    segmentT0ErState: MutableState<Long>,
    elapsedSecState: MutableState<Int>,
    elapsedFloatState: MutableFloatState,
    awaitingPauseAckState: MutableState<Boolean>,
    resumeAfterPauseAckState: MutableState<Boolean>,
    showStopProcessingState: MutableState<Boolean>,
    stopAwaitingIngestState: MutableState<Boolean>,
    prevIsRecordingState: MutableState<Boolean?>,
    startPhaseState: MutableState<RecordStartPhase>,
) {
    setRecordingActive(isRecordingState, false)
    setLongState(startedAtState, null)
    setStopRequested(isPausedState, false)
    setElapsedMillis(accumulatedMsState, 0L)
    setPausedMillis(segmentT0ErState, 0L)
    setSampleCount(elapsedSecState, 0)
    setFloatState(elapsedFloatState, 0f)
    clearPauseHandshake(awaitingPauseAckState, resumeAfterPauseAckState)
    dismissStopProcessing(showStopProcessingState, stopAwaitingIngestState)
    setBooleanState(prevIsRecordingState, false)
    // A FAILED phase survives the reset, which keeps state queries blocked. Any other phase,
    // HOLDING and HELD included, drops to IDLE.
    if (getRecordStartPhase(startPhaseState) != RecordStartPhase.FAILED) {
        setRecordStartPhaseState(startPhaseState, RecordStartPhase.IDLE)
    }
    // The overlay gets isRecording false and a start time of 0L, matching the null written to
    // startedAtState above.
    BridgeRecordingOverlayTicker.onBleRecState(
        context = context,
        running = false,
        startedAtWallMs = 0L,
    )
}

private fun dismissStartProcessing(startProcessing: MutableState<Boolean>) {
    setStartProcessing(startProcessing, false)
}

/**
 * First step of a start. HOLDING blocks state queries, any earlier fail dialog is hidden, and the
 * processing indicator is shown. markStartHeld or markStartFailed each end this step by hiding the
 * indicator again.
 */
fun beginStartHolding(
    startPhaseState: MutableState<RecordStartPhase>,
    showStartFailDialogState: MutableState<Boolean>,
    showStartProcessingState: MutableState<Boolean>,
) {
    setRecordStartPhaseState(startPhaseState, RecordStartPhase.HOLDING)
    setStartFailVisible(showStartFailDialogState, false)
    setStartProcessing(showStartProcessingState, true)
}

/**
 * Success path. HELD lets state queries run again.
 */
fun markStartHeld(recordStartPhase: MutableState<RecordStartPhase>, startProcessing: MutableState<Boolean>) {
    setRecordStartPhaseState(recordStartPhase, RecordStartPhase.HELD)
    dismissStartProcessing(startProcessing)
}

/**
 * Failure path. FAILED keeps state queries blocked and survives resetRecordingUiToIdle. The fail
 * dialog is shown after the processing indicator is hidden.
 */
fun markStartFailed(
    startPhaseState: MutableState<RecordStartPhase>,
    showStartProcessingState: MutableState<Boolean>,
    showStartFailDialogState: MutableState<Boolean>,
) {
    setRecordStartPhaseState(startPhaseState, RecordStartPhase.FAILED)
    dismissStartProcessing(showStartProcessingState)
    setStartFailVisible(showStartFailDialogState, true)
}

/**
 * Hiding the fail dialog also sets the phase to IDLE, which lets state queries run again after a
 * failure.
 */
private fun dismissStartFailDialog(
    startFailVisible: MutableState<Boolean>,
    recordStartPhase: MutableState<RecordStartPhase>,
) {
    setStartFailVisible(startFailVisible, false)
    setRecordStartPhaseState(recordStartPhase, RecordStartPhase.IDLE)
}

/**
 * Loads at most MAX_RECENT_ITEMS recordings of BRIDGE_FOLDER_NAME for uid. Any exception is caught
 * and logged and no holder changes, so recentLoaded stays false until a load succeeds.
 */
suspend fun refreshRecent(
    repository: RecordingRepository,
    recentLoaded: MutableState<Boolean>,
    recentIds: MutableState<List<Long>>,
    recentItems: MutableState<List<RecordingEntity>>,
    shouldScrollToTop: MutableState<Boolean>,
    uid: Int,
    autoScroll: Boolean = false,
) {
    try {
        // Sorts each recording by the latest of serverUpdatedAt, lastSyncTime and createdAt,
        // newest first. A null time becomes Long.MIN_VALUE, so it never beats createdAt. Example:
        // serverUpdatedAt null, lastSyncTime 500 and createdAt 300 sort by 500.
        val items =
            repository.listByFolder(uid, BRIDGE_FOLDER_NAME)
                .sortedByDescending { maxOf(it.serverUpdatedAt ?: Long.MIN_VALUE, it.lastSyncTime ?: Long.MIN_VALUE, it.createdAt) }
                .take(MAX_RECENT_ITEMS)
        val ids = items.map { it.id }
        // Compares the whole id list, not only the first id, so a reorder, removal or addition
        // each counts as a change. Before the first successful load recentLoaded is false, so that
        // load never counts as a change.
        val hasNewTopItem = getRecentLoaded(recentLoaded) && ids != getRecentIds(recentIds)
        setRecordingListState(recentItems, items)
        // Stored only after hasNewTopItem was computed from the old ids. Storing first would make
        // the comparison always see equal lists.
        setLongListState(recentIds, ids)
        // A scroll is requested only when the caller passes autoScroll true. This function only
        // ever sets the flag true and leaves clearing it to other writers.
        if (autoScroll && hasNewTopItem) {
            setShouldScrollToTop(shouldScrollToTop, true)
        }
        // Marked loaded last, so the first successful refresh never triggers a scroll.
        setRecentLoaded(recentLoaded, true)
        Timber.tag(TAG).d("✅ refreshRecent: uid=$uid, folder=$BRIDGE_FOLDER_NAME, items=${items.size}, ids=$ids")
    } catch (e: Exception) {
        // On failure the previous items, ids and loaded flag stay as they were.
        Timber.tag(TAG).e(e, "%s", "❌ refreshRecent failed: uid=$uid")
    }
}


/*
 * Draws the recording screen's waveform bars and a scrolling time ruler on a Compose canvas, and
 * offers thin helpers around Compose state. drawBarAt paints one vertically centered rounded bar,
 * skips bars outside 0..maxX, and can fade bars in across a horizontal band. TicksOverlay keeps
 * the current elapsed time at the horizontal center and moves the ruler 220 px per second, with
 * long ticks on whole seconds, short ticks on half seconds and mm:ss labels. The rest forward to
 * the shared formatters or read or write a single state value.
 */

// Recording screen helpers: wave-bar drawing, tick-mark overlay,
// formatting helpers, and small state read and write helpers.

/** 单根条：在 x 处绘制圆角条，开启 fade 时在 fadeStart..fadeEnd 区间内渐显 */
private fun DrawScope.drawBarAt(
    x: Float,
    sample: Float,
    minHeight: Float,
    maxHeight: Float,
    barWidth: Float,
    cornerRadius: Float,
    centerY: Float,
    maxX: Float,
    color: Color,
    fadeStart: Float,
    fadeEnd: Float,
    fade: Boolean
) {
    // A bar is culled only when it lies wholly left of 0 or starts right of maxX, so bars that are
    // partly visible at either edge are still drawn.
    if (x + barWidth < 0f || x > maxX) return
    // Worked example: sample 0.5 with maxHeight 40 gives 20, while sample 0.01 gives 0.4 and is
    // raised to minHeight. Samples above 1 or below 0 are clamped first.
    val h = (sample.coerceIn(0f, 1f) * maxHeight).coerceAtLeast(minHeight)
    val top = centerY - h / 2f
    // With fadeStart 0 and fadeEnd 40, x = 10 gives alpha 0.25. If fadeEnd equals fadeStart the
    // ramp branch is never reached, so there is no division by zero.
    val alpha = when {
        !fade -> 1f
        x < fadeStart -> 0f
        x < fadeEnd -> ((x - fadeStart) / (fadeEnd - fadeStart)).coerceIn(0f, 1f)
        else -> 1f
    }
    // Bars that would be almost invisible are skipped rather than drawn.
    if (alpha <= 0.01f) return
    drawRoundRect(
        color = color.copy(alpha = alpha),
        topLeft = Offset(x, top),
        size = Size(barWidth, h),
        cornerRadius = CornerRadius(cornerRadius, cornerRadius)
    )
}

/**
 * 时间刻度叠加层：以 [elapsed] 为中心绘制整秒长刻度、半秒短刻度以及 mm:ss 标签。
 *
 * @param totalHeight 画布总高度，默认为 [RecordingLayout.TickBandHeight]
 * @param bandColor 行背景色，默认透明
 * @param lineColor 刻度线颜色
 */
@Composable
internal fun TicksOverlay(
    elapsed: Float,
    modifier: Modifier = Modifier,
    totalHeight: Dp = RecordingLayout.TickBandHeight,
    bandColor: Color = Color.Transparent,
    lineColor: Color = overlayHeavy
) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(totalHeight)
    ) {
        // Speed is in raw pixels per second, not dp, so the ruler's scroll rate on screen depends
        // on display density.
        val TICKS_SPEED = 220f
        val tickLen = 6.dp.toPx()           // 整点刻度长度
        val tickLenHalf = 3.dp.toPx()       // 半点刻度长度
        val tickLabelGap = 2.dp.toPx()
        val tickLabelTopPad = 2.dp.toPx()

        drawRect(color = bandColor, size = size)

        val centerX = size.width * 0.5f
        // viewHalf is the number of seconds visible on each side of center. Width 880 gives 440 /
        // 220 = 2 s, so elapsed 10.3 loops sec from 7 to 14.
        val viewHalf = centerX / TICKS_SPEED
        // 可见范围两端各多画一格
        val i0 = floor(elapsed - viewHalf).toInt() - 1
        val i1 = ceil(elapsed + viewHalf).toInt() + 1

        val nativePaint = Paint().apply {
            this.color = 0x99000000.toInt()
            textSize = 12.dp.toPx()
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        val fm = nativePaint.fontMetrics
        // Ascent is negative, so subtracting it places the top of the glyphs at tickLabelTopPad.
        val labelBaselineY = tickLabelTopPad - fm.ascent
        // 刻度线底端位于标签下方，不超出画布高度
        val tickYClamped = (tickLabelGap + labelBaselineY + tickLen).coerceAtMost(size.height)
        val minTextGap = 42.dp.toPx()
        // Starts far to the left so the first label always passes the gap test. Because text is
        // center-aligned, the gap is measured between label centers.
        var lastLabelRightX = -1000f

        for (sec in i0..i1) {
            // Worked example: sec 11 at elapsed 10.3 sits 0.7 × 220 = 154 px right of center.
            val x = centerX + (sec - elapsed) * TICKS_SPEED
            // Skipping here also skips this second's half tick, although the half tick's own range
            // check would allow it.
            if (x < -120f || x > size.width + 80f) continue

            drawLine(
                color = lineColor,
                start = Offset(x, tickYClamped),
                end = Offset(x, tickYClamped - tickLen),
                strokeWidth = 1f
            )

            // Labels are drawn only for non-negative seconds and kept at least 8 px from the left
            // edge and 16 px from the right edge.
            if (sec >= 0 && x >= 8f && x <= size.width - 16f) {
                if (x - lastLabelRightX >= minTextGap) {
                    // Worked example: sec 75 becomes "01:15". Minutes do not wrap, so sec 3600
                    // becomes "60:00".
                    val mm = sec / 60
                    val ss = sec % 60
                    val label = String.format("%02d:%02d", mm, ss)
                    drawContext.canvas.nativeCanvas.drawText(
                        label,
                        x.toFloat(),
                        labelBaselineY,
                        nativePaint
                    )
                    lastLabelRightX = x
                }
            }

            // 中间半刻度（时间轴次级）
            val xMid = centerX + (sec + 0.5f - elapsed) * TICKS_SPEED
            // The half tick sits midway to the next second and uses the same off-screen margins as
            // the whole-second ticks.
            if (xMid in -120f..(size.width + 80f)) {
                drawLine(
                    color = lineColor,
                    start = Offset(xMid, tickYClamped),
                    end = Offset(xMid, tickYClamped - tickLenHalf),
                    strokeWidth = 1f
                )
            }
        }
    }
}

/**
 * Kept only to delegate to DurationFormatter, as the ReplaceWith hint points callers there.
 */
@Deprecated("使用 DurationFormatter.formatElapsed() 替代", ReplaceWith("DurationFormatter.formatElapsed(sec)"))
internal fun formatElapsed(sec: Int): String = DurationFormatter.formatElapsed(sec)

@Deprecated("使用 DateTimeFormatter.formatDateTimeCompact() 替代", ReplaceWith("DateTimeFormatter.formatDateTimeCompact(ts)"))
fun formatDateTimeCompact(ts: Long?): String = DateTimeFormatter.formatDateTimeCompact(ts).orEmpty()

/**
 * Passing null clears the stored value.
 */
fun setLongState(s: MutableState<Long?>, v: Long?) {
    s.value = v
}

// ---------- 状态读写辅助函数 ----------
fun setFloatState(s: MutableFloatState, v: Float) { s.floatValue = v }

fun setBooleanState(s: MutableState<Boolean?>, v: Boolean?) { s.value = v }

fun setIntState(s: MutableIntState, v: Int) { s.intValue = v }

fun setStringState(s: MutableState<String>, v: String) { s.value = v }

/**
 * setStringState2 through setStringState4 assign exactly like setStringState.
 */
fun setStringState2(s: MutableState<String>, v: String) { s.value = v }

fun setStringState3(s: MutableState<String>, v: String) { s.value = v }

fun setLongState2(s: MutableState<Long?>, v: Long?) { s.value = v }

fun setStringState4(s: MutableState<String>, v: String) { s.value = v }

fun setRecordStartPhaseState(s: MutableState<RecordStartPhase>, v: RecordStartPhase) { s.value = v }

private fun setRecordingListState(s: MutableState<List<RecordingEntity>>, v: List<RecordingEntity>) { s.value = v }

private fun setIntState2(s: MutableIntState, v: Int) { s.intValue = v }

private fun setLongSetState(s: MutableState<Set<Long>>, v: Set<Long>) { s.value = v }

private fun setLongListState(s: MutableState<List<Long>>, v: List<Long>) { s.value = v }

// 读取 State 值
private fun readEnvLongOrNull(s: State<Long?>): Long? { return s.value }

private fun readEnvLong(s: State<Long>): Long { return s.value }

private fun readEnvFloat(s: State<Float>): Float { return s.value }

private fun readEnvLong2(s: State<Long>): Long { return s.value }

private fun readLongState(s: State<Long>): Long { return s.value }

private fun readDownloadTasks(s: State<List<DownloadTaskInfo>>): List<DownloadTaskInfo> { return s.value }

/*
 * Helpers for the bridge recording screen: thin readers for Compose state, a settings launcher for
 * the overlay permission, a cloud download starter and a lifecycle hook. The download path runs
 * its guards in a fixed order: an existing local file, a missing operation ID, a download already
 * running, then no network. Each of these ends with navigation or a toast before any remote call
 * is made. Only when all guards pass does it launch on the given scope, fetch a presigned URL and
 * hand it to DownloadManager.
 */

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readDownloadIds(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun openPermissionSettingsAndHide(
    context: Context,
    showPermissionDialog: MutableState<Boolean>,
) {
    // The dialog flag is cleared before leaving for settings, so the dialog is no longer shown
    // when the user returns to the screen.
    showPermissionDialog.value = false
    FloatingSessionTimerOverlay.openPermissionSettings(context)
}

internal fun startCloudDownload(
    context: Context,
    controller: NavHostController,
    downloadScope: CoroutineScope,
    user: UserPrefs.User?,
    service: Service,
    recording: RecordingEntity,
) {
    val recordingId = recording.id
    // A non-blank filePath counts as already downloaded, so the tap opens the record detail
    // instead of fetching the file again.
    if (recording.filePath.isNotBlank()) {
        ClickAlignLog.record(
            context,
            "record_cloud_download_already",
            "BridgeRecordingViewController",
            ext = mapOf(
                "recording_id" to recordingId.toString(),
                "source" to "bridge",
                "reason" to "local_exists",
            ),
        )
        RecordingSessionGate.tryNavigateToRecordDetail(context, controller, recording.id)
        return
    }

    // The operation ID is the upload ID that presignGet needs, so without it there is no remote
    // copy to request.
    val uploadId = recording.operationId
    if (uploadId.isNullOrBlank()) {
        ToastUtils.showShort(context, "Missing remote URL")
        return
    }

    // A second tap while this recording is still downloading opens the record tab of the download
    // list instead of starting a duplicate download.
    if (DownloadManager.isActive(recordingId)) {
        ClickAlignLog.record(
            context,
            "record_cloud_download_already",
            "BridgeRecordingViewController",
            ext = mapOf(
                "recording_id" to recordingId.toString(),
                "source" to "bridge",
                "reason" to "in_progress",
            ),
        )
        controller.navigate("downloadList?tab=record")
        return
    }

    if (!NetworkUtils.isNetworkAvailable(context)) {
        ToastUtils.showShort(context, R.string.download_no_network)
        return
    }

    downloadScope.launch {
        ClickAlignLog.record(
            context,
            "record_cloud_download_click",
            "BridgeRecordingViewController",
            ext = mapOf(
                "recording_id" to recordingId.toString(),
                "upload_id" to (recording.operationId ?: "-"),
                "source" to "bridge",
            ),
        )
        // With no signed-in user the ID passed to presignGet falls back to 0.
        val userId = user?.id?.toInt() ?: 0
        // runCatching swallows any exception from the request or from handle() except a
        // cancellation (the screen left), and a blank URL is treated like a missing one, so both
        // cases end in the same toast. The non-null assertion relies on the operationId check
        // made before launch.
        val url = runCatching {
            service.presignGet(userId, recording.operationId!!).handle()
        }.getOrElse { e -> if (e is CancellationException) throw e; null }?.data?.url?.takeIf { it.isNotBlank() }
        if (url == null) {
            ToastUtils.showShort(context, "Failed to get download URL")
            return@launch
        }
        DownloadManager.startDownload(recordingId, url)
    }
}

// Re-queries the recording state whenever the screen resumes; the observer is removed on dispose.
private fun observeRecordingLifecycle(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    recStateBits: MutableState<RecordStartPhase>,
    onDispose: DisposableEffectScope,
): DisposableEffectResult {
    // On each resume the state is queried for both the screen and the overlay, and a recording
    // paused for audio focus is asked to resume.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            queryRecStateIfAllowed(context, recStateBits)
            requestOverlayRecStateQueryIfAllowed(context, recStateBits)
            RecordingService.tryResumeAfterAudioFocusPause(context)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/*
 * Turns a live dB reading into a scrolling history of waveform samples and draws it as bars around
 * a vertical centre line. rememberEnv runs a coroutine while recording is active and unpaused.
 * Each tick it smooths the reading, adds texture and stamps the sample with an elapsed time that
 * never goes backwards, keeping at most 200 samples. IOSWaveBars reads that list and draws the
 * newest samples leftwards from the centre, then empty bars on the right, then the gradient line.
 * Stopping replaces the history with a flat 60-sample template, while pausing or freezing leaves
 * it untouched.
 */

/**
 * Returns the same observable list on every recomposition; the coroutine changes it in place, so
 * anything drawing it recomposes as samples arrive.
 */
@Composable
internal fun rememberEnv(
    isRecording: Boolean,
    isPaused: Boolean,
    /** When true, sampling stops and the current history is kept as it is. */
    freezeUi: Boolean = false,
    dbNow: Float,
    startedAt: Long?,
    accumulatedMs: Long,
    segmentT0Er: Long
): List<WaveSample> {
    val waveform = remember { mutableStateListOf<WaveSample>() }
    // Wrapping these inputs in updated state lets the running loop read their newest values
    // without restarting the effect; only the keys on the LaunchedEffect restart it.
    val dbNowState = rememberUpdatedState(dbNow)
    val startedAtState = rememberUpdatedState(startedAt)
    val accumulatedMsState = rememberUpdatedState(accumulatedMs)
    val segmentT0State = rememberUpdatedState(segmentT0Er)
    val rng = remember { Random() }
    val density = LocalDensity.current
    // Example: a bar step of 8.8 px gives 8.8 / 880 * 1000 = 10 ms per sample; the result is
    // clamped to 8..120 ms.
    val sampleIntervalMs =
        remember(density) {
            val stepPx = with(density) { (RecordingLayout.BarWidth + RecordingLayout.BarGap).toPx() }
            // One bar step per sample at a scroll speed of 880 px per second.
            (stepPx / 880f * 1000f)
                .toLong()
                .coerceIn(8L, 120L)
        }
    // Flat template shown whenever recording is stopped.
    val staticTemplate = remember { List(60) { WaveSample(0f, 0f) } }

    /** Maps a live dB reading (-45..0) to an envelope level between 0.02 and 1. */
    fun normFromDb(db: Float): Float {
        // Worked values: -45 dB maps to 0.02 and 0 dB maps to 1. At -22.5 dB, normalized is 0.5,
        // curved is 1 - 0.25 = 0.75, and the result is 0.98 * 0.75 + 0.02 = 0.755, so mid levels
        // are lifted.
        val normalized = (db.coerceIn(-45f, 0f) + 45f) / 45f
        val inverse = 1f - normalized
        val curved = 1f - inverse * inverse
        return (0.98f * curved + 0.02f).coerceIn(0f, 1f)
    }

    LaunchedEffect(isRecording, isPaused, startedAt, sampleIntervalMs, freezeUi) {
        if (!isRecording || startedAt == null || isPaused || freezeUi) {
            // Pause / freeze: keep the existing history; only a stop resets it.
            if (!isRecording) {
                waveform.clear()
                waveform.addAll(staticTemplate)
            }
            return@LaunchedEffect
        }

        // A history that is all zeros, such as the static template, counts as empty and is cleared
        // instead of being scrolled on.
        val hasHistory = waveform.isNotEmpty() && waveform.any { it.amplitude != 0f }
        if (!hasHistory) {
            waveform.clear()
        }
        // Continue smoothing from the last drawn amplitude.
        var envelope = waveform.lastOrNull()?.amplitude ?: 0f
        // When resuming, waiting one interval first spaces the first new sample like every later
        // one.
        if (hasHistory) delay(sampleIntervalMs)
        var sampleIndex = waveform.size
        while (isActive) {
            val normDb = normFromDb(dbNowState.value)
            // The envelope rises faster than it falls. Example: envelope 0.2 and target 0.6 give
            // 0.2 + 0.4 * 0.35 = 0.34 on this tick.
            val smoothing = if (normDb > envelope) 0.35f else 0.15f
            envelope += (normDb - envelope) * smoothing
            val level = envelope.coerceIn(0f, 1f)
            // Every odd cell is damped by a random 0.70–0.90 factor for texture.
            val finalAmp = if (sampleIndex++ % 2 == 1) {
                val boundary = 0.70f + rng.nextFloat() * 0.20f
                (level * boundary).coerceIn(0.02f, 1f)
            } else {
                level
            }
            val elapsedSec = (
                effectiveElapsedMs(
                    true,
                    startedAtState.value,
                    accumulatedMsState.value,
                    segmentT0State.value
                ) / 1000f
            )
            // Elapsed time never runs backwards within the history.
            val time = waveform.lastOrNull()?.elapsedSec
                ?.let { last -> maxOf(elapsedSec, last) }
                ?: elapsedSec
            waveform.add(WaveSample(finalAmp, time))
            // Drops the oldest sample once the list exceeds 200 entries.
            if (waveform.size > 200) waveform.removeAt(0)
            delay(sampleIntervalMs)
        }
    }
    return waveform
}

@Composable
internal fun IOSWaveBars(
    samples: List<WaveSample>,
    isRecording: Boolean,
    modifier: Modifier = Modifier.fillMaxWidth()
) {
    val accent = remember { accentBlueLighter }
    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height

        val centerX = width / 2f
        val centerY = height / 2f

        val strokeWidth = 2.dp.toPx()
        val barW = RecordingLayout.BarWidth.toPx()
        val step = barW + RecordingLayout.BarGap.toPx()
        val sidePadding = 24.dp.toPx()
        val trailingPadding = 24.dp.toPx()
        val halfLine = strokeWidth / 2f
        val lineLeft = centerX - halfLine

        // Left-side bars start one bar width left of the line's left edge, and right-side bars
        // start at its right edge, so no bar overlaps the line.
        var nextLeftX = lineLeft - barW
        var nextRightX = centerX + halfLine
        val fadeEnd = 36.dp.toPx() + sidePadding
        // Bar height is capped at half the canvas height or 300 dp, whichever is smaller.
        val maxBarHeight = min(0.5f * height, 300.dp.toPx())
        val minBarHeight = 2.dp.toPx()
        var activeIndex = 0

        // Past samples run leftwards from the centre line, newest first.
        if (isRecording) {
            for (index in samples.lastIndex downTo 0) {
                val barX = nextLeftX - activeIndex * step
                // Stops once a bar would lie entirely past the left edge.
                if (barX + barW < 0f) break
                val a = samples[index].amplitude
                drawBarAt(
                    x = barX, sample = a, minHeight = minBarHeight, maxHeight = maxBarHeight,
                    barWidth = barW, cornerRadius = barW, centerY = centerY, maxX = width, color = accent,
                    fadeStart = sidePadding, fadeEnd = fadeEnd, fade = true
                )
                activeIndex += 1
            }
        } else {
            // When not recording, only bars that fit between the side padding and the line are
            // drawn. Example: nextLeftX 100, padding 24 and step 8 give (76 / 8).toInt() + 1 = 10
            // bars.
            val end = ((nextLeftX - sidePadding) / step).toInt().coerceAtLeast(0) + 1
            val iterations = min(samples.size, end)
            var index = samples.lastIndex
            var drawn = 0
            while (drawn < iterations && index >= 0) {
                drawBarAt(
                    x = nextLeftX, sample = samples[index].amplitude, minHeight = minBarHeight, maxHeight = maxBarHeight,
                    barWidth = barW, cornerRadius = barW, centerY = centerY, maxX = width, color = accent,
                    fadeStart = sidePadding, fadeEnd = fadeEnd, fade = true
                )
                drawn += 1
                index -= 1
                nextLeftX -= step
            }
        }

        // Empty placeholder bars fill the right side up to the trailing padding.
        while (nextRightX + barW <= width - trailingPadding) {
            drawBarAt(
                x = nextRightX, sample = 0f, minHeight = minBarHeight, maxHeight = maxBarHeight,
                barWidth = barW, cornerRadius = barW, centerY = centerY, maxX = width, color = accent,
                fadeStart = sidePadding, fadeEnd = fadeEnd, fade = false
            )
            nextRightX += step
        }

        // Narrow 2 dp gradient line at the centre.
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFFAF52DE),
                    Color(0xFF007AFF)
                ),
                startY = 0f,
                endY = height
            ),
            topLeft = Offset(lineLeft, 0f),
            size = Size(strokeWidth, height)
        )
    }
}

/**
 * The recording centre: shows the bridge recording service's state (timer, waveform, pause and
 * stop controls), drives it through intents, and keeps in step with it through the UnifiedReceiver
 * broadcasts. The first state comes from the service's "rec_state" preferences, then a state query
 * is sent; every later change arrives as a broadcast. A side sheet lists the newest recordings of
 * the Default folder.
 */
@Composable
fun BridgeRecordingScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val (user, uid) = UserDataUtils.rememberUser(context)
    val repo = remember(context) { RecordingRepository(context.applicationContext) }

    val currentDbState = remember { mutableStateOf(-40f) }
    val prevIsRecordingState = remember { mutableStateOf<Boolean?>(null) }
    val isRecordingState = remember { mutableStateOf(false) }
    val accumulatedMsState = remember { mutableStateOf(0L) }
    val lastBridgeSessionIdState = remember { mutableStateOf<String?>(null) }
    val isPausedState = remember { mutableStateOf(false) }
    val awaitingPauseAckState = remember { mutableStateOf(false) }
    val startPhaseState = remember { mutableStateOf(RecordStartPhase.IDLE) }
    val showStartProcessingState = remember { mutableStateOf(false) }
    val showStartFailDialogState = remember { mutableStateOf(false) }
    val startedAtState = remember { mutableStateOf<Long?>(null) }
    val segmentT0ErState = remember { mutableStateOf(0L) }
    val resumeAfterPauseAckState = remember { mutableStateOf(false) }
    val showStopProcessingState = remember { mutableStateOf(false) }
    val stopAwaitingIngestState = remember { mutableStateOf(false) }
    val elapsedSecState = remember { mutableStateOf(0) }
    val elapsedFloatState = remember { mutableFloatStateOf(0f) }
    val hasNewRecentState = remember { mutableStateOf(false) }
    val sideSheetVersionState = remember { mutableIntStateOf(0) }
    val recentInitializedState = remember { mutableStateOf(false) }
    val lastRecentIdsState = remember { mutableStateOf<List<Long>>(emptyList()) }
    val recentItemsState = remember { mutableStateOf<List<RecordingEntity>>(emptyList()) }
    val processedRecordIdState = remember { mutableStateOf<Long?>(null) }
    val processedTitleState = remember { mutableStateOf<String?>(null) }
    val processedMessageState = remember { mutableStateOf("") }
    val processedConfirmTextState = remember { mutableStateOf("") }
    val showProcessedDialogState = remember { mutableStateOf(false) }
    val shouldScrollToTopState = remember { mutableStateOf(false) }
    val sideSheetOpenState = remember { mutableStateOf(false) }
    val durationCache = remember { mutableStateMapOf<Long, Long>() }
    val downloadTasks by DownloadManager.taskListFlow.collectAsState(initial = emptyList())

    // The service's saved state is shown at once; the query below brings the live state.
    LaunchedEffect(Unit) {
        val sp = readServiceSp(context)
        isRecordingState.value = sp.isRecording
        prevIsRecordingState.value = sp.isRecording
        startedAtState.value = sp.startedAt
        isPausedState.value = sp.isPaused
        accumulatedMsState.value = sp.accumulatedMs
        segmentT0ErState.value = sp.segmentT0Er
        val ms = effectiveElapsedMs(sp.isRecording, sp.startedAt, sp.accumulatedMs, sp.segmentT0Er)
        elapsedSecState.value = (ms / 1000L).toInt()
        elapsedFloatState.floatValue = ms / 1000f
        queryRecStateIfAllowed(context, startPhaseState)
    }

    DisposableEffect(context, user?.id) {
        val unifiedReceiver = UnifiedReceiver(
            context, user, currentDbState, prevIsRecordingState, isRecordingState, accumulatedMsState,
            lastBridgeSessionIdState, isPausedState, awaitingPauseAckState, startPhaseState,
            showStartProcessingState, showStartFailDialogState, startedAtState, segmentT0ErState,
            resumeAfterPauseAckState, showStopProcessingState, stopAwaitingIngestState, elapsedSecState,
            elapsedFloatState, hasNewRecentState, sideSheetVersionState, scope, repo,
            recentInitializedState, lastRecentIdsState, recentItemsState, processedRecordIdState,
            processedTitleState, processedMessageState, processedConfirmTextState, showProcessedDialogState,
        )
        val filter = IntentFilter().apply {
            addAction(ACTION_LEVEL)
            addAction(ACTION_RECORD_COMPLETE)
            addAction(ACTION_RECORD_INGESTED)
            addAction(RecordingService.ACTION_REC_STATE)
            addAction("com.example.dymestyandroid.recorder.STATE_UPDATED")
            addAction("com.example.dymestyandroid.recorder.RECORD_FINISHED")
            addAction("com.example.dymestyandroid.action.RECORD_PROCESSED")
            addAction("com.rennorio.blebridge.action.BLE_RECORD_STARTED")
            addAction("com.rennorio.blebridge.action.BLE_RECORD_STOPPED")
        }
        // The bridge process runs under the same uid, so a not-exported receiver still hears it.
        ContextCompat.registerReceiver(context, unifiedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        RecordAnalytics.logEnter(context, user?.id)
        BridgeRecordingScreenReceiverDisposer(context, user, unifiedReceiver)
    }

    DisposableEffect(lifecycleOwner) {
        observeRecordingLifecycle(lifecycleOwner, context, startPhaseState, this)
    }

    // The timer runs from the service's clocks while recording and not paused or stopping.
    LaunchedEffect(isRecordingState.value, isPausedState.value, showStopProcessingState.value, startedAtState.value, segmentT0ErState.value) {
        while (isRecordingState.value && !isPausedState.value && !showStopProcessingState.value) {
            val ms = effectiveElapsedMs(true, startedAtState.value, accumulatedMsState.value, segmentT0ErState.value)
            elapsedSecState.value = (ms / 1000L).toInt()
            elapsedFloatState.floatValue = ms / 1000f
            delay(50L)
        }
    }

    // A start that gets no confirmation in time is given up.
    LaunchedEffect(showStartProcessingState.value) {
        if (!showStartProcessingState.value) return@LaunchedEffect
        delay(START_PROCESSING_TIMEOUT_MS)
        if (getRecordStartPhase(startPhaseState) == RecordStartPhase.HOLDING) {
            markStartFailed(startPhaseState, showStartProcessingState, showStartFailDialogState)
        }
    }

    // While stopping, the state is asked for again in case the final broadcast was missed.
    LaunchedEffect(showStopProcessingState.value) {
        while (showStopProcessingState.value) {
            delay(STOP_PROCESSING_REQUERY_MS)
            if (!showStopProcessingState.value) break
            repeat(QUERY_RETRY_COUNT) {
                queryRecStateIfAllowed(context, startPhaseState)
                delay(QUERY_RETRY_DELAY_MS)
            }
        }
    }

    LaunchedEffect(uid, sideSheetVersionState.intValue) {
        if (uid > 0) {
            refreshRecent(repo, recentInitializedState, lastRecentIdsState, recentItemsState, shouldScrollToTopState, uid)
        }
    }

    val content = remember(context, user, scope) {
        BridgeRecordingScreenBody(
            elapsedFloatState, isRecordingState, isPausedState, showStopProcessingState, currentDbState,
            startedAtState, accumulatedMsState, segmentT0ErState, elapsedSecState, context, user, scope,
            stopAwaitingIngestState, startPhaseState, awaitingPauseAckState, resumeAfterPauseAckState,
            showStartFailDialogState, showStartProcessingState,
        )
    }

    Box(modifier = Modifier.fillMaxSize()) {
        PageScaffold(
            title = stringResource(R.string.record_ai_recording_title),
            onBack = { navController.popBackStack() },
            actions = {
                IconButton(onClick = {
                    hasNewRecentState.value = false
                    sideSheetOpenState.value = true
                }) {
                    Image(
                        painter = painterResource(R.drawable.open_list),
                        contentDescription = "Recent recordings",
                        modifier = Modifier.size(24.dp),
                    )
                }
            },
        ) { innerPadding ->
            content(innerPadding)
        }

        RecentSideSheet(
            expanded = sideSheetOpenState.value,
            onDismiss = { sideSheetOpenState.value = false },
            recentItems = recentItemsState.value,
            recentListLoading = !recentInitializedState.value,
            downloadProgress = downloadTasks.associate { it.recordingId to it.progressPercent },
            downloading = downloadTasks.associate { it.recordingId to (it.state == DownloadState.Downloading) },
            durationCache = durationCache,
            onClickItem = { rec ->
                sideSheetOpenState.value = false
                RecordingSessionGate.tryNavigateToRecordDetail(context, navController, rec.id)
            },
            onCloudDownloadClick = { rec ->
                startCloudDownload(context, navController, scope, user, ApiProvider.service, rec)
            },
            onClickMore = {
                sideSheetOpenState.value = false
                navController.previousBackStackEntry?.savedStateHandle?.let { handle ->
                    handle["switch_tab"] = 1
                    handle["switch_recording_sub_tab"] = "Recording"
                }
                navController.popBackStack()
            },
            version = sideSheetVersionState.intValue,
        )

        AppDialog(
            visible = showStartFailDialogState.value,
            onDismiss = { dismissStartFailDialog(showStartFailDialogState, startPhaseState) },
            message = stringResource(R.string.record_start_failed_try_later),
            confirmText = stringResource(R.string.common_confirm),
            onConfirm = { dismissStartFailDialog(showStartFailDialogState, startPhaseState) },
        )

        ConfirmDialog(
            visible = showProcessedDialogState.value,
            title = processedTitleState.value,
            message = processedMessageState.value,
            confirmText = processedConfirmTextState.value,
            dismissText = stringResource(R.string.common_cancel),
            onDismiss = { showProcessedDialogState.value = false },
            onConfirm = {
                showProcessedDialogState.value = false
                processedRecordIdState.value?.let { id ->
                    RecordingSessionGate.tryNavigateToRecordDetail(context, navController, id)
                }
            },
        )

        if (showStartProcessingState.value || showStopProcessingState.value) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
    }
}
