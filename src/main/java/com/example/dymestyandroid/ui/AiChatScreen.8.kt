/*
 * Builds the bottom input bar of an AI chat screen as a stateless composable: text, mode and
 * loading state all come from the caller, and every user action goes back out through callbacks. A
 * leading icon switches between a hold-to-talk voice button and a multi-line text field. The
 * caller must flip isVoiceInputMode in response, because nothing here stores it. While
 * requestNetLoading is true, the controls are disabled or dimmed and a send/stop button stays
 * visible. Voice starts, cancels, results and failures are reported through onTrackEvent before
 * the matching callback runs.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.VoiceHoldToTalkButton
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textTertiary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.utils.ToastUtils

/**
 * In onTrackEvent, the third argument is 1 on the start, cancel and successful-send paths and 0
 * only for a failed transcription. On failure the map carries the failure message instead of the
 * text length.
 */
@Composable
fun AiChatBottomInputSection(
    inputText: String,
    onInputChange: (String) -> Unit,
    onInputFocusChanged: (Boolean) -> Unit,
    sendMsg: () -> Unit,
    onVoiceSend: (String) -> Unit,
    onStop: () -> Unit,
    requestNetLoading: Boolean,
    isVoiceInputMode: Boolean,
    onVoiceInputModeChange: (Boolean) -> Unit,
    onSwitchToVoice: () -> Unit,
    btnVisual: VoiceHoldVisual,
    onReleaseModeToTextChange: (Boolean) -> Unit,
    cancelThreshold: Float,
    releaseToTextThreshold: Float,
    onTrackEvent: (String, Map<String, String>?, Int) -> Unit,
) {
    // The context is read here, during composition, because the failure lambda runs later, outside
    // it. It is used only for the toast.
    val ctx = LocalContext.current

    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
        ) {
            // The icon shows the mode a tap would switch to: keyboard while in voice mode, voice
            // otherwise. The content description is the same string in both modes. While loading,
            // taps are ignored and the icon is dimmed to 0.38 alpha.
            Image(
                painter = painterResource(
                    if (isVoiceInputMode) R.drawable.keyboard else R.drawable.say_icon,
                ),
                contentDescription = stringResource(R.string.ai_chat_voice_switch_to_keyboard),
                modifier = Modifier
                    .size(28.dp)
                    .alpha(if (requestNetLoading) 0.38f else 1f)
                    .noRippleClick(enabled = !requestNetLoading) {
                        // This only asks the caller to flip the mode. The icon and input area
                        // change once the caller passes the new value back in.
                        onVoiceInputModeChange(!isVoiceInputMode)
                    },
            )
            if (isVoiceInputMode) {
                // On a successful transcription, two events fire in order: the result with the
                // text length (for "hello", text_len is "5"), then the send. Only after both does
                // onVoiceSend get the text. Starting a hold also calls onSwitchToVoice so the
                // caller can react when recording begins.
                VoiceHoldToTalkButton(
                    enabled = !requestNetLoading,
                    overlayVisual = btnVisual,
                    onReleaseModeToTextChange = onReleaseModeToTextChange,
                    onTranscript = { text ->
                        onTrackEvent(
                            "voice_stt_result",
                            mapOf("text_len" to text.length.toString()),
                            1,
                        )
                        onTrackEvent("voice_record_send", null, 1)
                        onVoiceSend(text)
                    },
                    onHoldStart = {
                        onTrackEvent("voice_record_start", null, 1)
                        onSwitchToVoice()
                    },
                    onHoldCancel = {
                        onTrackEvent("voice_record_cancel", null, 1)
                    },
                    onError = { msg ->
                        onTrackEvent("voice_stt_result", mapOf("reason" to msg), 0)
                        ToastUtils.showShort(ctx, msg)
                    },
                    cancelThreshold = cancelThreshold,
                    releaseToTextThreshold = releaseToTextThreshold,
                    modifier = Modifier.weight(1f),
                    height = 44.dp,
                )
            } else {
                // While loading, the field is readOnly instead of removed, so it keeps its text
                // but refuses edits. weight(1f) makes it fill the width left by the icon and
                // button. It grows from 44 to 120 dp, up to 5 lines.
                BasicTextField(
                    value = inputText,
                    onValueChange = onInputChange,
                    readOnly = requestNetLoading,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp, max = 120.dp)
                        .onFocusChanged { fs -> onInputFocusChanged(fs.isFocused) }
                        .alpha(if (requestNetLoading) 0.55f else 1f),
                    textStyle = TextStyle(color = textPrimary, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                    singleLine = false,
                    maxLines = 5,
                    cursorBrush = SolidColor(primaryBlue),
                    decorationBox = { inner ->
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The placeholder appears only for a truly empty string.
                            // Whitespace-only input hides it, even though sending stays blocked.
                            if (inputText.isEmpty()) {
                                Text(
                                    stringResource(R.string.assistant_pleaseholder),
                                    color = textTertiary,
                                    fontSize = 15.sp,
                                )
                            }
                            // inner is drawn after the placeholder, so the typed text and cursor
                            // sit on top of it in the same Box.
                            inner()
                        }
                    },
                )
            }
            // In voice mode the button is only shown while a request runs, so it can be stopped
            if (!isVoiceInputMode || requestNetLoading) {
                // canSend is true only in text mode, with non-blank input and no running request.
                // For example, input of two spaces in text mode gives false. isBusy passes the
                // loading flag so the same button can offer onStop.
                AiChatSendStopButton(
                    isBusy = requestNetLoading,
                    canSend = !isVoiceInputMode && inputText.isNotBlank() && !requestNetLoading,
                    onSend = sendMsg,
                    onStop = onStop,
                )
            }
        }

    }
}
