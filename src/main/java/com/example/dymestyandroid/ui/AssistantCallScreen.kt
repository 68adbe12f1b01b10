/*
 * Runs the assistant voice-call page. On entry it checks the microphone permission and starts a
 * session in two steps, preCreateSession and then joinPreparedSession. It shows the conversation,
 * a network banner and a conflict dialog. Several remembered flags (sawActive, sawConnecting,
 * holdForCreateOutcome, req409Dialog, leavingGuard, autoStartAttempted) are shared between the
 * composable's effects and the top-level suspend helpers, which take them as parameters. Every
 * exit funnels through leaveCallPage or the onDispose block: the end button, an agent end_call,
 * CONNECTING→IDLE, a create failure, the dialog or leaving composition. Both share one
 * AtomicBoolean, so the conversation is committed once, the page is popped once, and ending the
 * session and the mic guard runs once in a MainScope coroutine that outlives the page.
 */
package com.example.dymestyandroid.ui

import android.Manifest
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.continuity.AiChatVoiceContinuityHandoff
import com.example.dymestyandroid.ai.continuity.VoiceScheduleCardHandoff
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.ai.realtime.VoiceAudioPolicy
import com.example.dymestyandroid.ai.realtime.VoiceSessionPhase
import com.example.dymestyandroid.ai.realtime.VoiceUiEvent
import com.example.dymestyandroid.analytics.AssistantAnalytics
import com.example.dymestyandroid.assistant.AssistantCallNavigationGate
import com.example.dymestyandroid.audio.AssistantEndCallSound
import com.example.dymestyandroid.audio.BluetoothScoController
import com.example.dymestyandroid.background.startMicGuard
import com.example.dymestyandroid.background.stopMicGuard
import com.example.dymestyandroid.logging.CallLaunchTimeline
import com.example.dymestyandroid.network.CallNetworkMonitor
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.recorder.RecordingSessionGate
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.assistant.AssistantCallConversationContent
import com.example.dymestyandroid.ui.components.assistant.AssistantMuteDefaults
import com.example.dymestyandroid.ui.components.assistant.rememberHomeGlassesConnected
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.components.common.AppScaffold
import com.example.dymestyandroid.ui.components.common.TranslationNetworkBanner
import com.example.dymestyandroid.ui.theme.appAmbientBackground
import com.example.dymestyandroid.utils.ToastUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Used both as the analytics agentId in logCallEvent and as the agent passed to preCreateSession,
 * so call events and the created session name the same agent.
 */
private const val CALL_ANDROID_AGENT_ID = "YOUR_AGENT_ID"
/**
 * Timber tag shared by every log line in this screen and its helpers.
 */
private const val TAG = "AssistantCallScreen"

/**
 * Maps the call monitor's three banner states one-to-one so the shared TranslationNetworkBanner
 * can render them. The when has no else branch, so a new CallNetworkMonitor state will not compile
 * until it is mapped here.
 */
private fun CallNetworkMonitor.BannerState.toTranslationBannerState(): TranslationNetworkMonitor.BannerState =
    when (this) {
        CallNetworkMonitor.BannerState.None -> TranslationNetworkMonitor.BannerState.None
        CallNetworkMonitor.BannerState.Weak -> TranslationNetworkMonitor.BannerState.Weak
        CallNetworkMonitor.BannerState.Offline -> TranslationNetworkMonitor.BannerState.Offline
    }

/**
 * Wraps AssistantAnalytics.logCall, adding a "continue" field: "1" when a non-blank continue
 * session id is given, otherwise "0". For example, null or "  " both give "0".
 */
private fun logCallEvent(
    continueAiChatSessionId: String?,
    context: android.content.Context,
    event: String,
    value: Int? = null,
    extra: Map<String, String>? = null,
    durationMs: Int? = null,
) {
    val fields = buildMap {
        put("continue", if (continueAiChatSessionId.isNullOrBlank()) "0" else "1")
        // Extra entries are added after the flag, so an extra map with a "continue" key would
        // overwrite it.
        if (extra != null) putAll(extra)
    }
    AssistantAnalytics.logCall(
        context = context,
        action = event,
        result = value,
        durationMs = durationMs,
        ext = fields,
        agentId = CALL_ANDROID_AGENT_ID
    )
}

/**
 * 结束前提交本次逻辑会话，供返回聊天页使用。
 * 优先用 [currentAiChatSessionId]，否则用页面传入的 continue 会话 id。
 */
