package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager

import java.util.concurrent.atomic.AtomicBoolean

// Runs the call auto-start once the microphone permission has been granted.
suspend fun micPermissionAutoStart(
    manager: RealtimeVoiceSessionManager,
    ctx: Context,
    autoStartAttempted: MutableState<Boolean>,
    continueAiChatSessionId: String,
    leavingGuard: AtomicBoolean,
    navController: NavHostController,
    callPageEnteredAtMs: MutableLongState,
    pendingHistorySourceType: String,
    pendingChatType: String,
    sawConnecting: MutableState<Boolean>,
    holdForCreateOutcome: MutableState<Boolean>,
    glassesConnected: State<Boolean>,
    showRequestFailedDialog: MutableState<Boolean>
) = runAutoStart(
    manager,
    ctx,
    autoStartAttempted,
    continueAiChatSessionId,
    leavingGuard,
    navController,
    callPageEnteredAtMs,
    pendingHistorySourceType,
    pendingChatType,
    sawConnecting,
    holdForCreateOutcome,
    glassesConnected,
    showRequestFailedDialog,
    "permission_granted"
)
