/*
 * Compose content of AssistFallbackActivity: a scrim over the app with the voice conversation in a
 * bottom sheet. It wires the overlay's collectors and receivers (close and dismiss requests,
 * session state, location permission requests, glasses disconnects and dismiss broadcasts) and
 * funnels every exit through dismissAndClose, which ends the session once and closes the page.
 */
package com.example.dymestyandroid.assistant

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.dymestyandroid.R
import com.example.dymestyandroid.RennorioApplication
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.background.stopMicGuard
import com.example.dymestyandroid.ui.components.assistant.AssistantMuteDefaults
import com.example.dymestyandroid.ui.components.assistant.rememberHomeGlassesConnected
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Time the sheet needs to slide out before the page is finished. */
private const val EXIT_ANIMATION_MS = 250L

/** Disconnect signals closer together than this are one disconnect. */
private const val DISCONNECT_DEBOUNCE_MS = 1_500L

@Composable
fun AssistFallbackOverlayContent(assistVm: IntelligentAssistantVM) {
    val ctx = LocalContext.current
    val activity = ctx as AssistFallbackActivity
    val scope = rememberCoroutineScope()
    val manager = remember { RealtimeVoiceSessionManager.getInstance(ctx) }
    val connected = assistVm.connected.collectAsState()
    val isConnecting = assistVm.isConnecting.collectAsState()
    val overlayClosing = assistVm.overlayClosing.collectAsState()
    val voiceUiState = assistVm.uiState.collectAsState()
    val aiMessages = manager.messages.collectAsState()
    val showConflictDialog by assistVm.showCreateConflictDialog.collectAsState()
    val glassesConnected = rememberHomeGlassesConnected()
    val dismissInFlight = remember { mutableStateOf(false) }
    val sawConnecting = remember { mutableStateOf(false) }
    val isHandlingDisconnect = remember { mutableStateOf(false) }
    val lastDisconnectHandledAtMs = remember { mutableStateOf(0L) }
    val bottomSheetHeight = LocalConfiguration.current.screenHeightDp.dp * 0.62f

    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        Timber.tag("RennorioVoice").d("assist overlay mic permission granted=$granted")
        if (granted) {
            scope.launch { startMicWhenIdle(assistVm, ctx, sawConnecting, glassesConnected) }
        } else {
            assistVm.notifyMicrophonePermissionDenied()
        }
    }

    // Start failures close the overlay; the agent ending the call dismisses it with the end tone.
    LaunchedEffect(Unit) {
        assistVm.requestCloseOverlay.collect(
            CloseCollector(assistVm, manager, activity, ctx, scope, dismissInFlight),
        )
    }
    LaunchedEffect(Unit) {
        assistVm.sessionEndedByAgentEndCall.collect(
            DismissCollector(assistVm, manager, activity, ctx, scope, dismissInFlight),
        )
    }
    LaunchedEffect(Unit) {
        manager.locationPermissionRequests.collect(LocationPermissionCollector(ctx, manager))
    }
    LaunchedEffect(Unit) {
        manager.state.collect(SessionStateCollector(Ref.ObjectRef<AIConvState?>(), assistVm))
    }
    // A conversation that was started and has gone back to idle closes the overlay.
    LaunchedEffect(connected.value, isConnecting.value) {
        if (isConnecting.value) sawConnecting.value = true
        if (sawConnecting.value && !connected.value && !isConnecting.value &&
            manager.state.value == AIConvState.IDLE && !dismissInFlight.value
        ) {
            Timber.tag("RennorioVoice").d("assist overlay session back to IDLE → close")
            dismissAndClose(assistVm, manager, activity, ctx, scope, dismissInFlight, false, false)
        }
    }

    DisposableEffect(Unit) {
        val receiver = DisconnectReceiver(
            assistVm,
            scope,
            isHandlingDisconnect,
            lastDisconnectHandledAtMs,
            ctx,
            manager,
            activity,
            dismissInFlight,
        )
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(ACTION_DISMISS_FOR_BLE_RECORD)
            addAction(ACTION_DISMISS_FOR_TRANSLATION_HANDOFF)
        }
        ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The BLE layer announces a glasses disconnect through the local broadcast manager.
        val local = LocalBroadcastManager.getInstance(ctx)
        local.registerReceiver(receiver, IntentFilter("BLE_DEVICE_DISCONNECTED"))
        val teardown = AssistFallbackDisposeEffect(ctx, receiver, assistVm)
        onDispose {
            local.unregisterReceiver(receiver)
            teardown.dispose()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            // A tap on the empty scrim hangs up and closes, with the end tone.
            .noRippleClick(false, onClick = {
                if (!overlayClosing.value) {
                    dismissAndClose(assistVm, manager, activity, ctx, scope, dismissInFlight, true, true)
                }
            }),
        contentAlignment = Alignment.BottomCenter,
    ) {
        AnimatedVisibility(
            visible = !overlayClosing.value,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it }),
        ) {
            AssistFallbackOverlayAnimatedContent(
                bottomSheetHeight = bottomSheetHeight,
                manager = manager,
                overlayClosing = overlayClosing,
                ctx = ctx,
                micPermissionLauncher = micPermissionLauncher,
                connected = connected,
                isConnecting = isConnecting,
                vm = assistVm,
                activity = activity,
                scope = scope,
                glassesConnected = glassesConnected,
                voiceUiState = voiceUiState,
                aiMessages = aiMessages,
                dismissInFlight = dismissInFlight,
                sawConnecting = sawConnecting,
            ).invoke(this)
        }
    }

    AppDialog(
        visible = showConflictDialog,
        onDismiss = { assistVm.confirmCreateConflictDialog() },
        title = stringResource(R.string.common_request_failed),
        message = stringResource(R.string.assistant_chat_channel_busy),
        confirmText = stringResource(R.string.common_confirm),
        onConfirm = { assistVm.confirmCreateConflictDialog() },
    )
}