private fun RealtimeVoiceSessionManager.commitLogicalConversationBeforeEnd(
    continueAiChatSessionId: String?,
    pendingHistorySourceType: String?,
    pendingChatType: String?,
) {
    // Prefers the manager's live session id and falls back to the page's continue id. Both are
    // trimmed, and blank counts as absent. Example: current "  " and continue " abc " resolve to
    // "abc".
    val sessionId = currentAiChatSessionId()?.trim()?.takeIf { it.isNotEmpty() }
        ?: continueAiChatSessionId?.trim()?.takeIf { it.isNotEmpty() }
    // With no usable id nothing is handed off, so the chat page receives no return conversation.
    if (sessionId == null) return
    // Fallback order is the trimmed uiState value, then the pending value from the handoff (not
    // trimmed), then "ai_voice".
    val historySourceType = uiState.value.historySourceType?.trim()?.takeIf { it.isNotEmpty() }
        ?: pendingHistorySourceType
        ?: "ai_voice"
    // A pending chat type wins. Without one, both remaining branches yield "voice".
    val chatType = pendingChatType
        ?: uiState.value.historySourceType?.takeIf { it.equals("ai_voice", ignoreCase = true) }?.let { "voice" }
        ?: "voice"
    // Schedule cards are keyed by user-turn ordinal and computed from the messages at this moment,
    // so they must be read before the session is ended.
    val scheduleCardsByUserOrdinal = VoiceScheduleCardHandoff.cardsByUserOrdinal(messages.value)
    AiChatVoiceContinuityHandoff.commitLogicalConversationForReturn(
        aiChatSessionId = sessionId,
        chatType = chatType,
        historySourceType = historySourceType,
        scheduleCardsByUserOrdinal = scheduleCardsByUserOrdinal,
    )
    // Only the first 8 characters of the session id are logged.
    Timber.tag(TAG).d(
        "commitLogicalConversationBeforeEnd id=${sessionId.take(8)} hist=$historySourceType chatType=$chatType scheduleCardTurns=${scheduleCardsByUserOrdinal.size}"
    )
}

/**
 * The entry composable. It holds all page-scoped state and passes the state holders to the suspend
 * helpers below, so those helpers can read and write the same flags the effects key on.
 */
