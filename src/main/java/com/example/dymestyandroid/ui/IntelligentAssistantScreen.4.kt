package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceClientActionHandler
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.background.stopMicGuard
import com.example.dymestyandroid.network.NetworkMonitor
import com.example.dymestyandroid.network.NetworkQuality
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Handles a tap on a composer skill chip: debounce, recording and network checks,
// then a coroutine that dispatches the chosen skill.
fun onComposerSkillClick(
    dismissOverlay: Boolean,
    streaming: Boolean,
    model: AssistantChatViewModel,
    context: Context,
    scope: CoroutineScope,
    debounce: MutableLongState,
    busy: MutableState<Boolean>,
    overlayOpen: MutableState<Boolean>,
    voiceHoldVisual: MutableState<VoiceHoldVisual>,
    offlineWarning: MutableState<Boolean>,
    manager: RealtimeVoiceSessionManager,
    controller: NavHostController,
    skillId: String,
) {
    // consumeComposerBarDebounce runs before busy is checked, so it is called even for a tap that
    // busy then drops.
    if (!consumeComposerBarDebounce(debounce) || busy.value) {
        return
    }
    // The overlay closes before the recording and network checks, so it stays closed even when the
    // skill is then rejected.
    if (overlayOpen.value && dismissOverlay) {
        overlayOpen.value = false
    }
    // Voice skills are ignored while a recording is already running.
    if ((skillId == "call" || skillId == "interpret" || skillId == "transcribe") &&
        isBubbleOrGlobalRecording(context, voiceHoldVisual)
    ) {
        return
    }
    val quality = NetworkMonitor.quality.value
    // A weak connection is handled like offline: the warning is shown and no skill runs.
    if (quality == NetworkQuality.Offline || quality == NetworkQuality.Weak) {
        offlineWarning.value = true
        return
    }
    // Only support checks streaming and the voice channel here; transcribe and interpret abort the
    // stream themselves.
    if (skillId == "support") {
        if (streaming || model.isStreaming) {
            return
        }
        if (model.isVoiceChannelBusy) {
            ToastUtils.showShort(context, R.string.assistant_chat_channel_busy)
            return
        }
    }
    scope.launch {
        val user = UserPrefs.loadUser(context)
        // With no saved user, the tap ends here without being logged.
        if (user == null) {
            ToastUtils.showShort(context, R.string.auth_login_failed)
            return@launch
        }
        logAssistantEvent(
            context,
            "assistant_skill_tap",
            1,
            mapOf("skill" to skillId),
            "ConversationViewController",
        )
        // An unknown skill id is logged but dispatches nothing.
        when (skillId) {
            "support" -> {
                submitChatText(context, model, context.getString(R.string.assistant_skill_send_support))
            }
            "transcribe" -> {
                model.abortStream()
                // The realtime session is torn down only when it is not IDLE, waiting up to 8000
                // ms for it to end.
                if (manager.state.value != AIConvState.IDLE) {
                    manager.stopPlaying()
                    manager.endAndAwaitIdle(timeoutMs = 8000L)
                    // Stop the mic guard, ignoring failures, then let the session settle.
                    runCatching { stopMicGuard(context) }
                    delay(250L)
                }
                RealtimeVoiceClientActionHandler.openRecordingPage(context, false)
            }
            "call" -> {
                navigateToAssistantCall(scope, streaming, model, manager, controller, context, "skill_call")
            }
            "guide" -> {
                model.interruptChatTTS("skill_guide")
                controller.navigate("userGuide")
            }
            "interpret" -> {
                model.abortStream()
                if (manager.state.value != AIConvState.IDLE) {
                    manager.stopPlaying()
                    manager.endAndAwaitIdle(timeoutMs = 8000L)
                    // Stop the mic guard, ignoring failures, then let the session settle.
                    runCatching { stopMicGuard(context) }
                    delay(250L)
                }
                // Unlike the recording page, translation opens with autoStart set.
                RealtimeVoiceClientActionHandler.openTranslationPage(context, autoStart = true)
            }
        }
    }
}
