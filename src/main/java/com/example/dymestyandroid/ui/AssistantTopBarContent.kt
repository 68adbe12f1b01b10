/*
 * Builds the assistant screen's top bar by passing caller-owned state holders into AppTopBar: a
 * back action, the action buttons, and a title row holding a mute toggle and a call button. Clicks
 * only set the passed MutableState flags for dialogs, so the caller must watch those flags and
 * show the dialogs itself. Back aborts the chat stream synchronously, then launches session
 * teardown and exit on the given scope. Mute goes through AssistantMuteInteraction, which reports
 * either a missing device or the new muted value; each reported toggle is logged, and muting also
 * interrupts chat TTS.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.analytics.AssistantAnalytics
import com.example.dymestyandroid.recorder.RecordingSessionGate
import com.example.dymestyandroid.ui.components.assistant.AssistantAttachmentTrayItem
import com.example.dymestyandroid.ui.components.assistant.AssistantMuteInteraction
import com.example.dymestyandroid.ui.components.layout.AppTopBar
import com.example.dymestyandroid.ui.theme.textDark
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Top bar of the assistant screen with the mute toggle and the call button. */
@Composable
internal fun AssistantTopBarContent(
    chatVm: AssistantChatViewModel,
    scope: CoroutineScope,
    voiceManager: RealtimeVoiceSessionManager,
    context: Context,
    navController: NavHostController,
    resumeHandle: SavedStateHandle?,
    inputText: MutableState<String>,
    attachmentTrayItems: MutableState<List<AssistantAttachmentTrayItem>>,
    canAddMoreAttachments: MutableState<Boolean>,
    showConversationHistorySideSheet: MutableState<Boolean>,
    glassesConnected: State<Boolean>,
    streaming: Boolean,
    showNeedDeviceForMuteDialog: MutableState<Boolean>,
    isMuted: State<Boolean>,
    showRecordingBlockDialog: MutableState<Boolean>
) {
    // The actions slot receives the input text, attachment tray, attachment limit and history
    // side-sheet holders, so those buttons can change the screen's state directly.
    AppTopBar(
        modifier = Modifier,
        title = "",
        onBackClick = {
            // Stop any streaming reply before leaving the screen.
            chatVm.abortStream()
            scope.launch { endAssistantSessionAndExit(voiceManager, navController, context) }
        },
        containerColor = Color.Transparent,
        contentColor = textDark,
        actions = {
            AssistantTopBarButtons(chatVm, resumeHandle, inputText, attachmentTrayItems, canAddMoreAttachments, showConversationHistorySideSheet)
        },
        titleContent = {
            Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
                val muteInteraction = AssistantMuteInteraction
                val appContext = context
                val rtVoice = voiceManager
                val muteScope = scope
                // The click lambda is rebuilt only when one of these keys changes;
                // glassesConnected is keyed as the State object and read through .value at click
                // time, so a connection change is seen without rebuilding the lambda.
                val onMuteClick = remember(appContext, rtVoice, muteScope, glassesConnected, chatVm) {
                    {
                        // onToggled gets the new muted value: with nowMuted true it logs
                        // enabled=false and muted=true and stops chat TTS with reason "mute"; with
                        // false it only logs.
                        muteInteraction.onClick(
                            context = appContext,
                            manager = rtVoice,
                            scope = muteScope,
                            glassesConnected = glassesConnected.value,
                            onNeedConnectedDevice = { showNeedDeviceForMuteDialog.value = true },
                            onToggled = { nowMuted ->
                                logAssistantEvent(appContext, "playback_toggle", 1, AssistantAnalytics.playbackToggleExt(enabled = !nowMuted, muted = nowMuted))
                                if (nowMuted) chatVm.interruptChatTTS("mute")
                            }
                        )
                    }
                }
                IconButton(onClick = onMuteClick, modifier = Modifier.size(40.dp)) {
                    // AssistantMuteIcon gets the State itself rather than its value, so the icon
                    // can follow mute changes without this row passing a new value.
                    AssistantMuteIcon(isMuted = isMuted)
                }
                Spacer(modifier = Modifier.width(3.dp))
                // The recording check runs on every click before logging, so a blocked attempt is
                // neither logged nor navigated; streaming is the value captured when this
                // composition built the lambda.
                IconButton(
                    onClick = {
                        // An active recording blocks starting a call.
                        if (RecordingSessionGate.isRecordingActive(context)) {
                            showRecordingBlockDialog.value = true
                            // Leaves only the onClick lambda, skipping the log and navigation
                            // below.
                            return@IconButton
                        }
                        logAssistantEvent(appContext, "start_by_button", 1)
                        navigateToAssistantCall(muteScope, streaming, chatVm, rtVoice, navController, context, from = "to_call")
                    },
                    modifier = Modifier.size(40.dp)
                ) {
                    // A 30dp icon inside the 40dp button, matching the mute button's size.
                    Icon(painter = painterResource(id = R.drawable.assist_call), contentDescription = "Call assistant", modifier = Modifier.size(30.dp))
                }
            }
        }
    )
}
