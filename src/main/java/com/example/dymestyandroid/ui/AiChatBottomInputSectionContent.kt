/*
 * Renders the bottom input row of an AI chat screen as a Compose composable, built from values and
 * callbacks passed in at construction. A toggle image switches between a hold-to-talk voice button
 * and a multi-line text field, and whichever is shown takes the remaining width. While the
 * assistant is generating, the toggle and voice button are disabled and the text field becomes
 * read-only and dimmed. Voice events are reported through the analytics callback before being
 * forwarded, errors are shown as snackbars launched on the supplied scope, and a send/stop button
 * closes the row.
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
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.VoiceHoldToTalkButton
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 底部输入区：语音按钮、键盘按钮、发送 / 停止。
 */
@Suppress("LongParameterList")
internal class AiChatBottomInputSectionContent(
	private val assistantGenerating: Boolean,
	private val voiceInputMode: Boolean,
	private val onVoiceInputModeChange: (Boolean) -> Unit,
	private val voiceOverlayState: VoiceHoldVisual,
	private val onVoiceHoldVisualChange: (VoiceHoldVisual) -> Unit,
	private val onAiChatAnalytics: (String, Map<String, String>?, Int) -> Unit,
	private val onSubmitVoiceTranscript: (String) -> Unit,
	private val onVoiceHoldStart: () -> Unit,
	private val scope: CoroutineScope,
	private val snackbarHostState: SnackbarHostState,
	private val cancelHitTopPx: Float,
	private val cancelHitBottomPx: Float,
	private val onTextInputFocusChanged: (Boolean) -> Unit,
	private val inputText: String,
	private val onInputTextChange: (String) -> Unit,
	private val onSendFromIme: () -> Unit,
	private val onStopGeneration: () -> Unit,
) {
	/**
	 * All fields are immutable snapshots, so a new instance with fresh values is needed for a
	 * change in state to show when this recomposes.
	 */
	@Composable
	operator fun invoke() {
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.padding(horizontal = 10.dp, vertical = 8.dp),
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.spacedBy(10.dp),
		) {
			// The drawable is keyboard in voice mode and say_icon otherwise, but the content
			// description is the same string in both modes; while generating it is drawn at 0.38
			// alpha and clicks are ignored.
			Image(
				painter = painterResource(
					if (voiceInputMode) R.drawable.keyboard else R.drawable.say_icon,
				),
				contentDescription = stringResource(R.string.ai_chat_voice_switch_to_keyboard),
				modifier = Modifier
					.size(28.dp)
					.alpha(if (assistantGenerating) 0.38f else 1f)
					.noRippleClick(enabled = !assistantGenerating) {
						// Only requests the flip; the caller owns voiceInputMode and must supply
						// the new value.
						onVoiceInputModeChange(!voiceInputMode)
					},
			)
			if (voiceInputMode) {
				// The analytics third argument is 1 on the success paths and 0 on the error path;
				// a transcript logs two events (result length, then send) before it is submitted,
				// while a cancel only logs.
				VoiceHoldToTalkButton(
					enabled = !assistantGenerating,
					overlayVisual = voiceOverlayState,
					onVisualChange = onVoiceHoldVisualChange,
					onTranscript = { text ->
						onAiChatAnalytics(
							"voice_stt_result",
							mapOf("text_len" to text.length.toString()),
							1,
						)
						onAiChatAnalytics("voice_record_send", null, 1)
						onSubmitVoiceTranscript(text)
					},
					onHoldStart = {
						onAiChatAnalytics("voice_record_start", null, 1)
						onVoiceHoldStart()
					},
					onHoldCancel = {
						onAiChatAnalytics("voice_record_cancel", null, 1)
					},
					onError = { reason ->
						onAiChatAnalytics("voice_stt_result", mapOf("reason" to reason), 0)
						scope.launch {
							// showSnackbar is a suspend call, so it runs in the given scope
							// instead of directly inside the non-suspending error callback.
							snackbarHostState.showSnackbar(reason)
						}
					},
					cancelHitTopPx = cancelHitTopPx,
					cancelHitBottomPx = cancelHitBottomPx,
					modifier = Modifier.weight(1f),
					height = 44.dp,
				)
			} else {
				// The field grows between 44 and 120 dp, up to five lines, and reports every focus
				// change upward; no keyboard actions are set, so the IME key does not trigger
				// sending here.
				BasicTextField(
					value = inputText,
					onValueChange = onInputTextChange,
					modifier = Modifier
						.weight(1f)
						.heightIn(min = 44.dp, max = 120.dp)
						.onFocusChanged { focusState ->
							onTextInputFocusChanged(focusState.isFocused)
						}
						.alpha(if (assistantGenerating) 0.55f else 1f),
					readOnly = assistantGenerating,
					singleLine = false,
					maxLines = 5,
					textStyle = TextStyle(color = textPrimary, fontSize = 15.sp),
					cursorBrush = SolidColor(primaryBlue),
					keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
					decorationBox = { innerTextField ->
						Box(contentAlignment = Alignment.CenterStart) {
							innerTextField()
						}
					},
				)
			}
			// 语音模式下仅在生成中显示停止键。
			if (!voiceInputMode || assistantGenerating) {
				// Example: in text mode with input "  ", isNotBlank is false and sending is
				// disabled, while "hi" with no generation enables it; in voice mode sendEnabled is
				// always false.
				AiChatSendStopButton(
					generating = assistantGenerating,
					sendEnabled = !voiceInputMode && inputText.isNotBlank() && !assistantGenerating,
					onSend = onSendFromIme,
					onStop = onStopGeneration,
				)
			}
		}
	}
}