@Composable
fun AssistantCallScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Process-wide manager from getInstance. remember keeps the same reference across
    // recompositions.
    val manager = remember { RealtimeVoiceSessionManager.getInstance(context) }
    // The three handoff values are read once, when the page enters composition. remember keeps
    // them fixed for the page's lifetime, even if the handoff changes afterwards.
    val continueAiChatSessionId = remember { AiChatVoiceContinuityHandoff.takeContinueAiChatSessionId() }
    val pendingChatType = remember { AiChatVoiceContinuityHandoff.peekPendingChatType() }
    val pendingHistorySourceType = remember { AiChatVoiceContinuityHandoff.peekPendingHistorySourceType() }
    // ACTIVE and CONNECTING derived here are snapshot values for this composition. onToggleCall
    // captures them, so it acts on the state shown when it was built.
    val convState by manager.state.collectAsState()
    val isActive = convState == AIConvState.ACTIVE
    val isConnecting = convState == AIConvState.CONNECTING
    val messages by manager.messages.collectAsState()
    val uiState by manager.uiState.collectAsState()
    // Kept as a State so later readers (mute defaults, startCallSuspend) see the connection status
    // at call time, not at first composition.
    val glassesConnected = rememberHomeGlassesConnected()
    // Keyed on the message count, so it re-runs on every count change and reports only once
    // messages are non-empty.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            CallLaunchTimeline.markHistoryUiVisible(
                count = messages.size,
                detail = "call_page"
            )
        }
    }

    // 断网横幅：进 Call 页起监听网络状态
    val callNetMonitor = remember(scope) { CallNetworkMonitor(scope) }
    val bannerState by callNetMonitor.bannerState.collectAsState()
    // The monitor starts when the page enters and is disposed when it leaves. Its key only changes
    // if the coroutine scope does.
    DisposableEffect(callNetMonitor) {
        callNetMonitor.start()
        onDispose { callNetMonitor.stop() }
    }
    // 追踪是否见过 ACTIVE
    val sawActive = remember { mutableStateOf(false) }
    // Latches to true the first time ACTIVE is observed and is never reset while the page lives.
    LaunchedEffect(convState) {
        if (convState == AIConvState.ACTIVE) sawActive.value = true
    }
    // RTC Reconnecting 仅在"曾经成功过后"才算闪断；首次拉起失败不误触发
    LaunchedEffect(sawActive.value, uiState.phase) {
        // Example: a first attempt that reaches Reconnecting without ever being ACTIVE yields
        // false, so no weak-network banner appears for a launch failure.
        val reconnecting = sawActive.value && uiState.phase == VoiceSessionPhase.Reconnecting
        callNetMonitor.notifyRtcReconnecting(reconnecting)
    }

    // Checked and set by runAutoStart, so whichever of page entry or the mic-grant callback runs
    // first is the only automatic start.
    val autoStartAttempted = remember { mutableStateOf(false) }
    // An AtomicBoolean rather than Compose state, because it is flipped from coroutines and from
    // onDispose. compareAndSet lets exactly one exit path do the cleanup.
    val leavingGuard = remember { AtomicBoolean(false) }
    /** 进入 call 页后至少经历过一次 CONNECTING；CONNECTING→IDLE 才判失败退出 */
    val sawConnecting = remember { mutableStateOf(false) }
    /** 创建/入会结果未出来前设 true，屏蔽 CONNECTING→IDLE 的自动退出 */
    val holdForCreateOutcome = remember { mutableStateOf(false) }
    // While true, the conflict dialog is visible and the CONNECTING→IDLE auto-leave is blocked.
    val req409Dialog = remember { mutableStateOf(false) }
    // Stays 0 until the entry effect stores elapsedRealtime. leaveCallPage then reports a null
    // duration rather than a bogus one.
    val callPageEnteredAtMs = remember { mutableLongStateOf(0L) }
    val ephemeralGreetingTick = uiState.ephemeralGreetingText
    LaunchedEffect(ephemeralGreetingTick) {
        // Reads the text fresh and ignores blank values. Clearing it afterwards changes the key to
        // empty, so the relaunch returns early and the same greeting can show again later.
        val text = uiState.ephemeralGreetingText?.trim().orEmpty()
        if (text.isEmpty()) return@LaunchedEffect
        ToastUtils.showShort(context, text)
        manager.clearEphemeralGreetingText()
    }

    // Agent 调 end_call 结束会话后离开 call 页
    LaunchedEffect(Unit) {
        // Collects for the page's whole lifetime. Each emission calls leaveCallPage with no end
        // tone, and repeated emissions are absorbed by leavingGuard.
        manager.sessionEndedByAgentEndCall.collect {
            Timber.tag(TAG).d("sessionEndedByAgentEndCall → leave call page")
            leaveCallPage(
                leavingGuard,
                manager,
                navController,
                context,
                callPageEnteredAtMs,
                continueAiChatSessionId,
                pendingHistorySourceType,
                pendingChatType
            )
        }
    }

    LaunchedEffect(Unit) {
        // Each request only logs whether fine location is currently granted. No permission dialog
        // is launched from here.
        manager.locationPermissionRequests.collect {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            Timber.tag(TAG).d("locationPermissionRequest granted=$granted state=${manager.state.value}")
        }
    }

    // 状态驱动：CONNECTING 过后变成 IDLE → 视为拉起/连接失败，收口上层
    LaunchedEffect(convState, holdForCreateOutcome.value, req409Dialog.value) {
        // Also set by startCallSuspend, so a start that fails before the manager reports
        // CONNECTING still counts.
        if (convState == AIConvState.CONNECTING) sawConnecting.value = true
        // Example: CONNECTING then IDLE while holdForCreateOutcome is true (preCreate still
        // pending) does nothing. When the hold drops, the changed key relaunches this effect, and
        // it leaves if the state is still IDLE. While the conflict dialog is up it never leaves.
        if (sawConnecting.value && convState == AIConvState.IDLE &&
            !leavingGuard.get() &&
            !holdForCreateOutcome.value &&
            !req409Dialog.value
        ) {
            Timber.tag(TAG).d("CONNECTING→IDLE → auto leave (pop) call page")
            // Logged before leaveCallPage, so it is recorded even if another exit path has already
            // won the guard and the leave is skipped.
            logCallEvent(continueAiChatSessionId, context, "end_by_connect_idle", 1)
            leaveCallPage(
                leavingGuard,
                manager,
                navController,
                context,
                callPageEnteredAtMs,
                continueAiChatSessionId,
                pendingHistorySourceType,
                pendingChatType
            )
        }
    }

    // Shared by the entry effect and the call button to request the microphone.
    val autoStartRequestPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        Timber.tag(TAG).d("micPermission granted=$isGranted state=${manager.state.value}")
        if (isGranted) {
            // 授权后自动拉起；autoStartAttempted 保证只启动一次
            scope.launch {
                // Runs through runAutoStart, so if an automatic start was already attempted, a
                // later grant does not start another one.
                runAutoStartAfterMicGrant(
                    manager, context,
                    autoStartAttempted, continueAiChatSessionId, leavingGuard, navController,
                    callPageEnteredAtMs,
                    pendingHistorySourceType, pendingChatType,
                    sawConnecting, holdForCreateOutcome, glassesConnected, req409Dialog
                )
            }
        } else {
            // On denial the page stays open. The navigation gate is released and the manager is
            // told about the denial instead.
            AssistantAnalytics.logSessionStartFail(context, "mic", "permission_denied")
            // 结束会话拉起 gate
            AssistantCallNavigationGate.complete()
            manager.dispatch(VoiceUiEvent.MicrophonePermissionDenied)
        }
    }

    LaunchedEffect(Unit) {
        // Runs once per entry into composition and opens the launch timeline that the later marks
        // and end calls refer to.
        CallLaunchTimeline.begin(
            surface = CallLaunchTimeline.Surface.CallPage,
            reason = "enter_page"
        )
        val continueLog = continueAiChatSessionId?.take(8) ?: "none"
        CallLaunchTimeline.markPageEnterOnce(
            detail = "call_compose continue=$continueLog"
        )
        // Marks the Call page as the active voice surface for analytics.
        AssistantAnalytics.setVoiceUiSurface(AssistantAnalytics.VoiceUiSurface.Call)
        // 记录 call 页进入时刻，离开时计算停留时长
        callPageEnteredAtMs.longValue = SystemClock.elapsedRealtime()
        // Applies the same mute rule that startCallSuspend later passes to preCreateSession as
        // muteTts, using the glasses connection at entry.
        AssistantMuteDefaults.applyDefault(
            manager,
            AssistantMuteDefaults.Surface.CallPage,
            glassesConnected.value
        )
        // Read only for the log line below.
        val suppressComposeDisposeEnd = AssistantCallNavigationGate.suppressComposeDisposeEnd
        val sessionState = manager.state.value
        Timber.tag(TAG).d(
            "LaunchedEffect enter callGate=$suppressComposeDisposeEnd state=$sessionState continueId=${continueAiChatSessionId?.take(8)}"
        )
        // 首次进入起手：mic 已授权 → 自动 preCreate+join；未授权先走系统权限弹窗。
        val hasMic = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // With the mic already granted, it starts directly. Otherwise the launcher callback
        // continues the start after the system dialog.
        if (hasMic) {
            runAutoStart(
                manager, context,
                autoStartAttempted, continueAiChatSessionId, leavingGuard, navController,
                callPageEnteredAtMs,
                pendingHistorySourceType, pendingChatType,
                sawConnecting, holdForCreateOutcome, glassesConnected, req409Dialog,
                source = "enter_page"
            )
        } else {
            autoStartRequestPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // onResume 时修复眼镜音频路由
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // Re-registers if the lifecycle owner or manager changes, and removes the observer on dispose
    // so a popped page stops healing the route.
    DisposableEffect(lifecycleOwner, manager) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                // Called on every resume of this page.
                manager.healGlassesAudioRouteForActiveSession("assistant_call_onResume")
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Only wins if no leaveCallPage ran, for example when the page is removed by system
            // back or other navigation. It then commits and ends the session itself.
            if (leavingGuard.compareAndSet(false, true)) {
                Timber.tag(TAG).d("call page disposed without leave → cleanup")
                // Commit happens before ending, while messages and session id are still available.
                manager.commitLogicalConversationBeforeEnd(
                    continueAiChatSessionId = continueAiChatSessionId,
                    pendingHistorySourceType = pendingHistorySourceType,
                    pendingChatType = pendingChatType
                )
                // Evaluated synchronously, before the coroutine, so the decision reflects the
                // state at dispose time.
                val needEnd = manager.needsSessionCleanup()
                // MainScope is used because the composition scope is already cancelled at this
                // point. NonCancellable makes end and the mic-guard stop run to completion.
                MainScope().launch {
                    withContext(NonCancellable) {
                        endCallSession(needEnd, manager, context)
                    }
                }
            }
        }
    }

    // 返回拦截未启用
    BackHandler(enabled = false) { }

    // Rebuilt on each recomposition, so it passes the current isConnecting and isActive values
    // into toggleCall.
    val onToggleCall: () -> Unit = {
        toggleCall(
            isConnecting, isActive, scope, context, autoStartRequestPermission,
            continueAiChatSessionId, leavingGuard, manager, navController,
            callPageEnteredAtMs, pendingHistorySourceType, pendingChatType,
            sawConnecting, holdForCreateOutcome, glassesConnected, req409Dialog
        )
    }

    // Clearing both flags first removes the auto-leave block; leaveCallPage then takes the guard.
    // If the CONNECTING→IDLE effect also fires, its own leave is skipped.
    val onReq409Dismiss: () -> Unit = {
        req409Dialog.value = false
        holdForCreateOutcome.value = false
        scope.launch {
            leaveCallPage(
                leavingGuard,
                manager,
                navController,
                context,
                callPageEnteredAtMs,
                continueAiChatSessionId,
                pendingHistorySourceType,
                pendingChatType
            )
        }
    }

    // Behaves exactly like dismissing the dialog: both paths leave the page.
    val onReq409Confirm: () -> Unit = {
        req409Dialog.value = false
        holdForCreateOutcome.value = false
        scope.launch {
            leaveCallPage(
                leavingGuard,
                manager,
                navController,
                context,
                callPageEnteredAtMs,
                continueAiChatSessionId,
                pendingHistorySourceType,
                pendingChatType
            )
        }
    }

    // Hoist stringResource calls outside composable lambdas
    val titleRequestFailed = stringResource(R.string.common_request_failed)
    // Resolved in composition because stringResource cannot be called inside the dialog's
    // callbacks.
    val labelConfirm = stringResource(R.string.common_confirm)
    val messageChannelBusy = stringResource(R.string.assistant_chat_channel_busy)

    Box(modifier = Modifier
        .fillMaxSize()
        .appAmbientBackground()) {
        AppScaffold(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 0.dp, vertical = 16.dp),
            containerColor = Color.Transparent
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Start and end through the call button both go through onToggleCall.
                AssistantCallConversationContent(
                    manager = manager,
                    connected = isActive,
                    connecting = isConnecting,
                    voiceUiState = uiState,
                    messages = messages,
                    onToggleCall = onToggleCall,
                    modifier = Modifier.fillMaxSize()
                )
                // Always composed with shown=true. Visibility comes from the monitor's state, and
                // dismissal, auto-dismiss on show and auto-dismiss on hide are delegated to the
                // monitor.
                TranslationNetworkBanner(
                    state = bannerState.toTranslationBannerState(),
                    onDismiss = { callNetMonitor.dismiss() },
                    onAutoDismissWeak = { callNetMonitor.autoDismiss() },
                    onAutoDismissOffline = { callNetMonitor.autoDismiss() },
                    weakMessageRes = R.string.assistant_network_weak_banner,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 16.dp)
                )
            }
        }

        // Visible only while req409Dialog is true, which happens when create fails with a
        // conflict.
        AppDialog(
            visible = req409Dialog.value,
            onDismiss = onReq409Dismiss,
            title = titleRequestFailed,
            message = messageChannelBusy,
            confirmText = labelConfirm,
            onConfirm = onReq409Confirm
        )
    }
}

