/*
 * Turns recording broadcasts from the recorder service and a BLE bridge into updates of Compose
 * state that a screen owns and passes in. The receiver gets every state holder, a coroutine scope
 * and the repository at construction. onReceive switches on the intent action, rewrites those
 * holders in place and launches reloads of the recent list for the signed-in user. The REC_STATE
 * branch does most of the work: it reconciles each snapshot with the previous state to drive the
 * start phase, the pause handshake, a frozen stop-processing timer and a short-recording check
 * when recording stops. Stop handling spans several events: BLE_RECORD_STOPPED or a finalizing
 * snapshot shows the processing dialog, RECORD_COMPLETE marks it as waiting for ingest, and
 * RECORD_INGESTED passes every holder to resetRecordingUiToIdle.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.RecordAnalytics
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.service.BridgeRecordingOverlayTicker
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * 统一的录制广播接收器，负责处理所有录制相关的广播事件：
 * - 录音状态更新 (RECORD_FINISHED, STATE_UPDATED, REC_STATE)
 * - 音频水平 (LEVEL)
 * - 录音完成 (RECORD_COMPLETE, RECORD_INGESTED)
 * - 处理完成 (RECORD_PROCESSED)
 * - 录音启动/停止 (BLE_RECORD_STARTED, BLE_RECORD_STOPPED)
 */
