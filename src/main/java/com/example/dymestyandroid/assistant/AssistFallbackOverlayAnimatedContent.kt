/*
 * Draws the assistant overlay's bottom sheet and wires its call button to the voice session. The
 * class receives every dependency and piece of UI state through its constructor, so the composable
 * body in invoke takes only the animation scope. Each recomposition reads the current connection,
 * connecting, voice UI and message values and hands them to the shared conversation composable. A
 * tap on the call button goes to ensureMicAndToggle together with the same MutableState flags,
 * dismissInFlight and sawConnecting, that the caller also holds.
 */
package com.example.dymestyandroid.assistant

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.ai.realtime.VoiceUiState
import com.example.dymestyandroid.ui.components.assistant.AssistantCallConversationContent
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

import kotlinx.coroutines.CoroutineScope

/**
 * State parameters are read through .value only inside invoke, so the sheet follows their changes
 * on recomposition; the two MutableState flags are passed on to ensureMicAndToggle but never
 * written in this class.
 */
class AssistFallbackOverlayAnimatedContent(
    private val bottomSheetHeight: Dp,
    private val manager: RealtimeVoiceSessionManager,
    private val overlayClosing: State<Boolean>,
    private val ctx: Context,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val connected: State<Boolean>,
    private val isConnecting: State<Boolean>,
    private val vm: IntelligentAssistantVM,
    private val activity: AssistFallbackActivity,
    private val scope: CoroutineScope,
    private val glassesConnected: State<Boolean>,
    private val voiceUiState: State<VoiceUiState>,
    private val aiMessages: State<List<AIConvMessage>>,
    private val dismissInFlight: MutableState<Boolean>,
    private val sawConnecting: MutableState<Boolean>
) {
    /**
     * Reading overlayClosing, connected, isConnecting, voiceUiState and aiMessages here subscribes
     * this composable to all five, so the conversation and the button's enabled state update
     * whenever any of them changes.
     */
    @Composable
    operator fun invoke(anim: AnimatedVisibilityScope) {
        // The height is fixed to bottomSheetHeight instead of wrapping the content, and only the
        // top two corners are rounded, at 24dp each.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(bottomSheetHeight)
                .background(
                    color = cardBackground,
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
                )
                // Swallows taps so they don't reach the scrim behind the sheet.
                .noRippleClick(false, onClick = {}),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Only the conversation is drawn here; its call button is disabled while the
                // overlay closes.
                AssistantCallConversationContent(
                    manager = manager,
                    connected = connected.value,
                    connecting = isConnecting.value,
                    voiceUiState = voiceUiState.value,
                    messages = aiMessages.value,
                    onToggleCall = {
                        if (!overlayClosing.value) {
                            // overlayClosing is checked again at tap time because the lambda reads
                            // the State when it runs. This covers a tap that arrives after closing
                            // has begun but before recomposition has disabled the button.
                            ensureMicAndToggle(
                                context = ctx,
                                micPermissionLauncher = micPermissionLauncher,
                                manager = manager,
                                vm = vm,
                                scope = scope,
                                connected = connected,
                                isConnecting = isConnecting,
                                activityContext = activity,
                                dismissInFlight = dismissInFlight,
                                sawConnecting = sawConnecting,
                                glassesConnected = glassesConnected
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 8.dp),
                    callButtonEnabled = !overlayClosing.value
                )
            }
        }
    }
}