/**
 * Performs one start: guards, mic guard, preCreateSession with prepareOnly, then
 * joinPreparedSession. It maintains sawConnecting and holdForCreateOutcome so the page's
 * CONNECTING→IDLE effect does not race the outcome. Every failure except a conflict leaves the
 * page without an end tone.
 */
private suspend fun startCallSuspend(
    manager: RealtimeVoiceSessionManager,
    continueAiChatSessionId: String?,
    context: android.content.Context,
    leavingGuard: AtomicBoolean,
    navController: NavHostController,
    callPageEnteredAtMs: androidx.compose.runtime.MutableLongState,
    pendingHistorySourceType: String?,
    pendingChatType: String?,
    sawConnecting: MutableState<Boolean>,
    holdForCreateOutcome: MutableState<Boolean>,
    glassesConnected: State<Boolean>,
    req409Dialog: MutableState<Boolean>,
    source: String,
) {
    Timber.tag(TAG).d(
        "startCallSuspend source=$source state=${manager.state.value} continueId=${continueAiChatSessionId?.take(8)}"
    )
    // An already ACTIVE or CONNECTING session is left alone and the page stays. This makes
    // repeated button presses or overlapping starts harmless.
    if (manager.state.value == AIConvState.ACTIVE || manager.state.value == AIConvState.CONNECTING) {
        Timber.tag(TAG).w("startCallSuspend skip: already ${manager.state.value}")
        CallLaunchTimeline.mark(
            step = "start_abort",
            relation = CallLaunchTimeline.Relation.Sync,
            detail = "reason=already_${manager.state.value}"
        )
        return
    }

    // A running recording blocks the call. The page is left, and the timeline is closed as failed.
    if (RecordingSessionGate.isRecordingActive(context)) {
        ToastUtils.showShort(context, R.string.recording_in_progress_stop_before_continue)
        CallLaunchTimeline.mark(
            step = "start_abort",
            relation = CallLaunchTimeline.Relation.Sync,
            detail = "reason=recording_active"
        )
        CallLaunchTimeline.end("fail_recording")
        // Checked here to skip the leave attempt when another path is already leaving.
        // leaveCallPage repeats the check atomically.
        if (!leavingGuard.get()) {
            leaveCallPage(
                leavingGuard, manager, navController, context,
                callPageEnteredAtMs,
                continueAiChatSessionId,
                pendingHistorySourceType,
                pendingChatType,
                playEndTone = false
            )
        }
        return
    }

    // 标记已进入 CONNECTING 流程；此后 CONNECTING→IDLE 触发自动退出 call 页。
    sawConnecting.value = true
    // 直到创建/入会成败结算前不走 CONNECTING→IDLE → leave
    holdForCreateOutcome.value = true
    // From here the hold is set, so only this function's outcome, or the conflict dialog, may
    // clear it.
    CallLaunchTimeline.mark(
        step = "start_begin",
        relation = CallLaunchTimeline.Relation.Sync,
        ui = CallLaunchTimeline.UiPoint.Connecting,
        detail = "source=$source glasses=${glassesConnected.value}"
    )

    // Started before the try, outside it. The failure paths stop it through leaveCallPage's
    // cleanup. On the conflict path it stays up until the dialog leads to leaveCallPage.
    context.startMicGuard()
    try {
        val user = UserPrefs.loadUser(context)
        // Without a stored user a fresh random UUID is used, so every such start presents a
        // different uid.
        val uid = user?.id?.toString() ?: java.util.UUID.randomUUID().toString()

        // Playback audio focus and Bluetooth wake preparation are done before creating the
        // session.
        manager.preAcquirePlaybackAudioFocus()
        BluetoothScoController.prepareForUserAssistWake()
        CallLaunchTimeline.mark(
            step = "prepare_wake",
            relation = CallLaunchTimeline.Relation.Sync,
            detail = "micGuard+prepareForUserAssistWake"
        )
        val continueLog = continueAiChatSessionId?.take(8) ?: "none"
        CallLaunchTimeline.mark(
            step = "continue_id_ready",
            relation = CallLaunchTimeline.Relation.Sync,
            detail = "source=nav id=$continueLog"
        )
        // 不做 SCO 预热，SCO 交给 Agora 管理
        Timber.tag(TAG).i(
            "startCallSuspend sco warmup disabled → let Agora own SCO entirely glasses=%s",
            glassesConnected.value
        )
        Timber.tag(TAG).d("startCallSuspend preCreateSession uid=$uid")
        // 注入子页面选中的资源列表 + 技能 ID 列表（空时不传）
        val resourceIds = RealtimeVoiceDemoScope.selectedResources
            .takeIf { it.isNotEmpty() }
        // Skill ids follow the same rule as resources: an empty list is sent as null.
        val skillIdsToSend = RealtimeVoiceDemoScope.skillIds
            .takeIf { it.isNotEmpty() }
        val muteTts = AssistantMuteDefaults.defaultMuted(
            AssistantMuteDefaults.Surface.CallPage,
            glassesConnected.value
        )
        // prepareOnly=true creates without joining. The join happens separately below, only once
        // the state has moved off IDLE.
        manager.preCreateSession(
            uid,
            CALL_ANDROID_AGENT_ID,
            selectedResources = resourceIds,
            skillIds = skillIdsToSend,
            prepareOnly = true,
            muted = muteTts,
            aiChatSessionId = continueAiChatSessionId
        )
        // preCreateSession 后仍为 IDLE 说明创建未成功
        if (manager.state.value != AIConvState.IDLE) {
            // Any exception here is also handled by the catch below.
            manager.joinPreparedSession()
        } else {
            Timber.tag(TAG).w("startCallSuspend skip join: still IDLE after preCreate → leave")
            // The hold is cleared before leaving so the CONNECTING→IDLE effect is no longer
            // blocked. leavingGuard keeps the two from both leaving.
            holdForCreateOutcome.value = false
            CallLaunchTimeline.mark(
                step = "start_abort",
                relation = CallLaunchTimeline.Relation.Async,
                detail = "reason=pre_create_idle"
            )
            CallLaunchTimeline.end("fail_pre_create_idle")
            if (!leavingGuard.get()) {
                leaveCallPage(
                    leavingGuard, manager, navController, context,
                    callPageEnteredAtMs,
                    continueAiChatSessionId,
                    pendingHistorySourceType,
                    pendingChatType,
                    playEndTone = false
                )
            }
            return
        }
        // 创建/入会已结算 → 结束屏蔽
        holdForCreateOutcome.value = false
        Timber.tag(TAG).d("startCallSuspend done state=${manager.state.value}")
    } catch (e: Exception) {
        Timber.tag(TAG).e(e, "startCallSuspend failed: ${e.message}")
        // A null message becomes empty, so both the conflict check and the substring checks below
        // see "".
        val msg = e.message ?: ""
        CallLaunchTimeline.mark(
            step = "create_fail",
            relation = CallLaunchTimeline.Relation.Async,
            detail = "reason=$msg"
        )
        CallLaunchTimeline.end("fail_create")
        // On a conflict the hold stays true and the dialog is shown, so the page neither
        // auto-leaves nor pops until the user answers.
        if (VoiceAudioPolicy.isVoiceCreateHttpConflict(msg)) {
            Timber.tag(TAG).i("startCallSuspend 409 → show request failed dialog")
            req409Dialog.value = true
        } else {
            holdForCreateOutcome.value = false
            // The continue-failed toast is shown only when continuing a prior chat. Example: with
            // a continue id and the message "HTTP 404 not found", the toast shows and then the
            // page leaves.
            if (!continueAiChatSessionId.isNullOrBlank()) {
                val lower = msg
                if (lower.contains("404") || lower.contains("continue target", ignoreCase = true)) {
                    ToastUtils.showShort(
                        context,
                        R.string.assistant_voice_continue_failed
                    )
                }
            }
            if (!leavingGuard.get()) {
                Timber.tag(TAG).d("startCallSuspend failed → leaveCallPage (pop)")
                leaveCallPage(
                    leavingGuard, manager, navController, context,
                    callPageEnteredAtMs,
                    continueAiChatSessionId,
                    pendingHistorySourceType,
                    pendingChatType,
                    playEndTone = false
                )
            }
        }
    }
}

