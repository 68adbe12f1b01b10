/*
 * Renders a small voice-assistant status area: one line of status text for the current session
 * phase and, below it, an optional recoverable error message with at most one recovery button.
 * VoiceUiStatusRow reads the phase and error from VoiceUiState and decides whether anything
 * appears at all. It passes the error part to VoiceRecoverableErrorRow, which picks a button from
 * the error's recovery kind and wires it to one of the caller's optional callbacks. VoiceUiI18n
 * chooses every label as a string resource.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.VoiceErrorRecovery
import com.example.dymestyandroid.ai.realtime.VoiceRecoverableError
import com.example.dymestyandroid.ai.realtime.VoiceSessionPhase
import com.example.dymestyandroid.ai.realtime.VoiceUiI18n
import com.example.dymestyandroid.ai.realtime.VoiceUiState
import com.example.dymestyandroid.ui.theme.textSecondary

/**
 * Each callback is nullable, and a null callback hides its button. showError set to false hides
 * the error even when the state holds one. centered switches both the column's alignment and the
 * text alignment.
 */
@Composable
fun VoiceUiStatusRow(
    uiState: VoiceUiState,
    onRetry: (() -> Unit)? = null,
    onReconnect: (() -> Unit)? = null,
    onOpenSettings: (() -> Unit)? = null,
    onTextFallback: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    centered: Boolean = false,
    showError: Boolean = true,
) {
    val phase = uiState.phase
    // Status text shows in every phase except Idle and Ended.
    val showStatus = phase != VoiceSessionPhase.Idle && phase != VoiceSessionPhase.Ended
    // With showError false the error counts as absent, so an Idle or Ended session then renders
    // nothing, even if the state carries an error.
    val error = if (showError) uiState.recoverableError else null

    // Nothing to show while idle/ended and without a recoverable error.
    if (!showStatus && error == null) return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        if (showStatus) {
            // The chosen resource depends on the phase, the hint key and whether the agent or the
            // user is really speaking, so the text can change within a single phase.
            val slot = VoiceUiI18n.statusResForPhase(
                phase,
                uiState.statusHintKey,
                uiState.isAgentActuallySpeaking,
                uiState.isUserActuallySpeaking,
            )
            // The full width gives TextAlign.Center room to center the text across the row.
            Text(
                text = stringResource(slot),
                modifier = Modifier.fillMaxWidth(),
                color = textSecondary,
                fontSize = 13.sp,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
            )
        }
        error?.let {
            VoiceRecoverableErrorRow(
                error = it,
                onRetry = onRetry,
                onReconnect = onReconnect,
                onOpenSettings = onOpenSettings,
                onTextFallback = onTextFallback,
            )
        }
    }
}

@Composable
private fun VoiceRecoverableErrorRow(
    error: VoiceRecoverableError,
    onRetry: (() -> Unit)?,
    onReconnect: (() -> Unit)?,
    onOpenSettings: (() -> Unit)?,
    onTextFallback: (() -> Unit)?,
) {
    // A key with no matching resource gives null, so the generic error string is used and the
    // message line still shows.
    val errorLabel = VoiceUiI18n.stringResForKey(error.i18nKey) ?: R.string.voice_error_generic
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = stringResource(errorLabel),
            color = textSecondary,
            fontSize = 13.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The branch adds no more than one button. If the callback for the error's recovery
            // kind is null, the row stays empty but the message above it remains.
            when (error.recovery) {
                VoiceErrorRecovery.Retry -> {
                    onRetry?.let {
                        TextButton(onClick = it) {
                            Text(stringResource(R.string.voice_recovery_retry))
                        }
                    }
                }
                // WaitRtcReconnect uses the same reconnect button and callback as Reconnect.
                VoiceErrorRecovery.Reconnect,
                VoiceErrorRecovery.WaitRtcReconnect,
                -> {
                    onReconnect?.let {
                        TextButton(onClick = it) {
                            Text(stringResource(R.string.voice_recovery_reconnect))
                        }
                    }
                }
                VoiceErrorRecovery.OpenSettings -> {
                    onOpenSettings?.let {
                        TextButton(onClick = it) {
                            Text(stringResource(R.string.voice_recovery_open_settings))
                        }
                    }
                }
                VoiceErrorRecovery.TextFallback -> {
                    onTextFallback?.let {
                        TextButton(onClick = it) {
                            Text(stringResource(R.string.voice_recovery_text_fallback))
                        }
                    }
                }
                // With no recovery kind, only the error message is shown.
                VoiceErrorRecovery.None -> Unit
            }
        }
    }
}
