/*
 * Draws the assistant's chat input bar on a glass surface, with an optional disclaimer line below
 * it. A toggle button on the left switches between a hold-to-talk voice control and a multi-line
 * text field. The composable keeps no state of its own. The caller owns the mode, the text and the
 * voice-hold visual, and must feed every callback value back in before the bar changes. Text is
 * sent only through the keyboard's Send action. Voice-mode callbacks are handed unchanged to
 * VoiceHoldToTalkButton.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.VoiceHoldToTalkButton
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.theme.textTertiary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

import timber.log.Timber

/**
 * Timber tag for the debug line that records which input branch is shown.
 */
private const val HOLD_DIAG_LOG_TAG = "HoldDiag"

/**
 * Every parameter after modifier has a default, so a caller that only needs typed input can leave
 * out all the voice callbacks. The cancel hit bounds default to positive infinity and are passed
 * to the hold button exactly as given.
 */
@Composable
fun AssistantRealtimeInputBar(
    voiceInputMode: Boolean,
    onVoiceInputModeChange: (Boolean) -> Unit,
    inputText: String,
    onInputTextChange: (String) -> Unit,
    enabled: Boolean,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    showDisclaimer: Boolean = false,
    compact: Boolean = false,
    outerHorizontalPadding: Dp = 12.dp,
    voiceHoldVisual: VoiceHoldVisual = VoiceHoldVisual(false, false, emptyList(), false),
    onVoiceHoldVisualChange: (VoiceHoldVisual) -> Unit = {},
    onSubmitVoiceTranscript: (String) -> Unit = {},
    onVoiceHoldStart: () -> Unit = {},
    onVoiceHoldEnd: () -> Unit = {},
    onVoiceError: (String) -> Unit = {},
    onTextInputFocusChanged: (Boolean) -> Unit = {},
    /** 取消命中区域（px） */
    cancelHitTopPx: Float = Float.POSITIVE_INFINITY,
    cancelHitBottomPx: Float = Float.POSITIVE_INFINITY,
) {
    // Captured here so the send path can drop focus from the text field.
    val focusManager = LocalFocusManager.current

    // This is only a label for the diagnostic log and does not change the layout.
    val inputBarBranch = if (voiceInputMode) "hold" else "keyboard"

    // Keyed on mode and enabled, so the log runs on first composition and again only when one of
    // those two changes. Typing into the field does not trigger it.
    LaunchedEffect(voiceInputMode, enabled) {
        Timber.tag(HOLD_DIAG_LOG_TAG).d(
            "inputBar branch=%s voiceInputMode=%s enabled=%s",
            inputBarBranch,
            voiceInputMode,
            enabled,
        )
    }

    // Compact mode shrinks every size. For example, the row is 32dp instead of 44dp, and the text
    // field can grow only to 96dp instead of 120dp.
    val innerVertical = if (compact) 4.dp else 8.dp
    val rowHeight = if (compact) 32.dp else 44.dp
    val micButtonSize = if (compact) 36.dp else 40.dp
    val micIconSize = if (compact) 28.dp else 32.dp
    val outerCorner = if (compact) 20.dp else 24.dp
    val composeMaxHeightDp = if (compact) 96.dp else 120.dp

    // Sending needs the bar to be enabled, keyboard mode to be active and some non-whitespace
    // text. For example, inputText "   " gives isNotBlank false, so pressing Send does nothing and
    // the spaces stay in the field.
    val canSend = enabled && !voiceInputMode && inputText.isNotBlank()
    val sendTextField = {
        if (canSend) {
            // Focus is cleared before onSend runs, so the keyboard is dismissed first. The field's
            // onFocusChanged then reports false to the caller.
            focusManager.clearFocus()
            onSend()
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = outerHorizontalPadding, vertical = 0.dp),
    ) {
        LiquidGlassSurface(
            Modifier.fillMaxWidth(),
            outerCorner,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = innerVertical),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
            ) {
                // This is the mode toggle, and it always flips voiceInputMode. It is dimmed to 38%
                // alpha when disabled, and enabled is also passed to noRippleClick.
                Box(
                    modifier = Modifier
                        .size(micButtonSize)
                        .alpha(if (enabled) 1f else 0.38f)
                        .noRippleClick(enabled) {
                            onVoiceInputModeChange(!voiceInputMode)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon and its description show the mode the user would switch to, not the
                    // current one. In voice mode it shows the keyboard icon.
                    Image(
                        painter = painterResource(
                            id = if (voiceInputMode) R.drawable.keyboard else R.drawable.say_icon,
                        ),
                        contentDescription = stringResource(
                            if (voiceInputMode) {
                                R.string.ai_chat_voice_switch_to_keyboard
                            } else {
                                R.string.assistant_voice_switch_to_voice
                            },
                        ),
                        modifier = Modifier.size(micIconSize),
                    )
                }

                when {
                    voiceInputMode -> {
                        // Takes all the width left after the toggle, at the fixed row height.
                        // Transcripts, errors and hold start or end events all go straight to the
                        // caller's callbacks.
                        VoiceHoldToTalkButton(
                            enabled = enabled,
                            overlayVisual = voiceHoldVisual,
                            onVisualChange = onVoiceHoldVisualChange,
                            onTranscript = onSubmitVoiceTranscript,
                            onHoldStart = onVoiceHoldStart,
                            onHoldEnd = onVoiceHoldEnd,
                            onError = onVoiceError,
                            cancelHitTopPx = cancelHitTopPx,
                            cancelHitBottomPx = cancelHitBottomPx,
                            modifier = Modifier.weight(1f),
                            height = rowHeight,
                        )
                    }

                    else -> {
                        val textStyle = TextStyle(
                            color = textPrimary,
                            fontSize = 15.sp,
                        )
                        // The field starts at the row height and can grow up to
                        // composeMaxHeightDp, with at most five lines. It is faded to 55% when
                        // disabled. Every focus change is reported through
                        // onTextInputFocusChanged.
                        BasicTextField(
                            value = inputText,
                            onValueChange = onInputTextChange,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = rowHeight, max = composeMaxHeightDp)
                                .alpha(if (enabled) 1f else 0.55f)
                                .onFocusChanged { st -> onTextInputFocusChanged(st.isFocused) },
                            enabled = enabled,
                            readOnly = false,
                            textStyle = textStyle,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(
                                onSend = { sendTextField() },
                            ),
                            maxLines = 5,
                            cursorBrush = SolidColor(primaryBlue),
                            decorationBox = { innerTextField ->
                                Box(
                                    modifier = Modifier.fillMaxWidth(),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    // The placeholder appears only when the text is empty, not
                                    // merely blank. Whitespace-only text hides the placeholder
                                    // even though it cannot be sent. Because it is drawn before
                                    // innerTextField in the same Box, it sits underneath the
                                    // cursor.
                                    if (inputText.isEmpty()) {
                                        Text(
                                            text = stringResource(R.string.assistant_pleaseholder),
                                            color = textTertiary,
                                            fontSize = 15.sp,
                                            modifier = Modifier.fillMaxWidth(),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                    innerTextField()
                                }
                            },
                        )
                    }
                }
            }
        }

        // The disclaimer sits outside the glass surface, separated from it by an 8dp gap.
        if (showDisclaimer) {
            Spacer(Modifier.size(8.dp))
            Text(
                text = stringResource(R.string.ai_chat_ai_disclaimer),
                color = textSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
            )
        }
    }
}