/**
 * The single exit routine. It runs at most once per page, through leavingGuard. It logs time on
 * page, releases the navigation gate, commits the conversation, optionally stops playback, pops,
 * and then ends the session in a MainScope coroutine. With playEndTone it first plays the end
 * sound on the application context.
 */
private suspend fun leaveCallPage(
    leavingGuard: AtomicBoolean,
    manager: RealtimeVoiceSessionManager,
    navController: NavHostController,
    context: android.content.Context,
    callPageEnteredAtMs: androidx.compose.runtime.MutableLongState,
    continueAiChatSessionId: String?,
    pendingHistorySourceType: String?,
    pendingChatType: String?,
    playEndTone: Boolean = false,
    /**
     * 为 true 且会话处于 ACTIVE/CONNECTING 时立即停止本地播放。
     */
    mutePlayback: Boolean = true,
) {
    // The first caller flips the guard and proceeds. Every later caller, including the onDispose
    // block, returns here.
    if (!leavingGuard.compareAndSet(false, true)) {
        Timber.tag(TAG).d("leaveCallPage skip: already leaving")
        return
    }
    val enteredAt = callPageEnteredAtMs.longValue
    // Example: entered at 10_000 and now 25_500 gives 15_500 ms. If entry was never recorded (0),
    // the duration is null. Negative differences are clamped to 0.
    val durMs = if (enteredAt > 0L) {
        (SystemClock.elapsedRealtime() - enteredAt).coerceAtLeast(0L).toInt()
    } else {
        null
    }
    logCallEvent(
        continueAiChatSessionId,
        context,
        event = "call_page_leave",
        value = 1,
        durationMs = durMs
    )
    Timber.tag(TAG).d(
        "leaveCallPage playEndTone=$playEndTone mutePlayback=$mutePlayback state=${manager.state.value}"
    )
    // Released before popping, so the gate is finished even if the following steps throw.
    AssistantCallNavigationGate.complete()
    try {
        // 先提交逻辑会话，再结束会话
        manager.commitLogicalConversationBeforeEnd(
            continueAiChatSessionId = continueAiChatSessionId,
            pendingHistorySourceType = pendingHistorySourceType,
            pendingChatType = pendingChatType
        )
        // Playback is only stopped for a live or connecting session. If mutePlayback is false,
        // playback is left running.
        val shouldStopPlaying = manager.state.value == AIConvState.ACTIVE ||
            manager.state.value == AIConvState.CONNECTING
        // mutePlayback 时立即停止本地播放，否则保留播放
        if (shouldStopPlaying && mutePlayback) {
            Timber.tag(TAG).d(
                "FAREWELL_TIMING ui_stopPlaying playEndTone=$playEndTone state=${manager.state.value}"
            )
            manager.stopPlaying()
        } else if (shouldStopPlaying) {
            Timber.tag(TAG).d(
                "FAREWELL_TIMING ui_skip_stopPlaying playEndTone=$playEndTone state=${manager.state.value}"
            )
        }
        // The pop happens before ending, so the UI leaves at once while teardown continues in the
        // background.
        val ok = navController.popBackStack()
        Timber.tag(TAG).d("leaveCallPage popBackStack=$ok")
        // Captured before the coroutine so the end decision reflects the state at pop time.
        val needEnd = manager.needsSessionCleanup()
        Timber.tag(TAG).d(
            "leaveCallPage needEnd=$needEnd state=${manager.state.value} needsCleanup=${manager.needsSessionCleanup()}"
        )
        // Without a tone, end and mic-guard stop start immediately in a coroutine that survives
        // the pop.
        if (!playEndTone) {
            Timber.tag(TAG).d("leaveCallPage → end then stopMicGuard needEnd=$needEnd")
            MainScope().launch {
                withContext(NonCancellable) {
                    endCallSession(needEnd, manager, context)
                }
            }
            return
        }
        // The application context is used for the sound because this coroutine outlives the page.
        val appContext = context.applicationContext
        Timber.tag(TAG).d("BLE 0x09 异步发送，随后 end + stopMicGuard needEnd=$needEnd")
        // fire-and-forget：放进 MainScope 独立协程，页面 pop 后也不会被取消。
        MainScope().launch {
            try {
                // The result is only logged. The finally block ends the session whether play
                // returns, throws or is cancelled.
                val requested = AssistantEndCallSound.play(appContext, bypassThrottle = true)
                Timber.tag(TAG).d("ASSIST_BLE_FEEDBACK end relay_requested=$requested")
            } finally {
                // 无论提示音是否成功，都在 NonCancellable 中完成清理
                withContext(NonCancellable) {
                    endCallSession(needEnd, manager, context)
                }
            }
        }
    } catch (e: Exception) {
        // Fallback: pop again, treating a throwing pop as false, then use the helper that calls
        // end without checking needsSessionCleanup.
        Timber.tag(TAG).e(e, "leaveCallPage failed: ${e.message}")
        val ok = runCatching { navController.popBackStack() }.getOrDefault(false)
        Timber.tag(TAG).d("leaveCallPage catch popBackStack=$ok")
        MainScope().launch {
            withContext(NonCancellable) {
                stopMicGuard(manager, context)
            }
        }
    }
}

