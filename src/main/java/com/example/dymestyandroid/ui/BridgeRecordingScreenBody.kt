/*
 * Draws the recording screen from Compose state holders passed in at construction, and turns
 * button taps into start, pause/resume and stop requests. invoke reads the holders' values, so any
 * change to them recomposes the tick overlay, wave bars, clock, buttons and hint text. The
 * companion functions write to the same holders, then notify the service, the BLE relay, the
 * overlay ticker and analytics, and launch polling on the given scope. Stop and pause change local
 * state before any confirmation arrives, while resume only sends a request and leaves the paused
 * flag alone.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennorio.blebridge.bridge.BleCmdRelay
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.RecordAnalytics
import com.example.dymestyandroid.service.BridgeRecordingOverlayTicker
import com.example.dymestyandroid.service.TranslationProgressNotifier
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.PageContentTopSpacing
import com.example.dymestyandroid.ui.theme.BackgroundPrimary
import com.example.dymestyandroid.ui.theme.TextBlack30
import com.example.dymestyandroid.ui.theme.TextBlack90
import com.example.dymestyandroid.utils.DurationFormatter
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own. Every field is a state holder or dependency owned by the caller, and
 * the same holders are both read in invoke and written by the companion functions. They must
 * therefore be the same instances that the rest of the recording screen observes.
 */
