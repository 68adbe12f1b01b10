/*
 * Lays out the assistant voice call screen as a full-size box holding the conversation view with a
 * network banner stacked over its top edge. The call button hands all of the caller's shared
 * state, guards and launchers to toggleCall, and this composable only forwards them. The banner's
 * close, timed-close and retry actions are all sent back to the network monitor.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.ai.realtime.VoiceUiState
import com.example.dymestyandroid.network.CallNetworkMonitor
import com.example.dymestyandroid.ui.components.assistant.AssistantCallConversationContent
import com.example.dymestyandroid.ui.components.common.TranslationNetworkBanner
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and MutableLongState parameters are passed as holders, not values, so any
 * writes made inside toggleCall land in state the caller owns and observes. connected and
 * isConnecting are plain Booleans, so the click lambda uses whatever values the latest
 * recomposition captured.
 */
@Composable
private fun AssistantCallScreenContent(
    padding: PaddingValues,
    manager: RealtimeVoiceSessionManager,
    connected: Boolean,
    isConnecting: Boolean,
    context: Context,
    scope: CoroutineScope,
    leavingGuard: AtomicBoolean,
    navController: NavHostController,
    glassesConnected: State<Boolean>,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    networkMonitor: CallNetworkMonitor,
    voiceUiState: State<VoiceUiState>,
    aiMessages: State<List<AIConvMessage>>,
    continueAiChatSessionId: String,
    callPageEnteredAtMs: MutableLongState,
    pendingHistorySourceType: String,
    pendingChatType: String,
    sawConnecting: MutableState<Boolean>,
    holdForCreateOutcome: MutableState<Boolean>,
    showRequestFailedDialog: MutableState<Boolean>,
    networkBannerState: State<CallNetworkMonitor.BannerState>,
) {
    // Children of a Box stack in declaration order, so the banner declared second is drawn above
    // the conversation content, and padding keeps both inside the scaffold insets.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        // Reading voiceUiState.value and aiMessages.value here subscribes this composable to both
        // states, so each change recomposes it and passes a fresh snapshot down. glassesConnected
        // is passed to toggleCall as a State rather than a read value.
        AssistantCallConversationContent(
            manager = manager,
            connected = connected,
            isConnecting = isConnecting,
            uiState = voiceUiState.value,
            messages = aiMessages.value,
            onToggleCall = {
                toggleCall(
                    isConnecting = isConnecting,
                    connected = connected,
                    scope = scope,
                    context = context,
                    micPermissionLauncher = micPermissionLauncher,
                    continueAiChatSessionId = continueAiChatSessionId,
                    leavingGuard = leavingGuard,
                    manager = manager,
                    navController = navController,
                    callPageEnteredAtMs = callPageEnteredAtMs,
                    pendingHistorySourceType = pendingHistorySourceType,
                    pendingChatType = pendingChatType,
                    sawConnecting = sawConnecting,
                    holdForCreateOutcome = holdForCreateOutcome,
                    glassesConnected = glassesConnected,
                    showRequestFailedDialog = showRequestFailedDialog,
                )
            },
            modifier = Modifier.fillMaxSize(),
            showAiMessages = true,
            preserveGlassesTextOnPhoneDock = true,
            allowGlassesDoubleTapDisconnect = true,
        )

        // The monitor's banner state is converted to the shared banner type on every
        // recomposition. onRetry calls the same autoDismiss as the timed close, so on this screen
        // retry only hides the banner through the monitor.
        TranslationNetworkBanner(
            state = networkBannerState.value.toTranslationBannerState(),
            onDismiss = { networkMonitor.dismiss() },
            onAutoDismiss = { networkMonitor.autoDismiss() },
            useWarningYellow = true,
            onRetry = { networkMonitor.autoDismiss() },
            weakMessageRes = R.string.assistant_network_weak_banner,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp),
        )
    }
}
