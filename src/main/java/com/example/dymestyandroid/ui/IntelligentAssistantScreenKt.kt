/*
 * Connects the assistant chat view model, the realtime voice session and navigation. On each
 * lifecycle resume, a coroutine calls refreshChatAfterVoiceReturn, which reads the handoff data
 * from the voice page and reloads messages. navigateToAssistantCall goes the other way: it aborts
 * streaming, hands the session and bubbles to the handoff, and ends any active voice session
 * before opening "assistant/call". The register helpers return a DisposableEffectResult, so the
 * enclosing effect removes the observer, receiver or callback on dispose.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.continuity.AiChatVoiceContinuityHandoff
import com.example.dymestyandroid.ai.continuity.ContinuedHistoryMapper
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.assistant.AssistantCallNavigationGate
import com.example.dymestyandroid.background.stopMicGuard
import com.example.dymestyandroid.locale.stringForSttLanguage
import com.example.dymestyandroid.recorder.RecordingSessionGate
import com.example.dymestyandroid.ui.components.assistant.AssistantComposerPromptKind
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Returns early unless the handoff reports a pending refresh. Otherwise it applies the returned
 * conversation, stores the schedule cards and reloads, in that order, so the reload sees the
 * session id that applyLogicalConversation may have set.
 */
internal suspend fun refreshChatAfterVoiceReturn(
    model: AssistantChatViewModel,
    controller: NavHostController,
) {
    // Captured before any handoff is applied, so the log lines show the session as it was on
    // entry.
    val sidBefore = model.currentSessionId()

    val shouldRefresh = AiChatVoiceContinuityHandoff.consumeRefreshChatOnReturn()

    if (!shouldRefresh) {
        Timber.tag("AssistantResumeDiag").i("%s", "refreshChatAfterVoiceReturn skip consumeRefresh=false session=$sidBefore ${model.diagStreamingBubblesSummary()}")
        return
    }

    Timber.tag("AssistantResumeDiag").i("%s", "refreshChatAfterVoiceReturn consumeRefresh=true session=$sidBefore beforeReload ${model.diagStreamingBubblesSummary()}")

    val logical = AiChatVoiceContinuityHandoff.takeReturnLogicalConversation()

    if (logical != null) {
        model.applyLogicalConversation(logical)

        // A null chatType falls back to "voice" when the resume target is persisted.
        persistResumeToHandle(controller, logical.aiChatSessionId, logical.historySourceType, logical.chatType ?: "voice")
    }

    val scheduleHandoff = AiChatVoiceContinuityHandoff.takeReturnScheduleCardsByUserOrdinal()

    // An empty map is treated like no handoff, so no pending cards are set.
    if (scheduleHandoff != null && scheduleHandoff.isNotEmpty()) {
        model.setPendingVoiceScheduleCardsHandoff(scheduleHandoff)
    }

    // Re-read after the conversation was applied. Without a session nothing is reloaded, but the
    // conversation and cards applied above stay in place.
    if (model.currentSessionId().isEmpty()) return

    model.reloadMessages(true)

    Timber.tag("AssistantResumeDiag").i("%s", "refreshChatAfterVoiceReturn reloaded session=${model.currentSessionId()} afterReload ${model.diagStreamingBubblesSummary()}")
}

private fun observeLifecycleResume(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    model: AssistantChatViewModel,
    controller: NavHostController,
    disposableScope: DisposableEffectScope,
): DisposableEffectResult {
    // Launches a refresh on every ON_RESUME, including the first one. The skip logic inside
    // refreshChatAfterVoiceReturn keeps repeated resumes cheap.
    val obs =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch { refreshChatAfterVoiceReturn(model, controller) }
            }
        }
    owner.lifecycle.addObserver(obs)
    return disposableScope.onDispose { owner.lifecycle.removeObserver(obs) }
}