internal class BridgeRecordingScreenBody(
    private val elapsedFloatDelegate: MutableFloatState,
    private val isRecordingDelegate: MutableState<Boolean>,
    private val isPausedDelegate: MutableState<Boolean>,
    private val showStopProcessingDelegate: MutableState<Boolean>,
    private val currentDbDelegate: MutableState<Float>,
    private val startedAtDelegate: MutableState<Long?>,
    private val accumulatedMsDelegate: MutableState<Long>,
    private val segmentT0ErDelegate: MutableState<Long>,
    private val elapsedSecDelegate: MutableState<Int>,
    private val context: Context,
    private val user: UserPrefs.User?,
    private val scope: CoroutineScope,
    private val stopAwaitingIngestDelegate: MutableState<Boolean>,
    private val startPhaseDelegate: MutableState<RecordStartPhase>,
    private val awaitingPauseAckDelegate: MutableState<Boolean>,
    private val resumeAfterPauseAckDelegate: MutableState<Boolean>,
    private val showStartFailDialogDelegate: MutableState<Boolean>,
    private val showStartProcessingDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Column(
            modifier =
                Modifier
                    .padding(innerPadding)
                    .fillMaxSize()
                    .padding(horizontal = 0.dp, vertical = PageContentTopSpacing),
        ) {
            // weight(1f, fill = true) gives this visual area all the height left over after the
            // clock, buttons and hints. Those fixed-size parts are pushed to the bottom on any
            // screen height.
            Box(modifier = Modifier.fillMaxWidth().weight(1.0f, true)) {
                Column(
                    modifier = Modifier.fillMaxSize().align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    TicksOverlay(
                        elapsedFloatDelegate.floatValue,
                        totalHeight = RecordingLayout.TickBandHeight,
                        bandColor = BackgroundPrimary,
                    )
                    // The wave bars get an environment built from seven recording values. Reading
                    // them here means a change to recording, pause, processing, level or timing
                    // recomposes the bars.
                    IOSWaveBars(
                        rememberEnv(
                            isRecordingDelegate.value,
                            isPausedDelegate.value,
                            showStopProcessingDelegate.value,
                            currentDbDelegate.value,
                            startedAtDelegate.value,
                            accumulatedMsDelegate.value,
                            segmentT0ErDelegate.value,
                        ),
                        isRecordingDelegate.value,
                        Modifier.fillMaxWidth().weight(1.0f),
                    )
                }
            }
            Spacer(Modifier.height(50.dp))
            // The clock shows whole seconds from elapsedSecDelegate, which the pause path in
            // togglePause can lower but never raise.
            val timeText = DurationFormatter.formatElapsed(elapsedSecDelegate.value)
            Text(
                timeText,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = TextBlack90,
                fontSize = 48.sp,
                fontWeight = FontWeight.W700,
            )
            Spacer(Modifier.height(24.dp))
            // While recording, stop and pause/resume sit side by side. Otherwise only the start
            // button is shown, so an idle session offers no pause.
            if (isRecordingDelegate.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(102.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The callback is cached across recompositions and is rebuilt only when
                    // context, user or scope changes.
                    val onStop: () -> Unit =
                        remember(context, user, scope) {
                            {
                                stopRecording(
                                    context,
                                    user,
                                    scope,
                                    elapsedSecDelegate,
                                    showStopProcessingDelegate,
                                    stopAwaitingIngestDelegate,
                                    startPhaseDelegate,
                                )
                            }
                        }
                    RecordControlButton(painterResource(R.drawable.ai_record_stop), null, onStop)
                    // The icon and label follow the local paused flag. togglePause sets that flag
                    // at once when pausing, so the button flips to resume before the service
                    // confirms.
                    val pausePainter =
                        painterResource(if (isPausedDelegate.value) R.drawable.start_button else R.drawable.stop_button)
                    val pauseLabel = if (isPausedDelegate.value) "Resume Recording" else "Pause Recording"
                    val onPauseToggle: () -> Unit =
                        remember(context, scope) {
                            {
                                togglePause(
                                    context,
                                    scope,
                                    isPausedDelegate,
                                    awaitingPauseAckDelegate,
                                    resumeAfterPauseAckDelegate,
                                    startedAtDelegate,
                                    isRecordingDelegate,
                                    accumulatedMsDelegate,
                                    segmentT0ErDelegate,
                                    elapsedSecDelegate,
                                    elapsedFloatDelegate,
                                    startPhaseDelegate,
                                )
                            }
                        }
                    RecordControlButton(pausePainter, pauseLabel, onPauseToggle)
                }
            } else {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    val startLabel = if (isRecordingDelegate.value) "Stop Recording" else "Start Recording"
                    // Cached like onStop, but keyed only on context and user, because starting
                    // does not use the scope.
                    val onStart: () -> Unit =
                        remember(context, user) {
                            {
                                startRecording(
                                    user,
                                    context,
                                    startPhaseDelegate,
                                    showStartFailDialogDelegate,
                                    showStartProcessingDelegate,
                                )
                            }
                        }
                    RecordControlButton(painterResource(R.drawable.ai_record_default), startLabel, onStart)
                }
            }
            Spacer(Modifier.height(16.dp))
            // Hints follow three states: idle shows the start hint, paused shows the pause hint,
            // and active recording shows the stop hint.
            val tips =
                if (!isRecordingDelegate.value) {
                    stringResource(R.string.record_start_tips)
                } else if (isPausedDelegate.value) {
                    stringResource(R.string.record_pause_tips)
                } else {
                    stringResource(R.string.record_stop_tips)
                }
            Text(
                tips,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(bottom = 12.dp),
                color = TextBlack30,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(40.dp))
        }
    }

    companion object {
        /**
         * Stops the session from the button. It logs the stop, shows the processing state, freezes
         * the overlay clock, sends stop through both the service and BLE, then polls the start
         * phase.
         */
        private fun stopRecording(
            context: Context,
            user: UserPrefs.User?,
            scope: CoroutineScope,
            elapsedSec: MutableState<Int>,
            showStopProcessing: MutableState<Boolean>,
            stopAwaitingIngest: MutableState<Boolean>,
            startPhase: MutableState<RecordStartPhase>,
        ) {
            // Analytics is marked and logged first, so the logged duration is the value shown at
            // the moment of the tap.
            RecordAnalytics.markUiStop()
            // Duration is logged in milliseconds from the shown seconds, e.g. 75 s becomes 75000.
            // coerceAtLeast(0) keeps any negative product, including Int overflow past roughly 2.1
            // million seconds, out of the log.
            RecordAnalytics.logStop(context, "button", (elapsedSec.value * 1000).coerceAtLeast(0), user?.id)
            // The processing overlay is shown and the ingest wait flag cleared before any stop
            // request goes out. The UI reacts even when the service or device is slow.
            showStopProcessing.value = true
            stopAwaitingIngest.value = false
            // The overlay ticker is frozen before the requests, so its time stops at the tap
            // rather than at confirmation.
            BridgeRecordingOverlayTicker.freezeAtCurrentElapsed()
            // Stop is sent on two paths, the service and BLE with an acknowledgement. Phase
            // polling then runs on the scope without blocking the click handler.
            requestStopByService(context)
            BleCmdRelay.sendStopWithAck(context)
            scope.launch { pollRecordState(context, startPhase) }
        }

        /**
         * Handles both directions of the pause button. Pausing freezes elapsed time locally and
         * asks the service to pause. Unpausing either queues a resume, when the pause is still
         * unconfirmed, or asks the service to resume. Both cases end by polling the record state.
         */
        private fun togglePause(
            context: Context,
            scope: CoroutineScope,
            isPaused: MutableState<Boolean>,
            awaitingPauseAck: MutableState<Boolean>,
            resumeAfterPauseAck: MutableState<Boolean>,
            startedAt: MutableState<Long?>,
            isRecording: MutableState<Boolean>,
            accumulatedMs: MutableState<Long>,
            segmentT0Er: MutableState<Long>,
            elapsedSec: MutableState<Int>,
            elapsedFloat: MutableFloatState,
            startPhase: MutableState<RecordStartPhase>,
        ) {
            if (isPaused.value) {
                if (awaitingPauseAck.value) {
                    // Pause not yet confirmed: toggle whether to resume right after the ack arrives
                    resumeAfterPauseAck.value = !resumeAfterPauseAck.value
                } else {
                    // With no pause ack pending, resume is requested from the service. isPaused is
                    // not changed here.
                    requestResumeByService(context)
                }
            } else {
                val segmentStartedAt = startedAt.value
                // The local freeze runs only while recording with a known, positive segment start.
                // Otherwise only the pause request below is sent.
                if (isRecording.value && segmentStartedAt != null && segmentStartedAt > 0L) {
                    // Freeze the elapsed time locally before the service confirms the pause
                    val pausedElapsedMs =
                        effectiveElapsedMs(true, segmentStartedAt, accumulatedMs.value, segmentT0Er.value)
                            .coerceAtLeast(0L)
                    // Taking the minimum keeps the clock from jumping forward. With 12 shown and
                    // 12900 ms computed, 12900/1000 is 12, so 12 stays. With 11800 ms the clock
                    // drops to 11.
                    val pausedElapsedSec =
                        Math.min(elapsedSec.value, (pausedElapsedMs / 1000L).toInt()).coerceAtLeast(0)
                    isPaused.value = true
                    // The frozen total becomes the accumulated time and the segment offset is
                    // zeroed, so the accumulated value alone carries the paused time.
                    accumulatedMs.value = pausedElapsedMs
                    segmentT0Er.value = 0L
                    elapsedSec.value = pausedElapsedSec
                    // The float driving the tick overlay gets the same cap, so it never moves past
                    // the frozen total.
                    elapsedFloat.floatValue = Math.min(elapsedFloat.floatValue, pausedElapsedMs / 1000.0f)
                    // Marks the pause as unconfirmed and clears any queued resume. The paused
                    // branch above then toggles that queued resume until the ack arrives.
                    awaitingPauseAck.value = true
                    resumeAfterPauseAck.value = false
                    // The overlay ticker receives the same frozen elapsed value, which keeps it in
                    // step with the screen clock.
                    BridgeRecordingOverlayTicker.onBleRecState(context, true, segmentStartedAt, true, pausedElapsedMs, 0L)
                }
                // The pause request is sent even when the local freeze above was skipped.
                requestPauseByService(context)
            }
            // Both branches poll on the scope, so the click returns at once.
            scope.launch { pollRecordStateRepeat(context, startPhase) }
        }

        /**
         * Starts a session unless a translation session holds the foreground. The start state is
         * set up before the service and BLE requests are sent.
         */
        private fun startRecording(
            user: UserPrefs.User?,
            context: Context,
            startPhase: MutableState<RecordStartPhase>,
            showStartFailDialog: MutableState<Boolean>,
            showStartProcessing: MutableState<Boolean>,
        ) {
            // While a foreground translation session is active, the user only sees a toast. No
            // state, analytics or request is touched.
            if (TranslationProgressNotifier.isTranslationSessionForegroundActive()) {
                ToastUtils.showShort(context, R.string.session_mutex_cannot_start_recording_while_translating)
            } else {
                RecordAnalytics.markUiStart()
                RecordAnalytics.logStart(context, "button", user?.id)
                // The start phase and dialog flags go to beginStartHolding before the service and
                // BLE requests, so the pending start shows at once.
                beginStartHolding(startPhase, showStartFailDialog, showStartProcessing)
                requestStartByService(context)
                BleCmdRelay.sendStartWithAck(context)
            }
        }
    }
}
