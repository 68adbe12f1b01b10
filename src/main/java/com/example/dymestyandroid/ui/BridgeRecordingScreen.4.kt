/*
 * Draws the recording screen's central column and connects its buttons to analytics, the
 * foreground service and the BLE command relay. The caller owns every piece of state as a
 * MutableState holder. This composable reads those holders to choose which controls appear, and
 * its click handlers write back to them. When recordingActive is false a single start button
 * shows; when it is true, a stop button and a pause/resume toggle sit side by side. The elapsed
 * time and label take up layout space but are drawn transparent.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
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
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.utils.DurationFormatter
import com.example.dymestyandroid.utils.ToastUtils

import kotlinx.coroutines.launch

// Main content column: elapsed time, the record controls and the label.
@Composable
private fun recordingContent(
    label: String,
    elapsedSeconds: MutableState<Int>,
    recordingActive: MutableState<Boolean>,
    context: Context,
    user: UserPrefs.User?,
    scope: kotlinx.coroutines.CoroutineScope,
    stopHolding: MutableState<Boolean>,
    stopping: MutableState<Boolean>,
    startPhase: MutableState<RecordStartPhase>,
    isPaused: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    pauseRequested: MutableState<Boolean>,
    resumeRequested: MutableState<Boolean>,
    pauseOutboundBusy: MutableState<Boolean>,
    pauseTransitionPending: MutableState<Boolean>,
    pauseAnimProgress: MutableFloatState,
    startMsgReceived: MutableState<Boolean>,
    startAnimProgress: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The weighted spacer takes all height left after the fixed items, so the block of time,
        // buttons and label is pushed toward the bottom of the column.
        Spacer(modifier = Modifier.weight(1f))
        Spacer(modifier = Modifier.height(50.dp))
        // 透明 Text 占位，保持布局高度与位置不变。
        Text(
            text = DurationFormatter.formatElapsed(elapsedSeconds.value),
            color = Color.Transparent,
            fontSize = 48.sp,
            fontWeight = FontWeight.Normal
        )
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
        // Only recordingActive picks the layout; the pause state changes the toggle's icon, label
        // and size, never which buttons appear.
        if (recordingActive.value) {
            // 102dp is the gap between the stop and pause buttons, and the pair is centred as a
            // group.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(102.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val btnRecord = painterResource(R.drawable.ai_record_stop)
                // The lambda is remembered on context, user and scope only, yet it still sees
                // current values because it reads each captured holder's .value at click time, not
                // at composition.
                val onStop: () -> Unit = remember(context, user, scope) {
                    {
                        // UI-layer button clicked.
                        RecordAnalytics.markUiStop()
                        // The duration goes out in milliseconds from whole seconds, e.g. 75 s
                        // gives 75000, and a negative count is clamped to 0.
                        RecordAnalytics.logStop(
                            context,
                            "button",
                            (elapsedSeconds.value * 1000).coerceAtLeast(0),
                            user?.id
                        )
                        // Everything from here to the BLE stop runs synchronously on the click, so
                        // the stop hold shows and the overlay freezes before the service and relay
                        // are asked to stop. Only the remaining stop handling is deferred to a
                        // coroutine on the supplied scope.
                        stopHolding.value = true
                        stopping.value = false
                        // Freeze overlay progress immediately.
                        BridgeRecordingOverlayTicker.freezeAtCurrentElapsed()
                        // Ask the foreground service to stop recording.
                        requestStopByService(context)
                        // Send STOP right away on click.
                        BleCmdRelay.sendStopWithAck(context)
                        // Follow-up handling of the stop request in the background.
                        scope.launch { stopRecordingTask(context, startPhase).invoke() }
                    }
                }
                // The stop button is passed a null label, unlike the start and pause buttons.
                RecordControlButton(btnRecord, null, onStop)
                // While paused, the toggle shows the start icon with a resume label; otherwise it
                // shows the stop icon with a pause label.
                val btnPause = painterResource(if (isPaused.value) R.drawable.start_button else R.drawable.stop)
                val labelBtn = if (isPaused.value) "Resume Recording" else "Pause Recording"
                // Resume icon looks smaller at the same size; enlarge it by 3dp.
                val sizeDelta = if (isPaused.value) 3.dp else 0.dp
                // The keys leave out the pause state because the handler hands the holders
                // themselves to togglePauseClick, which reads and updates them when clicked.
                val onPause: () -> Unit = remember(context, scope) {
                    {
                        togglePauseClick(
                            context = context,
                            scope = scope,
                            isPaused = isPaused,
                            paused = paused,
                            pauseRequested = pauseRequested,
                            resumeRequested = resumeRequested,
                            pauseOutboundBusy = pauseOutboundBusy,
                            recordingActive = recordingActive,
                            pauseTransitionPending = pauseTransitionPending,
                            pauseAnimProgress = pauseAnimProgress,
                            elapsedSeconds = elapsedSeconds,
                            startPhase = startPhase
                        )
                    }
                }
                RecordControlButton(btnPause, labelBtn, onPause, sizeDelta)
            }
        } else {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                val btnRecord = painterResource(R.drawable.ai_record_default)
                val onStart: () -> Unit = remember(context, user) {
                    {
                        // Recording and translation cannot run together. If a translation session
                        // is in the foreground, the click only shows a toast, so no analytics,
                        // start hold or start command happens.
                        if (TranslationProgressNotifier.isTranslationSessionForegroundActive()) {
                            ToastUtils.showShort(
                                context,
                                R.string.session_mutex_cannot_start_recording_while_translating
                            )
                        } else {
                            // Analytics are logged first, then the start hold begins, then the
                            // service request is made, and the BLE START with ack is sent last.
                            RecordAnalytics.markUiStart()
                            RecordAnalytics.logStart(context, "button", user?.id)
                            // Enter the start-holding phase.
                            beginStartHolding(startPhase, startMsgReceived, startAnimProgress)
                            // Ask the foreground service to start recording.
                            requestStartByService(context)
                            // Send START immediately on button click.
                            BleCmdRelay.sendStartWithAck(context)
                        }
                    }
                }
                // Unlike the stop and pause buttons, start sits alone in a centred Box.
                RecordControlButton(btnRecord, "Start Recording", onStart)
            }
        }
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
        // 透明占位 Text，居中显示在按钮下方。
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 12.dp),
            color = Color.Transparent,
            fontSize = 14.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
        // This fixed bottom margin, together with the weighted spacer above, sets where the whole
        // block settles vertically.
        Spacer(modifier = Modifier.height(40.dp))
    }
}