private fun handleBackPress(
    model: AssistantChatViewModel,
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    manager: RealtimeVoiceSessionManager,
    controller: NavHostController,
    context: Context,
) {
    // A true state is consumed as the back press and the screen stays open. Only a press made
    // while state is false aborts the stream and pops.
    if (state.value) {
        state.value = false
        return
    }
    // The stream is aborted synchronously. Playback is stopped before popping, and a throwing
    // stopMicGuard is swallowed so the pop still runs.
    model.abortStream()
    scope.launch {
        manager.stopPlaying()
        runCatching { context.stopMicGuard() }
        controller.popBackStack()
    }
}

private fun registerHandoffReceiver(
    context: Context,
    receiver: BroadcastReceiver,
    state: MutableState<Boolean>,
    model: AssistantChatViewModel,
    disposableScope: DisposableEffectScope,
): DisposableEffectResult {
    val filter =
        IntentFilter().apply {
            addAction("com.rennorio.dymestyandroid.action.EXIT_INTELLIGENT_ASSISTANT_THEN_OPEN_FALLBACK")
            addAction("com.rennorio.dymestyandroid.action.ASSIST_FALLBACK_OPENED")
        }
    // On TIRAMISU and later the receiver is registered as not exported. A registration failure is
    // only logged and the function carries on.
    try {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
    } catch (e: Exception) {
        Timber.tag("IntelligentAssistantScreen").e(e, "%s", "❌ 注册 handoff 广播失败")
    }
    // 同步一次当前网络状态
    state.value = isNetworkAvailable(context)
    // Unregistering a receiver that was never registered throws IllegalArgumentException, which
    // runCatching absorbs.
    return disposableScope.onDispose { runCatching { context.unregisterReceiver(receiver) } }
}

private fun registerNetworkStateCallback(
    context: Context,
    callback: ConnectivityManager.NetworkCallback,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    disposableScope: DisposableEffectScope,
): DisposableEffectResult {
    // When state is false nothing is registered, state1 is left unchanged and the dispose block
    // does nothing.
    if (!state.value) return disposableScope.onDispose { }
    try {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // 只监听可访问互联网且已验证的网络
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, callback)
    } catch (e: Exception) {
        Timber.tag("NetworkCheck").e(e, "%s", "❌ 注册网络状态监听器失败")
    }
    // Written even when registration failed above, so state1 still reflects the current network.
    state1.value = isNetworkAvailable(context)
    // The ConnectivityManager is fetched again here. runCatching absorbs the error thrown when the
    // callback was never registered.
    return disposableScope.onDispose {
        runCatching {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(callback)
        }
    }
}

internal fun submitChatText(
    context: Context,
    model: AssistantChatViewModel,
    text: String,
) {
    // Whitespace-only input trims to empty and is dropped. The trimmed text is what gets sent.
    val t = text.trim()
    if (t.isEmpty()) return
    // An active recording blocks sending and shows a toast instead.
    if (RecordingSessionGate.isRecordingActive(context)) {
        ToastUtils.showShort(context, R.string.recording_in_progress_stop_before_continue)
        return
    }
    model.submitSend(t)
}

