/*
 * Turns recorder and Bluetooth-bridge broadcasts into writes on Compose state holders supplied by
 * the screen, so the recording UI follows the recording service. Each action string picks a branch
 * that changes timer, pause, start-phase and stop-spinner state directly or through shared helpers
 * such as resetRecordingUiToIdle and dismissStopProcessing. Several branches also launch a refresh
 * of the 50 most recent recordings in the given scope, which replaces the cached list only when
 * its id set has changed. prevIsRecordingState is the shared memory used to spot a
 * recording-to-idle transition, so the branches that read it always write it back last. REC_STATE
 * carries the service's full snapshot and is the main point where pause handshakes, elapsed time
 * and end-of-recording handling are settled.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.RecordAnalytics
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.service.BridgeRecordingOverlayTicker
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.ToastUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 统一广播接收器
 * 处理所有录音相关的广播消息
 */
class UnifiedReceiver(
    private val context: Context,
    private val user: UserPrefs.User?,
    private val currentDbState: MutableState<Float>,
    private val prevIsRecordingState: MutableState<Boolean?>,
    private val isRecordingState: MutableState<Boolean>,
    private val accumulatedMsState: MutableState<Long>,
    private val lastBridgeSessionIdState: MutableState<String?>,
    private val isPausedState: MutableState<Boolean>,
    private val awaitingPauseAckState: MutableState<Boolean>,
    private val startPhaseState: MutableState<RecordStartPhase>,
    private val showStartProcessingState: MutableState<Boolean>,
    private val showStartFailDialogState: MutableState<Boolean>,
    private val startedAtState: MutableState<Long?>,
    private val segmentT0ErState: MutableState<Long>,
    private val resumeAfterPauseAckState: MutableState<Boolean>,
    private val showStopProcessingState: MutableState<Boolean>,
    private val stopAwaitingIngestState: MutableState<Boolean>,
    private val elapsedSecState: MutableState<Int>,
    private val elapsedFloatState: MutableFloatState,
    private val hasNewRecentState: MutableState<Boolean>,
    private val sideSheetVersionState: MutableIntState,
    private val scope: CoroutineScope,
    private val repo: RecordingRepository,
    private val recentInitializedState: MutableState<Boolean>,
    private val lastRecentIdsState: MutableState<List<Long>>,
    private val recentItemsState: MutableState<List<RecordingEntity>>,
    private val processedRecordIdState: MutableState<Long?>,
    private val processedTitleState: MutableState<String?>,
    private val processedMessageState: MutableState<String>,
    private val processedConfirmTextState: MutableState<String>,
    private val showProcessedDialogState: MutableState<Boolean>
) : BroadcastReceiver() {
    // The ctx argument is not read; every string lookup, helper call and toast uses the
    // constructor's context instead.
    override fun onReceive(ctx: Context, intent: Intent?) {
        // A null intent or an intent without an action is ignored before any state is touched.
        val act = intent?.action ?: return
        // 统一处理所有广播消息
            when (act) {
            "com.example.dymestyandroid.recorder.LEVEL" -> {
                // A missing "db" extra gives -40, so the level meter drops to that floor instead
                // of keeping the last reading.
                currentDbState.value = intent.getFloatExtra("db", -40f)
            }
            "com.example.dymestyandroid.recorder.STATE_UPDATED" -> {
                // Missing extras read as not recording and startedAt 0, which the lines below
                // treat as idle with no start time.
                val rec = intent.getBooleanExtra("isRecording", false)
                val startedAt = intent.getLongExtra("startedAt", 0L)
                // Captured before isRecordingState is overwritten, so the transition check further
                // down compares the old and new values.
                val prev = prevIsRecordingState.value
                // With no earlier broadcast seen, the current UI flag stands in for the previous
                // value, so a first "not recording" while the UI is idle does not count as a
                // recording that just ended.
                val wasRec = prev ?: isRecordingState.value   // 首次时用当前值，避免误判
                isRecordingState.value = rec
                // A start time of 0 or less becomes null even while recording, which keeps the
                // elapsed computation below at 0.
                startedAtState.value = if (rec) startedAt.takeIf { it > 0 } else null
                // While the stop spinner is showing, the displayed elapsed time is left alone so
                // it stays at the value it froze on.
                if (!showStopProcessingState.value) {
                    // Example: recording with startedAt 12,345 ms before now gives 12345 / 1000 =
                    // 12 seconds.
                    elapsedSecState.value = if (rec && startedAtState.value != null) {
                        ((System.currentTimeMillis() - (startedAtState.value ?: 0L)) / 1000).toInt()
                    } else 0
                }
                // 录音刚结束：标记有新录音并刷新最近录音
                if (wasRec && !rec) {
                    // Set before the refresh runs, so the new-recording mark appears even if the
                    // repository call fails or no user is present.
                    hasNewRecentState.value = true
                    // Bumping the version counter lets observers of the side sheet react without
                    // comparing list contents.
                    sideSheetVersionState.intValue++
                    user?.let { u ->
                        scope.launch {
                            // Runs only when a user is known; the id is converted with toInt for
                            // the repository call, and the block below runs only on success.
                            repo.list(limit = 50, userId = u.id.toInt()).onSuccess { listState ->
                                val newItems = listState.items
                                val lastIds = lastRecentIdsState.value
                                // Ids are compared as sets, so reordering alone does not count as
                                // a change: old [3,2,1] and new [1,2,3] leave the cache as it is.
                                // Before the first load the flag forces an update, even when both
                                // lists are empty.
                                if (!recentInitializedState.value || newItems.map { it.id }.toSet() != lastIds.toSet()) {
                                    recentInitializedState.value = true
                                    lastRecentIdsState.value = newItems.map { it.id }
                                    recentItemsState.value = newItems
                                    // On this path the new-recording mark is set again only when
                                    // the list really changed.
                                    hasNewRecentState.value = true
                                }
                            }
                        }
                    }
                    // A stop spinner still showing when recording ends is dismissed here, because
                    // this branch has nothing else to wait for.
                    if (showStopProcessingState.value) {
                        dismissStopProcessing(showStopProcessingState, stopAwaitingIngestState)
                    }
                }
                // Written last so the next broadcast treats this value as the previous state.
                prevIsRecordingState.value = rec
            }
            "com.example.dymestyandroid.action.RECORD_INGESTED" -> {
                // 新录音已保存：重置录音 UI 并刷新最近录音数据
                resetRecordingUiToIdle(
                    context = context,
                    isRecordingState = isRecordingState,
                    startedAtState = startedAtState,
                    isPausedState = isPausedState,
                    accumulatedMsState = accumulatedMsState,
                    segmentT0ErState = segmentT0ErState,
                    elapsedSecState = elapsedSecState,
                    elapsedFloatState = elapsedFloatState,
                    awaitingPauseAckState = awaitingPauseAckState,
                    resumeAfterPauseAckState = resumeAfterPauseAckState,
                    showStopProcessingState = showStopProcessingState,
                    stopAwaitingIngestState = stopAwaitingIngestState,
                    prevIsRecordingState = prevIsRecordingState,
                    startPhaseState = startPhaseState
                )
                // Runs after the UI reset, so the refresh only touches the recent-recordings
                // states and never the timer states just cleared.
                user?.let { u ->
                    scope.launch {
                        repo.list(limit = 50, userId = u.id.toInt()).onSuccess { listState ->
                            val newItems = listState.items
                            val lastIds = lastRecentIdsState.value
                            if (!recentInitializedState.value || newItems.map { it.id }.toSet() != lastIds.toSet()) {
                                recentInitializedState.value = true
                                lastRecentIdsState.value = newItems.map { it.id }
                                recentItemsState.value = newItems
                            }
                            // On this path the new-recording mark is set on every successful
                            // refresh, whether or not the id set changed.
                            hasNewRecentState.value = true
                        }
                    }
                }
                // Bumped right away, before the launched refresh finishes.
                sideSheetVersionState.intValue++
            }
            "com.example.dymestyandroid.recorder.RECORD_FINISHED" -> {
                // 录音已结束：标记有新录音并刷新最近录音，收起结束处理动画
                hasNewRecentState.value = true
                // The mark and the version bump happen at once, independent of the refresh result.
                sideSheetVersionState.intValue++
                user?.let { u ->
                    scope.launch {
                        repo.list(limit = 50, userId = u.id.toInt()).onSuccess { listState ->
                            val newItems = listState.items
                            val lastIds = lastRecentIdsState.value
                            if (!recentInitializedState.value || newItems.map { it.id }.toSet() != lastIds.toSet()) {
                                recentInitializedState.value = true
                                lastRecentIdsState.value = newItems.map { it.id }
                                recentItemsState.value = newItems
                            }
                            hasNewRecentState.value = true
                        }
                    }
                }
                // When the stop spinner is showing, it is dismissed and the handler ends at once.
                if (showStopProcessingState.value) {
                    dismissStopProcessing(showStopProcessingState, stopAwaitingIngestState)
                    return
                }
            }
            "com.rennorio.blebridge.action.RECORD_COMPLETE" -> {
                // 录音会话已关闭（finalize）：配合 rec_state / RECORD_INGESTED
                if (showStopProcessingState.value) stopAwaitingIngestState.value = true
                // The stopAwaitingIngest flag set just before, only while the spinner shows, makes
                // the later REC_STATE handling keep the spinner and wait for RECORD_INGESTED
                // instead of resetting.
                sideSheetVersionState.intValue++
                user?.let { u ->
                    scope.launch {
                        repo.list(limit = 50, userId = u.id.toInt()).onSuccess { listState ->
                            val newItems = listState.items
                            val lastIds = lastRecentIdsState.value
                            if (!recentInitializedState.value || newItems.map { it.id }.toSet() != lastIds.toSet()) {
                                recentInitializedState.value = true
                                lastRecentIdsState.value = newItems.map { it.id }
                                recentItemsState.value = newItems
                            }
                            // Set on every successful refresh, as in the other bridge and ingest
                            // branches.
                            hasNewRecentState.value = true
                        }
                    }
                }
            }
            "com.rennorio.blebridge.action.BLE_RECORD_STARTED" -> {
                // BLE 设备开始录制：进入启动等待状态
                beginStartHolding(
                    startPhaseState = startPhaseState,
                    showStartFailDialogState = showStartFailDialogState,
                    showStartProcessingState = showStartProcessingState
                )
                // Hands the three start states to beginStartHolding and does nothing else; the
                // start phase is then settled by later REC_STATE broadcasts.
                return
            }
            "com.rennorio.blebridge.action.BLE_RECORD_STOPPED" -> {
                // BLE 停止：若仍在录制 UI，立即展示结束动画，然后查询录音状态
                val wasRecordingUi = isRecordingState.value || (prevIsRecordingState.value == true)
                // Only the first stop while the spinner is hidden starts the stop animation;
                // repeated stop broadcasts leave the spinner and timer as they are.
                if (!showStopProcessingState.value && wasRecordingUi) {
                    showStopProcessingState.value = true
                    // Cleared so a stale RECORD_COMPLETE flag from an earlier session cannot keep
                    // this new spinner waiting for an ingest.
                    stopAwaitingIngestState.value = false
                    // 同步冻结计时器
                    BridgeRecordingOverlayTicker.freezeAtCurrentElapsed()
                }
                // Runs whether or not the spinner was shown, passing the current start phase to
                // queryRecStateIfAllowed.
                queryRecStateIfAllowed(context, startPhaseState)
                return
            }
                "com.example.dymestyandroid.action.RECORD_PROCESSED" -> {
                // -1 is the missing-extra default; any id of 0 or less is stored as null on the
                // next line.
                val recordId = intent.getLongExtra("recordId", -1L)
                val title = intent.getStringExtra("title")
                val fileName = intent.getStringExtra("fileName")
                processedRecordIdState.value = recordId.takeIf { it > 0 }

                // Picks the first non-blank of title and file name, and otherwise the literal
                // fallback, e.g. title " " and file name "a.m4a" give "a.m4a".
                val displayName = title?.takeIf { it.isNotBlank() } ?: fileName?.takeIf { it.isNotBlank() } ?: "This recording"

                // The dialog texts are filled before the show flag is raised, so the dialog never
                // appears with old text.
                processedTitleState.value = context.getString(R.string.record_status_completed)
                processedMessageState.value = context.getString(R.string.app_file_recognized, displayName)
                processedConfirmTextState.value = context.getString(R.string.app_view)
                showProcessedDialogState.value = true
                // The processed-record dialog and the side-sheet bump happen before the refresh,
                // which runs in the background.
                sideSheetVersionState.intValue++

                user?.let { u ->
                    scope.launch {
                        // Same refresh rule as the other branches: the cached list changes only
                        // when its id set differs, and the new-recording mark is set on every
                        // successful load.
                        repo.list(limit = 50, userId = u.id.toInt()).onSuccess { listState ->
                            val newItems = listState.items
                            val lastIds = lastRecentIdsState.value
                            if (!recentInitializedState.value || newItems.map { it.id }.toSet() != lastIds.toSet()) {
                                recentInitializedState.value = true
                                lastRecentIdsState.value = newItems.map { it.id }
                                recentItemsState.value = newItems
                            }
                            hasNewRecentState.value = true
                        }
                    }
                }
                return
            }
            "com.rennorio.blebridge.action.REC_STATE" -> {
                // 与 UI 的 isPaused / elapsed 对齐：以录音服务权威继续计时
                val wasRec = prevIsRecordingState.value ?: isRecordingState.value
                // Kept before the accumulated time is replaced, because the end-of-recording
                // duration check below needs the value the UI had before this broadcast.
                val prevAccumulatedMs = accumulatedMsState.value
                // The shown seconds are kept too, since an idle report zeroes them before the check.
                val prevElapsedSec = elapsedSecState.value
                val rec = intent.getBooleanExtra("isRecording", false)
                val startedAtOpt = intent.getLongExtra("startedAt", 0L).takeIf { it > 0L }
                val recPaused = intent.getBooleanExtra("isPaused", false)
                // -1 is the sentinel for "no value", so 0 stays a valid accumulated time.
                val extraAccurateMs = intent.getLongExtra("accumulatedMs", -1L)
                val extraSegmentT0 = intent.getLongExtra("segmentT0Er", 0L)
                // -1 again means "no authoritative elapsed time", so only values of 0 or more are
                // trusted below.
                val extraElapsedMs = intent.getLongExtra("elapsedMs", -1L)
                // A missing reason becomes an empty string, which matches none of the reason
                // checks below.
                val reason = intent.getStringExtra("reason") ?: ""
                // A blank or missing session id leaves the last known id in place.
                intent.getStringExtra("sessionId")?.let { sid ->
                    if (sid.isNotBlank()) lastBridgeSessionIdState.value = sid
                }
                // Read before isPausedState is overwritten, so the code below can tell whether the
                // UI was already paused when this broadcast came in.
                val hadPausedUi = isPausedState.value
                // A pause was requested but the service's QUERY reply still says recording and not
                // paused; applying it would flip the UI back to running before the pause is
                // acknowledged.
                val clickPauseInFlight = awaitingPauseAckState.value && rec && !recPaused &&
                    reason == "QUERY"
                // While a start is held, a QUERY reply saying not recording is ignored so the
                // start phase and timer are not reset before the service starts.
                val clickStartInFlight = startPhaseState.value == RecordStartPhase.HOLDING &&
                    !rec && reason == "QUERY"

                // 点击触发的 QUERY 是瞬态；忽略它，避免 UI 状态被覆盖。
                if (clickPauseInFlight || clickStartInFlight) {
                    // no-op
                } else {
                            // A foreground-service start failure takes priority over the
                            // held-start check, and the recording fields below are still applied
                            // afterwards.
                            if (reason == "start_fail_fgs") {
                                markStartFailed(
                                    startPhaseState = startPhaseState,
                                    showStartProcessingState = showStartProcessingState,
                                    showStartFailDialogState = showStartFailDialogState
                                )
                            } else if (rec && startedAtOpt != null && startedAtOpt > 0L) {
                                // A start counts as confirmed only when the service reports
                                // recording with a positive start time.
                                markStartHeld(startPhaseState, showStartProcessingState)
                            }
                    isRecordingState.value = rec
                    startedAtState.value = if (rec) startedAtOpt else null
                    // The paused flag can be true only while recording, so an idle report always
                    // clears it.
                    isPausedState.value = rec && recPaused
                    // 与服务端对齐累计毫秒：优先 accumulatedMs；否则暂停时用 elapsedMs
                    val accFromRec = if (!rec) 0L
                        else if (extraAccurateMs >= 0L) extraAccurateMs
                        else if (extraElapsedMs >= 0L && recPaused) extraElapsedMs else 0L
                    // The segment start applies only to a running, unpaused segment; negative
                    // values are clamped to 0.
                    val segT0 = if (!rec || recPaused) 0L else extraSegmentT0.coerceAtLeast(0L)
                    // 已处于暂停时再收到暂停态广播：累计毫秒只取较小值，不被抬高
                    val skipReplaceAccOnPause =
                        rec && recPaused && hadPausedUi
                    // Example: the UI is paused with 5,000 ms and a new paused report says 5,200
                    // ms, so the accumulated time stays 5,000 and the shown time does not jump
                    // forward.
                    if (skipReplaceAccOnPause) {
                        accumulatedMsState.value = minOf(accumulatedMsState.value, accFromRec)
                        segmentT0ErState.value = 0L
                    } else {
                        // In every other case the service's values replace the UI's, including a
                        // drop to 0 when not recording.
                        accumulatedMsState.value = accFromRec
                        segmentT0ErState.value = segT0
                    }
                    // 离散 elapsedMs 仅在有效非负时参与前台对齐（-1 表示无权威值）
                    val hasAuthoritativeElapsed = extraElapsedMs >= 0L
                    // The elapsed value is chosen only after the accumulated state is settled,
                    // because both branches read it.
                    val effElapsed = if (rec && hasAuthoritativeElapsed) {
                        // Example: already paused, report elapsedMs 5,200 with accumulated 5,000
                        // gives 5,000; a running report uses 5,200 as it is.
                        if (hadPausedUi && recPaused) minOf(extraElapsedMs, accumulatedMsState.value) else extraElapsedMs
                    } else {
                        // Without an authoritative elapsed time, or when not recording, the value
                        // comes from effectiveElapsedMs using the start time, accumulated time and
                        // segment start just stored.
                        effectiveElapsedMs(
                            rec, startedAtOpt, accumulatedMsState.value, segmentT0ErState.value
                        )
                    }
                    // The pause handshake ends only when the service reports paused, or reports
                    // not recording at all; a running report keeps it waiting.
                    if (awaitingPauseAckState.value) {
                        if (rec && recPaused) {
                            // Read before clearPauseHandshake receives the same state, so a resume
                            // queued during the pause is not lost.
                            val doResume = resumeAfterPauseAckState.value
                            clearPauseHandshake(awaitingPauseAckState, resumeAfterPauseAckState)
                            if (doResume) requestResumeByService(context)
                        } else if (!rec) {
                            clearPauseHandshake(awaitingPauseAckState, resumeAfterPauseAckState)
                        }
                    }
                    // Finalizing reasons show the stop spinner only while still recording and only
                    // if it is not already showing, so a repeat does not refreeze the timer.
                    if ((reason == "finalizing" || reason == "onCreate_auto_finalize") && rec && !showStopProcessingState.value) {
                                showStopProcessingState.value = true
                                stopAwaitingIngestState.value = false
                        // Example: effElapsed 65,432 ms gives 65 whole seconds and 65.432 seconds
                        // for the smooth value, and the overlay ticker is frozen at the same
                        // millisecond value.
                        elapsedSecState.value = (effElapsed / 1000).toInt().coerceAtLeast(0)
                        elapsedFloatState.value = (effElapsed / 1000f).coerceAtLeast(0f)
                        BridgeRecordingOverlayTicker.freezeAtElapsedMs(effElapsed)
                    }
                    // 自动切段重启：收敛 UI 到新段
                    if (reason == "AUTO_CUT_RESTART" && rec) {
                        // A new segment after an automatic cut drops any pending pause, closes the
                        // stop spinner and shows the UI as running again.
                        clearPauseHandshake(awaitingPauseAckState, resumeAfterPauseAckState)
                        dismissStopProcessing(showStopProcessingState, stopAwaitingIngestState)
                        isPausedState.value = false
                        // Same seconds conversion as above; negative values clamp to 0.
                        elapsedSecState.value = (effElapsed / 1000).toInt().coerceAtLeast(0)
                        elapsedFloatState.value = (effElapsed / 1000f).coerceAtLeast(0f)
                    }
                    if (rec) {
                        // While the stop spinner shows, the frozen time is kept and later reports
                        // do not move it.
                        if (!showStopProcessingState.value) {
                            val sec = (effElapsed / 1000L).toInt().coerceAtLeast(0)
                            val effElapsedSec = (effElapsed / 1000f).coerceAtLeast(0f)
                            // When the UI was already paused and stays paused, the shown time can
                            // only go down, so a late report cannot push a paused clock forward.
                            if (recPaused && hadPausedUi) {
                                elapsedSecState.value = minOf(elapsedSecState.value, sec)
                                // The 0.001-second margin keeps tiny float differences from
                                // rewriting the smooth value; it is lowered only when the new
                                // value is clearly smaller.
                                if (effElapsedSec + 0.001f < elapsedFloatState.value) {
                                    elapsedFloatState.value = effElapsedSec
                                }
                            } else {
                                // Running, or newly paused, so the service's time replaces the
                                // UI's as it is.
                                elapsedSecState.value = sec
                                elapsedFloatState.value = effElapsedSec
                            }
                        }
                    } else if (!showStopProcessingState.value) {
                        // An idle report zeroes the timer unless the stop spinner is holding its
                        // frozen value; the duration check below then uses the seconds shown
                        // before this broadcast.
                        elapsedSecState.value = 0
                        elapsedFloatState.value = 0f
                    }
                    // 后台丢弃：重置为空闲
                    if (reason == "finalize_empty") {
                        // A discarded background recording passes every recording state to
                        // resetRecordingUiToIdle; wasRec was already read, so the transition check
                        // below still runs.
                        resetRecordingUiToIdle(
                            context = context,
                            isRecordingState = isRecordingState,
                            startedAtState = startedAtState,
                            isPausedState = isPausedState,
                            accumulatedMsState = accumulatedMsState,
                            segmentT0ErState = segmentT0ErState,
                            elapsedSecState = elapsedSecState,
                            elapsedFloatState = elapsedFloatState,
                            awaitingPauseAckState = awaitingPauseAckState,
                            resumeAfterPauseAckState = resumeAfterPauseAckState,
                            showStopProcessingState = showStopProcessingState,
                            stopAwaitingIngestState = stopAwaitingIngestState,
                            prevIsRecordingState = prevIsRecordingState,
                            startPhaseState = startPhaseState
                        )
                    }
                    // 后台保存到最近录音：重置为空闲
                    if (reason == "finalize_split_ingest") {
                        // Same reset for a recording split and saved in the background.
                        resetRecordingUiToIdle(
                            context = context,
                            isRecordingState = isRecordingState,
                            startedAtState = startedAtState,
                            isPausedState = isPausedState,
                            accumulatedMsState = accumulatedMsState,
                            segmentT0ErState = segmentT0ErState,
                            elapsedSecState = elapsedSecState,
                            elapsedFloatState = elapsedFloatState,
                            awaitingPauseAckState = awaitingPauseAckState,
                            resumeAfterPauseAckState = resumeAfterPauseAckState,
                            showStopProcessingState = showStopProcessingState,
                            stopAwaitingIngestState = stopAwaitingIngestState,
                            prevIsRecordingState = prevIsRecordingState,
                            startPhaseState = startPhaseState
                        )
                    }
                    // 只有“录制 -> 非录制”时才做结束收敛
                    if (wasRec && !rec) {
                        // Takes the largest of the previous accumulated time, the reported elapsed
                        // time and the shown seconds (now and before this broadcast) in
                        // milliseconds; negatives count as 0.
                        // Example: accumulated 2,500, elapsedMs -1 and elapsedSec 0 give 2,500.
                        val elapsedFromMsMax = maxOf(prevAccumulatedMs.coerceAtLeast(0L), extraElapsedMs.coerceAtLeast(0L), if (elapsedSecState.value > 0) elapsedSecState.value.toLong() * 1000L else 0L, if (prevElapsedSec > 0) prevElapsedSec.toLong() * 1000L else 0L)
                        // With the example above, 2,500 < 3,000, so the recording counts as too
                        // short.
                        val finishedNaturally = elapsedFromMsMax >= 3000L
                        if (finishedNaturally) {
                            // 录音结束，且时长 >= 3 秒：标记有新录音并刷新最近录音
                            hasNewRecentState.value = true
                            // Bumped at once, while the refresh below updates the list and mark
                            // only when the id set changed.
                            sideSheetVersionState.intValue++
                            user?.let { u ->
                                scope.launch {
                                    repo.list(limit = 50, userId = u.id.toInt()).onSuccess { listState ->
                                        val newItems = listState.items
                                        val lastIds = lastRecentIdsState.value
                                        if (!recentInitializedState.value || newItems.map { it.id }.toSet() != lastIds.toSet()) {
                                            recentInitializedState.value = true
                                            lastRecentIdsState.value = newItems.map { it.id }
                                            recentItemsState.value = newItems
                                            hasNewRecentState.value = true
                                        }
                                    }
                                }
                            }
                        } else {
                            // 录音时间过短（< 3秒），提示用户且不标记新录音
                            ToastUtils.showShort(context, R.string.app_record_short)
                            // A too-short recording clears the new-recording mark but still bumps
                            // the version, so the side sheet sees the change.
                            hasNewRecentState.value = false
                            sideSheetVersionState.intValue++
                        }

                        // 结束后清除暂停与计时累计
                        isPausedState.value = false
                        // Accumulated and segment times are cleared after the duration check,
                        // which used the value saved before this broadcast.
                        accumulatedMsState.value = 0L
                        segmentT0ErState.value = 0L
                        // 保留启动失败状态，其余回到空闲
                        if (startPhaseState.value != RecordStartPhase.FAILED) {
                            // A failed start stays FAILED so the failure dialog state is not
                            // overwritten by the end of recording.
                            startPhaseState.value = RecordStartPhase.IDLE
                        }
                        if (showStopProcessingState.value) {
                            // If RECORD_COMPLETE already marked an ingest as pending, the spinner
                            // stays until RECORD_INGESTED; otherwise it closes and the timer
                            // returns to 0.
                            if (!stopAwaitingIngestState.value) {
                                dismissStopProcessing(showStopProcessingState, stopAwaitingIngestState)
                                elapsedSecState.value = 0
                                elapsedFloatState.value = 0f
                            }
                        }
                    }
                    // While recording, the fields set above are final and no cleanup runs.
                    if (rec) {
                        // 保持当前内存态继续显示
                    } else if (reason == "finalize_ok") {
                        // Both flags set means RECORD_COMPLETE came during the stop animation, so
                        // the recording fields are cleared but the spinner and its frozen time
                        // stay.
                        if (stopAwaitingIngestState.value && showStopProcessingState.value) {
                            // 保持 spinner，等 RECORD_INGESTED 再重置
                            isRecordingState.value = false
                            startedAtState.value = null
                            isPausedState.value = false
                            accumulatedMsState.value = 0L
                            segmentT0ErState.value = 0L
                        } else {
                            // Without a pending ingest, a successful finalize resets the whole
                            // recording UI at once.
                            resetRecordingUiToIdle(
                                context = context,
                                isRecordingState = isRecordingState,
                                startedAtState = startedAtState,
                                isPausedState = isPausedState,
                                accumulatedMsState = accumulatedMsState,
                                segmentT0ErState = segmentT0ErState,
                                elapsedSecState = elapsedSecState,
                                elapsedFloatState = elapsedFloatState,
                                awaitingPauseAckState = awaitingPauseAckState,
                                resumeAfterPauseAckState = resumeAfterPauseAckState,
                                showStopProcessingState = showStopProcessingState,
                                stopAwaitingIngestState = stopAwaitingIngestState,
                                prevIsRecordingState = prevIsRecordingState,
                                startPhaseState = startPhaseState
                            )
                        }
                    } else if (!rec && (showStopProcessingState.value || wasRec || elapsedSecState.value > 0 || startedAtState.value != null)) {
                        // 未带 finalize_ok，但 UI 仍卡在 spinner 或旧计时/录制标志
                        if (showStopProcessingState.value && stopAwaitingIngestState.value) {
                            // 已收到 RECORD_COMPLETE：保留 spinner 等 RECORD_INGESTED，这里只收敛状态
                            isRecordingState.value = false
                            // Only the recording fields are cleared here; the spinner, frozen
                            // timer and start phase stay for the ingest broadcast to reset.
                            startedAtState.value = null
                            isPausedState.value = false
                            accumulatedMsState.value = 0L
                            segmentT0ErState.value = 0L
                        } else {
                            // 未进入结束处理却仍停在录制 UI：硬重置并记录不同步埋点
                            resetRecordingUiToIdle(
                                context = context,
                                isRecordingState = isRecordingState,
                                startedAtState = startedAtState,
                                isPausedState = isPausedState,
                                accumulatedMsState = accumulatedMsState,
                                segmentT0ErState = segmentT0ErState,
                                elapsedSecState = elapsedSecState,
                                elapsedFloatState = elapsedFloatState,
                                awaitingPauseAckState = awaitingPauseAckState,
                                resumeAfterPauseAckState = resumeAfterPauseAckState,
                                showStopProcessingState = showStopProcessingState,
                                stopAwaitingIngestState = stopAwaitingIngestState,
                                prevIsRecordingState = prevIsRecordingState,
                                startPhaseState = startPhaseState
                            )
                            // Logged only after the hard reset, with the user id or null when no
                            // user is known.
                            RecordAnalytics.logRecordUiDesyncReset(context, user?.id)
                        }
                    }
                    // Written last so the next REC_STATE or STATE_UPDATED sees this report as the
                    // previous state; ignored QUERY replies never reach this line.
                    prevIsRecordingState.value = rec
                }
            }
        }
    }
}