/**
 * The call button: hangs up a live or connecting session, otherwise starts one (asking for the
 * microphone first when needed).
 */
internal fun ensureMicAndToggle(
    context: Context,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    manager: RealtimeVoiceSessionManager,
    vm: IntelligentAssistantVM,
    scope: CoroutineScope,
    connected: State<Boolean>,
    isConnecting: State<Boolean>,
    activityContext: AssistFallbackActivity,
    dismissInFlight: MutableState<Boolean>,
    sawConnecting: MutableState<Boolean>,
    glassesConnected: State<Boolean>,
) {
    if (dismissInFlight.value) return
    if (connected.value || isConnecting.value || manager.state.value != AIConvState.IDLE) {
        Timber.tag("RennorioVoice").d("assist overlay toggle → end")
        vm.end(activityContext)
        return
    }
    val hasMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (hasMic) {
        scope.launch { startMicWhenIdle(vm, context, sawConnecting, glassesConnected) }
    } else {
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Glasses went away (BLE, Bluetooth off, headset, audio becoming noisy): mute the agent so it does
 * not move to the phone speaker, and close the overlay. Signals within the debounce window count
 * as one.
 */
internal fun handleGlassesDisconnected(
    vm: IntelligentAssistantVM,
    scope: CoroutineScope,
    isHandlingDisconnect: MutableState<Boolean>,
    lastDisconnectHandledAtMs: MutableState<Long>,
    ctx: Context,
    manager: RealtimeVoiceSessionManager,
    activity: AssistFallbackActivity,
    dismissInFlight: MutableState<Boolean>,
    reason: String,
) {
    val now = SystemClock.elapsedRealtime()
    if (isHandlingDisconnect.value || now - lastDisconnectHandledAtMs.value < DISCONNECT_DEBOUNCE_MS) {
        Timber.tag("RennorioVoice").d("glasses disconnect ignored (debounce) reason=$reason")
        return
    }
    isHandlingDisconnect.value = true
    lastDisconnectHandledAtMs.value = now
    Timber.tag("RennorioVoice").i("glasses disconnected reason=$reason → mute and close overlay")
    AssistantMuteDefaults.forceMuteOnGlassesDisconnect(manager)
    manager.onGlassesConnectionChanged(false)
    dismissAndClose(vm, manager, activity, ctx, scope, dismissInFlight, false, true)
    isHandlingDisconnect.value = false
}

/**
 * The one exit of the overlay. Runs once (dismissInFlight): marks the teardown so onDestroy does
 * not repeat it, commits the conversation for the chat page, slides the sheet out, ends the
 * session and then finishes the page.
 *
 * @param applyDismissScrimForEmptyTap the user dismissed the overlay: the end tone plays.
 * @param endSession end the session (false when it was already ended elsewhere, e.g. a handoff).
 * @param releaseSession stop the mic guard (false keeps it for a translation handoff).
 * @param skipExitAnimation finish at once instead of waiting for the slide-out.
 */
internal fun dismissAndClose(
    vm: IntelligentAssistantVM,
    manager: RealtimeVoiceSessionManager,
    activity: AssistFallbackActivity,
    appContext: Context,
    scope: CoroutineScope,
    dismissInFlight: MutableState<Boolean>,
    applyDismissScrimForEmptyTap: Boolean,
    endSession: Boolean,
    releaseSession: Boolean = true,
    skipExitAnimation: Boolean = false,
) {
    if (dismissInFlight.value) return
    dismissInFlight.value = true
    AssistFallbackActivity.markDismissTeardownInFlight()
    vm.markOverlayClosing()
    vm.commitLogicalConversationBeforeEnd()
    vm.prepareForSessionEnd()
    val needEnd = endSession && manager.needsSessionCleanup()
    val app = appContext.applicationContext
    Timber.tag("RennorioVoice").d(
        "dismissAndClose tone=$applyDismissScrimForEmptyTap needEnd=$needEnd release=$releaseSession skipAnim=$skipExitAnimation",
    )
    scope.launch {
        if (!skipExitAnimation) delay(EXIT_ANIMATION_MS)
        if (!activity.isFinishing && !activity.isDestroyed) activity.finishAndRemoveTask()
    }
    // The session teardown outlives the page.
    RennorioApplication.appScope.launch(NonCancellable + Dispatchers.IO) {
        try {
            when {
                !releaseSession -> endAndReleaseMic(needEnd, false, app, manager)
                applyDismissScrimForEmptyTap -> playEndToneAndEnd(needEnd, manager, app, app)
                else -> endWithoutTone(needEnd, app, manager)
            }
        } catch (t: Throwable) {
            Timber.tag("RennorioVoice").e(t, "%s", "dismissAndClose teardown failed: ${t.message}")
            endAndReleaseMic(needEnd, releaseSession, app, manager)
        }
    }
}

/** Stops the mic guard unless a translation is taking the microphone over. */
internal suspend fun stopMicGuardUnlessTranslationHandoff(ctx: Context, reason: String) {
    if (TranslationMicGuardHandoffGate.inProgress) {
        Timber.tag("RennorioVoice").i("skip stopMicGuard (translation mic handoff) reason=$reason")
        return
    }
    withContext(Dispatchers.Main) {
        runCatching { ctx.stopMicGuard() }
            .onFailure { Timber.tag("RennorioVoice").w("stopMicGuard failed reason=$reason: ${it.message}") }
    }
}