internal fun navigateToAssistantCall(
    scope: CoroutineScope,
    isStreaming: Boolean,
    model: AssistantChatViewModel,
    manager: RealtimeVoiceSessionManager,
    controller: NavHostController,
    context: Context,
    from: String,
) {
    // Runs as one coroutine in order. It awaits stream idle first so the bubbles read below are
    // final, then hands off, then navigates.
    scope.launch {
        logAssistantEvent(context, "call_page_enter", 1, mapOf("from" to from), "AssistantCallViewController")
        Timber.tag("AssistantCallNav").i("%s", "to_call abort-then-navigate from=$from streaming=${isStreaming || model.isStreaming()}")
        model.abortStreamAndAwaitIdle()

        val sid = model.currentSessionId()

        // With an empty session id nothing is handed off, and the call page opens without
        // continued history.
        if (sid.isNotEmpty()) {
            AiChatVoiceContinuityHandoff.beginContinueFromChat(
                sid,
                model.currentChatType(),
                model.currentHistorySourceType(),
            )

            AiChatVoiceContinuityHandoff.prepareContinuedHistory(
                ContinuedHistoryMapper.fromChatBubbles(model.uiState.value.messages),
            )
        }

        AssistantCallNavigationGate.begin()
        Timber.tag("AssistantCallNav").d("%s", "to_call click state=${manager.state.value} from=$from")
        // A non-idle session is stopped and awaited for up to 8,000 ms. Navigation happens whether
        // idleOk is true or false.
        if (manager.state.value == AIConvState.IDLE) {
            controller.navigate("assistant/call")
        } else {
            manager.stopPlaying()
            val idleOk = manager.endAndAwaitIdle(timeoutMs = 8_000L)
            runCatching { context.stopMicGuard() }
            Timber.tag("AssistantCallNav").d("%s", "pre-navigate idleOk=$idleOk state=${manager.state.value}")
            controller.navigate("assistant/call")
        }
    }
}

/**
 * Example: stamp 10,000 and a tap at 10,300 gives 300 < 500, so it returns false and the stamp
 * stays. A tap at 10,600 returns true and the stamp becomes 10,600. Rejected taps don't extend the
 * window.
 */
internal fun consumeComposerBarDebounce(state: MutableLongState): Boolean {
    val now = SystemClock.elapsedRealtime()

    if (now - state.longValue < 500L) return false
    state.longValue = now
    return true
}

internal fun isBubbleOrGlobalRecording(
    context: Context,
    state: MutableState<VoiceHoldVisual>,
): Boolean {
    val v = state.value

    // A visible hold-to-talk bubble or pending STT counts as recording before the global gate is
    // asked.
    if (v.visible || v.sttLoading) return true
    return RecordingSessionGate.isRecordingActive(context)
}

internal fun onComposerPromptClick(
    inputEmpty: Boolean,
    focusManager: FocusManager,
    context: Context,
    lastComposerBarActionMs: MutableLongState,
    dismissRealtimeBlockedAlert: MutableState<Boolean>,
    attachmentPanelVisible: MutableState<Boolean>,
    model: AssistantChatViewModel,
    kind: AssistantComposerPromptKind,
) {
    // The debounce runs first, so a tap then blocked by the alert still starts a new 500 ms
    // window.
    if (!consumeComposerBarDebounce(lastComposerBarActionMs)) return

    if (dismissRealtimeBlockedAlert.value) return
    when (kind) {
        AssistantComposerPromptKind.File -> {
            if (inputEmpty) {
                focusManager.clearFocus()

                // File only toggles the attachment panel, and only while the input is empty. With
                // text typed, the tap does nothing.
                attachmentPanelVisible.value = !attachmentPanelVisible.value
            }
        }
        AssistantComposerPromptKind.News,
        AssistantComposerPromptKind.Schedule,
        -> {
            // The panel is closed before the recording check, so it closes even when the prompt is
            // then blocked.
            if (attachmentPanelVisible.value && inputEmpty) {
                attachmentPanelVisible.value = false
            }
            if (RecordingSessionGate.isRecordingActive(context)) {
                ToastUtils.showShort(context, R.string.recording_in_progress_stop_before_continue)
                return
            }
            val promptTextRes =
                when (kind) {
                    AssistantComposerPromptKind.News -> R.string.assistant_quick_prompt_meeting_todos
                    else -> R.string.assistant_quick_prompt_schedule
                }
            // The prompt is resolved in the STT language before logging. submitChatText trims it
            // and checks recording again before sending.
            val text = stringForSttLanguage(context, promptTextRes)
            logAssistantEvent(context, "quick_prompt_tap", 1, mapOf("text" to text))
            submitChatText(context, model, text)
        }
    }
}