class UnifiedRecordingReceiver(
    private val context: Context,
    private val user: UserPrefs.User?,
    // 状态变量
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
    // 最近列表刷新与处理结果弹窗
    private val scope: CoroutineScope,
    private val repo: RecordingRepository,
    private val recentInitializedState: MutableState<Boolean>,
    private val lastRecentIdsState: MutableState<List<Long>>,
    private val recentItemsState: MutableState<List<RecordingEntity>>,
    private val processedRecordIdState: MutableState<Long?>,
    private val processedTitleState: MutableState<String>,
    private val processedMessageState: MutableState<String?>,
    private val processedConfirmTextState: MutableState<String?>,
    private val showProcessedDialogState: MutableState<Boolean>
) : BroadcastReceiver() {

    // Each property delegates to the state holder of the same name, so every read and write goes
    // straight to the shared Compose state and the UI that observes it; the receiver keeps no copy
    // of its own.
    private var currentDb by currentDbState
    private var prevIsRecording by prevIsRecordingState
    private var isRecording by isRecordingState
    private var accumulatedMs by accumulatedMsState
    private var lastBridgeSessionId by lastBridgeSessionIdState
    private var isPaused by isPausedState
    private var awaitingPauseAck by awaitingPauseAckState
    private var startPhase by startPhaseState
    private var startedAt by startedAtState
    private var segmentT0Er by segmentT0ErState
    private var resumeAfterPauseAck by resumeAfterPauseAckState
    private var showStopProcessing by showStopProcessingState
    private var stopAwaitingIngest by stopAwaitingIngestState
    private var elapsedSec by elapsedSecState
    private var elapsedFloat by elapsedFloatState
    private var hasNewRecent by hasNewRecentState
    private var sideSheetVersion by sideSheetVersionState
    private var processedRecordId by processedRecordIdState
    private var processedTitle by processedTitleState
    private var processedMessage by processedMessageState
    private var processedConfirmText by processedConfirmTextState
    private var showProcessedDialog by showProcessedDialogState

    // A null intent is ignored, and an action that no branch matches falls through the when
    // without changing anything. Resource lookups and service calls use the constructor context.
    override fun onReceive(receiverContext: Context?, intent: Intent?) {
        intent ?: return

        when (intent.action) {
            // 录音状态更新
            "com.example.dymestyandroid.recorder.STATE_UPDATED" -> {
                // These locals shadow the delegated properties of the same name, so every write to
                // shared state below has to go through this.
                val isRecording = intent.getBooleanExtra("isRecording", false)
                val startedAt = intent.getLongExtra("startedAt", 0L)
                // On the first event prevIsRecording is still null, so the current shared flag
                // stands in for it; without that, the first stopped snapshot could never count as
                // a falling edge.
                val prevRecording = prevIsRecording ?: this.isRecording

                this.isRecording = isRecording

                if (isRecording) {
                    // A missing or non-positive startedAt is stored as null, which makes the
                    // elapsed time below 0.
                    this.startedAt = if (startedAt > 0) startedAt else null
                } else {
                    this.startedAt = null
                }

                // 停止处理中保持已冻结的时长
                if (!showStopProcessing) {
                    // Elapsed seconds come from the wall clock. For example, a startedAt 10 500 ms
                    // ago gives 10. The value is only written when the stop dialog is hidden, so a
                    // frozen value survives this event.
                    elapsedSec = if (isRecording && this.startedAt != null) {
                        ((System.currentTimeMillis() - (this.startedAt ?: 0L)) / 1000).toInt()
                    } else {
                        0
                    }
                }

                // 录音刚停止，刷新最近列表
                if (prevRecording && !isRecording) {
                    hasNewRecent = true
                    sideSheetVersion += 1
                    // The reload runs only when a user is present, and it is launched in the
                    // scope, so it finishes after onReceive has returned.
                    user?.let {
                        scope.launch {
                            loadRecentAfterStateUpdate(
                                userId = it.id.toInt(),
                                repo = repo,
                                recentInitialized = recentInitializedState,
                                lastRecentIds = lastRecentIdsState,
                                recentItems = recentItemsState,
                                hasNewRecent = hasNewRecentState
                            )
                        }
                    }
                    // 收到 FGS 结束态，隐藏处理中弹窗
                    if (showStopProcessing) {
                        dismissStopProcessing(showStopProcessingState, stopAwaitingIngestState)
                    }
                }
                // The stored value becomes the previous value that the next STATE_UPDATED or
                // REC_STATE event compares against.
                prevIsRecording = isRecording
            }

            // 音频水平
            "com.example.dymestyandroid.recorder.LEVEL" -> {
                // If the extra is missing, the level falls back to -40.
                currentDb = intent.getFloatExtra("db", -40f)
            }

            // 录音完成
            "com.rennorio.blebridge.action.RECORD_COMPLETE" -> {
                // Setting this flag while the stop dialog is shown makes later stopped REC_STATE
                // snapshots keep the dialog open instead of dismissing it.
                if (showStopProcessing) {
                    stopAwaitingIngest = true
                }
                // The version is bumped and the list reloaded whether or not the stop dialog is
                // showing.
                sideSheetVersion += 1
                user?.let {
                    scope.launch {
                        loadRecentAfterRecordComplete(
                            userId = it.id.toInt(),
                            repo = repo,
                            recentInitialized = recentInitializedState,
                            lastRecentIds = lastRecentIdsState,
                            recentItems = recentItemsState,
                            hasNewRecent = hasNewRecentState
                        )
                    }
                }
            }

            // 录音保存完成
            "com.example.dymestyandroid.action.RECORD_INGESTED" -> {
                // An ingested recording ends the stop flow, so every recording holder is passed to
                // the reset helper before the list reload is launched.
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
                user?.let {
                    scope.launch {
                        loadRecentAfterIngest(
                            userId = it.id.toInt(),
                            repo = repo,
                            recentInitialized = recentInitializedState,
                            lastRecentIds = lastRecentIdsState,
                            recentItems = recentItemsState,
                            hasNewRecent = hasNewRecentState
                        )
                    }
                }
                // The version is bumped again after the reload is launched, not after it
                // completes.
                sideSheetVersion += 1
            }

            // 录音状态事件（BLEBridge 专用）
            "com.rennorio.blebridge.action.REC_STATE" -> {
                // These values are captured before this snapshot overwrites them; the falling-edge
                // estimate and the pause-snapshot clamps below need the values from before the
                // event.
                val prevRecording = prevIsRecording ?: isRecording
                val prevAccumulatedMs = accumulatedMs
                val prevElapsedSec = elapsedSec

                val isRecording = intent.getBooleanExtra("isRecording", false)
                val startedAt = intent.getLongExtra("startedAt", 0L).takeIf { it > 0 }
                val isPaused = intent.getBooleanExtra("isPaused", false)
                // -1 marks a missing accumulatedMs, and the same holds for elapsedMs below, so 0
                // stays a real value.
                var accumulatedMs = intent.getLongExtra("accumulatedMs", -1L)
                val segmentT0Er = intent.getLongExtra("segmentT0Er", 0L)
                val elapsedMs = intent.getLongExtra("elapsedMs", -1L)
                // A missing reason becomes an empty string, which matches no reason-specific
                // branch below.
                val reason = intent.getStringExtra("reason") ?: ""
                val sessionId = intent.getStringExtra("sessionId").orEmpty()

                // A blank sessionId keeps the last known session instead of clearing it.
                if (sessionId.isNotBlank()) {
                    lastBridgeSessionId = sessionId
                }

                // This is read before isPaused is overwritten further down, so it tells whether
                // the previous snapshot was already paused.
                val prevWasPaused = this.isPaused

                // When either guard matches, the whole update is skipped, including the
                // prevIsRecording write at the end, so the next event still compares against the
                // older state.
                if (awaitingPauseAck && isRecording && !isPaused && reason == "QUERY") {
                    // 等待暂停 ACK 期间，忽略仍为未暂停录音态的 QUERY 快照
                } else if (startPhase == RecordStartPhase.HOLDING && !isRecording && reason == "QUERY") {
                    // 启动等待中，忽略 recording=false 的 QUERY 快照
                } else {
                    // A start failure takes precedence; otherwise the start is held only when the
                    // snapshot shows recording with a positive start time.
                    if (reason == "start_fail_fgs") {
                        markStartFailed(startPhaseState, showStartProcessingState, showStartFailDialogState)
                    } else if (isRecording && startedAt != null && startedAt > 0) {
                        markStartHeld(startPhaseState, showStartProcessingState)
                    }

                    this.isRecording = isRecording
                    this.startedAt = if (isRecording) startedAt else null
                    // The paused flag is only kept while recording, so a stopped snapshot that
                    // claims to be paused stores false.
                    this.isPaused = isRecording && isPaused

                    // The accumulated time is chosen in this order: 0 when stopped, then the sent
                    // value, then elapsedMs while paused, then 0. For example, accumulatedMs -1
                    // with elapsedMs 4200 while paused gives 4200.
                    accumulatedMs = when {
                        !isRecording -> 0L
                        accumulatedMs >= 0 -> accumulatedMs
                        elapsedMs >= 0 && isPaused -> elapsedMs
                        else -> 0L
                    }

                    // The segment start only matters while running; stopped or paused snapshots
                    // store 0, and a negative value is clamped to 0.
                    val segmentStart = if (!isRecording || isPaused) 0L else max(0L, segmentT0Er)
                    // When the snapshots in a row are paused, accumulated time can only shrink.
                    // For example, 5000 stored and 5200 sent keeps 5000, so a paused timer does
                    // not creep forward.
                    if (isRecording && isPaused && prevWasPaused) {
                        // 连续的暂停快照：累计时长取已有值与快照值中的较小者
                        this.accumulatedMs = minOf(accumulatedMs, prevAccumulatedMs)

                        // 暂停中不保留分段起点
                        this.segmentT0Er = 0L
                    } else {
                        this.accumulatedMs = accumulatedMs
                        this.segmentT0Er = segmentStart
                    }

                    // A sent elapsedMs wins while recording. In a repeated pause it is capped by
                    // the accumulated time, for example 6100 against 6000 gives 6000. Without
                    // elapsedMs the value is derived from the start time, accumulated time and
                    // segment start.
                    val effMs = if (elapsedMs >= 0 && isRecording) {
                        if (prevWasPaused && isPaused) {
                            min(elapsedMs, this.accumulatedMs)
                        } else {
                            elapsedMs
                        }
                    } else {
                        effectiveElapsedMs(isRecording, startedAt, this.accumulatedMs, this.segmentT0Er)
                    }

                    // The pause handshake ends once a paused snapshot arrives, or once recording
                    // has stopped; a running snapshot leaves it waiting.
                    if (awaitingPauseAck) {
                        if (isRecording && isPaused) {
                            // ack 已到/或已自然进入暂停态，结束握手等待
                            val needResume = resumeAfterPauseAck
                            // needResume is read before this call receives the same state holders,
                            // so the decision rests on the value from before the handshake ends.
                            clearPauseHandshake(awaitingPauseAckState, resumeAfterPauseAckState)
                            if (needResume) {
                                // 通知录音 service 恢复
                                requestResumeByService(context)
                            }
                        } else if (!isRecording) {
                            // 停止录音等场景，直接复位等待态
                            clearPauseHandshake(awaitingPauseAckState, resumeAfterPauseAckState)
                        }
                    }

                    // 收到 finalizing 事件时显示停止处理中，并冻结计时
                    if (reason == "finalizing" || reason == "onCreate_auto_finalize") {
                        // The freeze happens once: if the dialog is already showing, later
                        // finalizing snapshots leave the frozen values alone. For example, effMs
                        // 12 345 freezes 12 seconds and 12.345.
                        if (isRecording && !showStopProcessing) {
                            showStopProcessing = true
                            stopAwaitingIngest = false
                            elapsedSec = (effMs / 1000).toInt().coerceAtLeast(0)
                            elapsedFloat = (effMs / 1000f).coerceAtLeast(0f)
                            BridgeRecordingOverlayTicker.freezeAtElapsedMs(effMs)
                        }
                    }

                    // An automatic cut keeps recording into a new segment, so the handshake and
                    // the stop dialog are cleared and paused is forced to false, overriding the
                    // value stored above.
                    if (reason == "AUTO_CUT_RESTART" && isRecording) {
                        clearPauseHandshake(awaitingPauseAckState, resumeAfterPauseAckState)
                        dismissStopProcessing(showStopProcessingState, stopAwaitingIngestState)
                        this.isPaused = false
                        elapsedSec = (effMs / 1000).toInt().coerceAtLeast(0)
                        elapsedFloat = (effMs / 1000f).coerceAtLeast(0f)
                    }

                    // While the stop dialog is shown, the timer stays frozen and is not touched
                    // here.
                    if (isRecording) {
                        if (!showStopProcessing) {
                            val localElapsedSec = (effMs / 1000).toInt().coerceAtLeast(0)
                            val localElapsedFloat = (effMs / 1000f).coerceAtLeast(0.0f)
                            val isPauseSnapshot = prevWasPaused && isPaused
                            // In a repeated pause the displayed time may only go down. A new float
                            // value replaces the old one only when it is lower by more than 0.001;
                            // for example, 7.4995 against 7.5 keeps 7.5.
                            if (isPauseSnapshot) {
                                elapsedSec = min(elapsedSec, localElapsedSec)
                                val allowDelta = 0.001f
                                if (localElapsedFloat + allowDelta < elapsedFloat) {
                                    elapsedFloat = localElapsedFloat
                                }
                            } else {
                                elapsedSec = localElapsedSec
                                elapsedFloat = localElapsedFloat
                            }
                        }
                    } else {
                        // A stopped snapshot clears the timer unless the stop dialog holds a
                        // frozen value.
                        if (!showStopProcessing) {
                            elapsedSec = 0
                            elapsedFloat = 0f
                        }
                    }

                    // After this reset the falling-edge logic below still runs, because
                    // prevRecording and the other previous values were taken before the reset.
                    if (reason == "finalize_empty") {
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

                    // A split ingest takes the same reset path as an empty finalize.
                    if (reason == "finalize_split_ingest") {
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

                    // This handles the falling edge from recording to stopped. The length estimate
                    // is the largest of several sources, because any of them may be missing or zero.
                    // elapsedSec may still hold the frozen value here, and prevElapsedSec holds the
                    // value shown before this event. For example, 0 ms, 2900 ms and 2000 ms give
                    // 2900 ms, which is short.
                    if (prevRecording && !isRecording) {
                        val estimatedMs = maxOf(
                            prevAccumulatedMs.coerceAtLeast(0L),
                            if (elapsedMs > 0) elapsedMs else 0L,
                            if (elapsedSec > 0) elapsedSec * 1000L else 0L,
                            if (prevElapsedSec > 0) prevElapsedSec * 1000L else 0L
                        )

                        // The threshold is 3000 ms: 2999 counts as short and 3000 does not. A
                        // short recording shows a toast and clears hasNewRecent instead of
                        // reloading the list.
                        val isShortRecording = estimatedMs < 3000L
                        if (isShortRecording) {
                            ToastUtils.showShort(context, R.string.app_record_short)
                            hasNewRecent = false
                            sideSheetVersion += 1
                        } else {
                            hasNewRecent = true
                            sideSheetVersion += 1
                            user?.let {
                                scope.launch {
                                    loadRecentAfterShortCheck(
                                        userId = it.id.toInt(),
                                        repo = repo,
                                        recentInitialized = recentInitializedState,
                                        lastRecentIds = lastRecentIdsState,
                                        recentItems = recentItemsState,
                                        hasNewRecent = hasNewRecentState,
                                    )
                                }
                            }
                        }

                        // Stopping clears the pause and segment bookkeeping. A FAILED start phase
                        // is kept, so the failure state is not overwritten by IDLE.
                        this.isPaused = false
                        this.accumulatedMs = 0L
                        this.segmentT0Er = 0L
                        if (startPhase != RecordStartPhase.FAILED) {
                            startPhase = RecordStartPhase.IDLE
                        }

                        // The dialog closes here only if RECORD_COMPLETE has not marked it as
                        // waiting for ingest; otherwise it stays open until an ingest or a finish
                        // event dismisses it.
                        if (showStopProcessing && !stopAwaitingIngest) {
                            dismissStopProcessing(showStopProcessingState, stopAwaitingIngestState)
                            elapsedSec = 0
                            elapsedFloat = 0f
                        }

                    }
                    // While waiting for ingest, finalize_ok clears only the core recording fields
                    // and leaves the dialog and frozen timer for RECORD_INGESTED; otherwise it
                    // takes the full reset.
                    if (!isRecording && reason == "finalize_ok") {
                        if (stopAwaitingIngest && showStopProcessing) {
                            this.isRecording = false
                            this.startedAt = null
                            this.isPaused = false
                            this.accumulatedMs = 0L
                            this.segmentT0Er = 0L
                        } else {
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
                    } else if (!isRecording && (
                            showStopProcessing || prevRecording || elapsedSec > 0 || this.startedAt != null
                        )
                    ) {
                        // This branch handles a stopped snapshot that still finds leftover UI
                        // state, such as the dialog, an earlier recording state or a non-zero
                        // timer, following the same waiting-for-ingest rule as finalize_ok.
                        if (showStopProcessing && stopAwaitingIngest) {
                            this.isRecording = false
                            this.startedAt = null
                            this.isPaused = false
                            this.accumulatedMs = 0L
                            this.segmentT0Er = 0L
                        } else {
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
                            // Only this reset is reported to analytics; the finalize_ok reset
                            // above is not.
                            RecordAnalytics.logRecordUiDesyncReset(
                                context = context,
                                userId = user?.id
                            )
                        }
                    }
                    // Only snapshots that pass the QUERY guards update the stored previous state.
                    prevIsRecording = isRecording
                }
            }

            // 录音启动
            "com.rennorio.blebridge.action.BLE_RECORD_STARTED" -> {
                // The start phase enters holding here, which makes the guard above drop QUERY
                // snapshots that still report recording=false.
                beginStartHolding(startPhaseState, showStartFailDialogState, showStartProcessingState)
            }

            // 录音停止
            "com.rennorio.blebridge.action.BLE_RECORD_STOPPED" -> {
                // The dialog is shown only if it is not already up and recording is, or just was,
                // in progress. stopAwaitingIngest starts false, so a later stopped snapshot can
                // close the dialog unless RECORD_COMPLETE arrives first.
                if (!showStopProcessing) {
                    if (isRecording || prevIsRecording == true) {
                        showStopProcessing = true
                        stopAwaitingIngest = false
                        BridgeRecordingOverlayTicker.freezeAtCurrentElapsed()
                    }
                }
                // 兜底：再查询一次录音状态
                queryRecStateIfAllowed(context, startPhaseState)
            }

            // 处理完成
            "com.example.dymestyandroid.action.RECORD_PROCESSED" -> {
                // A missing recordId reads as -1 and is stored as null below, the same as any
                // non-positive id.
                val recordId = intent.getLongExtra("recordId", -1L)
                val title = intent.getStringExtra("title").orEmpty()
                val fileName = intent.getStringExtra("fileName").orEmpty()

                processedRecordId = recordId.takeIf { it > 0L }
                // The title falls back to the file name, then to a fixed English phrase, when each
                // value before it is blank.
                val displayTitle = title.ifBlank { fileName.ifBlank { "This recording" } }
                processedTitle = context.getString(R.string.record_status_completed)
                processedMessage = context.getString(
                    R.string.app_file_recognized,
                    displayTitle
                )
                processedConfirmText = context.getString(R.string.app_view)

                // The dialog is raised before the reload is launched, so it can appear while the
                // list is still loading.
                showProcessedDialog = true
                sideSheetVersion += 1

                user?.let {
                    scope.launch {
                        loadRecentAfterProcessed(
                            userId = it.id.toInt(),
                            repo = repo,
                            recentInitialized = recentInitializedState,
                            lastRecentIds = lastRecentIdsState,
                            recentItems = recentItemsState,
                            hasNewRecent = hasNewRecentState
                        )
                    }
                }
            }

            // 录音完成（RECORD_FINISHED）
            "com.example.dymestyandroid.recorder.RECORD_FINISHED" -> {
                // Unlike the REC_STATE falling edge, this path applies no short-recording check
                // and always marks the list as having new items.
                hasNewRecent = true
                sideSheetVersion += 1
                user?.let {
                    scope.launch {
                        loadRecentAfterRecordingFinished(
                            userId = it.id.toInt(),
                            repo = repo,
                            recentInitialized = recentInitializedState,
                            lastRecentIds = lastRecentIdsState,
                            recentItems = recentItemsState,
                            hasNewRecent = hasNewRecentState
                        )
                    }
                }
                // 收到录音结束信号，隐藏处理中弹窗
                if (showStopProcessing) {
                    dismissStopProcessing(showStopProcessingState, stopAwaitingIngestState)
                }
            }
        }
    }
}