/**
 * 离开失败时的兜底清理：结束会话并停止 mic guard。
 */
private suspend fun stopMicGuard(manager: RealtimeVoiceSessionManager, context: android.content.Context) {
    // end() failures are logged and swallowed so the mic guard is still stopped. The stop call
    // itself is not wrapped.
    try {
        manager.end()
    } catch (e: Exception) {
        Timber.tag(TAG).e(e, "stopMicGuard end failed: ${e.message}")
    }
    context.stopMicGuard()
}

/**
 * 需要时结束会话，然后停止 mic guard。
 */
private suspend fun endCallSession(
    needEnd: Boolean,
    manager: RealtimeVoiceSessionManager,
    context: android.content.Context,
) {
    // The two try blocks are independent, so a failing end does not skip stopping the mic guard. A
    // needEnd of false skips end but still stops the guard.
    try {
        if (needEnd) {
            Timber.tag(TAG).d("endCallSession getManager().end() start")
            manager.end()
            Timber.tag(TAG).d("endCallSession getManager().end() done state=${manager.state.value}")
        } else {
            Timber.tag(TAG).d("endCallSession skip end (needEnd=false state=${manager.state.value})")
        }
    } catch (e: Exception) {
        Timber.tag(TAG).e(e, "endCallSession end failed: ${e.message}")
    }
    try {
        context.stopMicGuard()
        Timber.tag(TAG).d("endCallSession stopMicGuard invoked")
    } catch (e: Exception) {
        Timber.tag(TAG).e(e, "endCallSession stopMicGuard failed: ${e.message}")
    }
}

/**
 * Automatic start, shared by page entry and the mic-grant callback. The flag makes it run once per
 * page. A leftover session is ended and awaited before startCallSuspend is called.
 */
internal suspend fun runAutoStart(
    manager: RealtimeVoiceSessionManager,
    context: android.content.Context,
    autoStartAttempted: MutableState<Boolean>,
    continueAiChatSessionId: String?,
    leavingGuard: AtomicBoolean,
    navController: NavHostController,
    callPageEnteredAtMs: androidx.compose.runtime.MutableLongState,
    pendingHistorySourceType: String?,
    pendingChatType: String?,
    sawConnecting: MutableState<Boolean>,
    holdForCreateOutcome: MutableState<Boolean>,
    glassesConnected: State<Boolean>,
    req409Dialog: MutableState<Boolean>,
    source: String,
) {
    // The flag is set before the first suspension, so a second caller arriving during the idle
    // wait also returns here.
    if (autoStartAttempted.value) {
        Timber.tag(TAG).d("runAutoStart skip duplicate source=$source")
        return
    }
    autoStartAttempted.value = true
    Timber.tag(TAG).d("runAutoStart begin source=$source state=${manager.state.value}")
    try {
        // 有残留会话时先结束并等待回到 IDLE，再拉起新会话
        if (manager.state.value != AIConvState.IDLE) {
            Timber.tag(TAG).w("runAutoStart residual session → endAndAwaitIdle")
            val idleWaitStartedAt = SystemClock.elapsedRealtime()
            // Waits at most 8_000 ms for the manager to reach IDLE.
            val ok = manager.endAndAwaitIdle(reason = "call_page_prepare", timeoutMs = 8_000)
            val idleWaitMs = SystemClock.elapsedRealtime() - idleWaitStartedAt
            Timber.tag(TAG).d("runAutoStart endAndAwaitIdle idleOk=$ok state=${manager.state.value}")
            CallLaunchTimeline.mark(
                step = "idle_wait_done",
                relation = CallLaunchTimeline.Relation.Async,
                detail = "waitedMs=$idleWaitMs idleOk=$ok"
            )
            // On timeout the start is abandoned and the page stays open. A later call-button press
            // can still try again.
            if (!ok) {
                // 等待超时仍非 IDLE：放弃拉起
                ToastUtils.showShort(context, R.string.translate_connecting)
                CallLaunchTimeline.end("fail_idle_wait")
                return
            }
        } else {
            CallLaunchTimeline.mark(
                step = "idle_wait_done",
                relation = CallLaunchTimeline.Relation.Async,
                detail = "waitedMs=0 already=IDLE"
            )
        }
        // Logged only once IDLE is confirmed, so abandoned waits are not counted as automatic
        // starts.
        logCallEvent(
            continueAiChatSessionId,
            context,
            event = "auto_start",
            value = 1,
            extra = mapOf("source" to source)
        )
        startCallSuspend(
            manager,
            continueAiChatSessionId,
            context,
            leavingGuard,
            navController,
            callPageEnteredAtMs,
            pendingHistorySourceType,
            pendingChatType,
            sawConnecting,
            holdForCreateOutcome,
            glassesConnected,
            req409Dialog,
            source = source
        )
    } catch (e: Exception) {
        // Failures escaping startCallSuspend only close the timeline. No leave is attempted here.
        Timber.tag(TAG).e(e, "runAutoStart failed: ${e.message}")
        CallLaunchTimeline.end("fail_auto_start")
    }
    // Read only for the log line below.
    val suppressComposeDisposeEnd = AssistantCallNavigationGate.suppressComposeDisposeEnd
    Timber.tag(TAG).d(
        "runAutoStart done state=${manager.state.value} gate=$suppressComposeDisposeEnd"
    )
}

// 麦克风授权通过后的自动拉起
private suspend fun runAutoStartAfterMicGrant(
    manager: RealtimeVoiceSessionManager,
    context: android.content.Context,
    autoStartAttempted: MutableState<Boolean>,
    continueAiChatSessionId: String?,
    leavingGuard: AtomicBoolean,
    navController: NavHostController,
    callPageEnteredAtMs: androidx.compose.runtime.MutableLongState,
    pendingHistorySourceType: String?,
    pendingChatType: String?,
    sawConnecting: MutableState<Boolean>,
    holdForCreateOutcome: MutableState<Boolean>,
    glassesConnected: State<Boolean>,
    req409Dialog: MutableState<Boolean>,
) = runAutoStart(
    manager, context,
    autoStartAttempted, continueAiChatSessionId, leavingGuard, navController,
    callPageEnteredAtMs,
    pendingHistorySourceType, pendingChatType,
    sawConnecting, holdForCreateOutcome, glassesConnected, req409Dialog,
    source = "mic_granted"
)

/**
 * 通话按钮统一入口：未在通话中则发起通话，否则结束通话并离开页面。
 */
private fun toggleCall(
    isConnecting: Boolean,
    isActive: Boolean,
    scope: CoroutineScope,
    context: android.content.Context,
    autoStartRequestPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    continueAiChatSessionId: String?,
    leavingGuard: AtomicBoolean,
    manager: RealtimeVoiceSessionManager,
    navController: NavHostController,
    callPageEnteredAtMs: androidx.compose.runtime.MutableLongState,
    pendingHistorySourceType: String?,
    pendingChatType: String?,
    sawConnecting: MutableState<Boolean>,
    holdForCreateOutcome: MutableState<Boolean>,
    glassesConnected: State<Boolean>,
    req409Dialog: MutableState<Boolean>,
) {
    // Neither connecting nor active means the button starts a call. Otherwise it ends one.
    if (!isConnecting && !isActive) {
        // 发起通话：mic 未授权先走系统授权弹窗；已授权则直接拉起。
        if (RecordingSessionGate.isRecordingActive(context)) {
            // Unlike startCallSuspend, a recording blocks the button press with only a toast. The
            // page stays.
            ToastUtils.showShort(context, R.string.recording_in_progress_stop_before_continue)
            return
        }

        val hasMic = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        // With permission, startCallSuspend is called directly. This skips autoStartAttempted and
        // the leftover-session wait, and relies on its own ACTIVE/CONNECTING check.
        if (hasMic) {
            logCallEvent(
                continueAiChatSessionId,
                context,
                event = "start_by_button",
                value = 1,
                extra = mapOf("button" to "call")
            )
            scope.launch {
                startCallSuspend(
                    manager, continueAiChatSessionId, context,
                    leavingGuard, navController,
                    callPageEnteredAtMs,
                    pendingHistorySourceType, pendingChatType,
                    sawConnecting, holdForCreateOutcome, glassesConnected,
                    req409Dialog, source = "manual_button"
                )
            }
        } else {
            // The grant callback goes through runAutoStart. It does nothing if an automatic start
            // was already attempted on this page.
            autoStartRequestPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    } else {
        logCallEvent(
            continueAiChatSessionId,
            context,
            event = "end_by_button",
            value = 1,
            extra = mapOf("button" to "call")
        )
        scope.launch {
            // Ending from the button is the only path that plays the end tone. Local playback is
            // stopped first.
            leaveCallPage(
                leavingGuard, manager, navController, context,
                callPageEnteredAtMs,
                continueAiChatSessionId,
                pendingHistorySourceType,
                pendingChatType,
                playEndTone = true,
                mutePlayback = true
            )
        }
    }
}
