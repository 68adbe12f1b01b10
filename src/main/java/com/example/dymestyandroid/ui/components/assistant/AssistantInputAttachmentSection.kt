/*
 * Renders the assistant's chat input bar: a round toggle between keyboard and hold-to-talk input,
 * a middle slot holding either a multi-line text field or the hold-to-talk button, and a right
 * slot showing Send/Stop, the add-file button or a plain gap. All state is hoisted: the caller
 * owns the text, voice mode, streaming flag and attachment-expanded flag, and this code only
 * derives which controls to show and reports user actions through callbacks. When the attachment
 * panel is expanded, a row of two list shortcuts is drawn under the bar. The caller must flip
 * attachmentExpanded itself in response to onAttachmentToggle, because the bar never changes it
 * directly.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.VoiceHoldToTalkButton
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.theme.textTertiary
import com.example.dymestyandroid.ui.utils.UiUtil

import kotlin.collections.emptyList

import timber.log.Timber

/**
 * Recomputes every visible choice from its parameters on each recomposition, so changing
 * inputText, voiceInputMode or isStreaming in the caller is enough to swap buttons; nothing is
 * remembered here except the icon rotation animation.
 */
@Composable
fun AssistantInputAttachmentSection(
    voiceInputMode: Boolean,
    onVoiceInputModeChange: (Boolean) -> Unit,
    inputText: String,
    onInputTextChange: (String) -> Unit,
    enabled: Boolean,
    onSend: () -> Unit,
    attachmentExpanded: Boolean,
    onAttachmentToggle: () -> Unit,
    attachmentEnabled: Boolean,
    onRecordingClick: () -> Unit,
    onTranslationClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    /** When false, the Add File button is hidden unless the attachment panel is expanded. */
    canAddMoreAttachments: Boolean = true,
    isStreaming: Boolean = false,
    onStopStreaming: () -> Unit = {},
    voiceHoldVisual: VoiceHoldVisual = VoiceHoldVisual(false, false, emptyList(), false),
    onVoiceHoldVisualChange: (VoiceHoldVisual) -> Unit = {},
    onSubmitVoiceTranscript: (String) -> Unit = {},
    onVoiceHoldStart: () -> Unit = {},
    onVoiceHoldEnd: () -> Unit = {},
    onVoiceError: (String) -> Unit = {},
    onTextInputFocusChanged: (Boolean) -> Unit = {},
    cancelHitTopPx: Float = Float.POSITIVE_INFINITY,
    cancelHitBottomPx: Float = Float.POSITIVE_INFINITY,
) {
    val focusManager = LocalFocusManager.current
    // Every round control shares this 40 dp size, and it is also the minimum height of the text
    // field, so the row keeps one height whatever the mode. The outer radius adds the row's 6 dp
    // vertical padding to the 20 dp button radius, giving 26 dp, so the outer glass corners stay
    // concentric with the inner buttons.
    val buttonSize = 40.dp
    val buttonRadius = buttonSize / 2
    val outerRadius = buttonRadius + 6.dp
    // Compact layouts cap the growing text field at 96 dp instead of 120 dp; maxLines = 5 on the
    // field limits it as well.
    val inputMaxHeight = if (compact) 96.dp else 120.dp
    // Trimming means whitespace-only input such as "   " counts as no text, so it neither shows
    // Send nor hides the add-file button.
    val hasText = inputText.trim().isNotEmpty()
    // The Send/Stop slot appears only in keyboard mode, and only when there is real text or a
    // reply is streaming. While streaming it appears even with an empty field and acts as Stop.
    val showSend = !voiceInputMode && (hasText || isStreaming)
    // The add-file button takes the right slot only when Send/Stop does not. With
    // canAddMoreAttachments false it stays visible while the panel is expanded, so the user can
    // still close it; for example no text, expanded = true and canAddMore = false still shows it.
    val showAttachButton = !showSend && (canAddMoreAttachments || attachmentExpanded)

    // Gates only the keyboard's IME Send action, which additionally requires the bar to be
    // enabled; the on-screen Send button checks hasText instead.
    val sendEnabled = enabled && !voiceInputMode && inputText.isNotBlank()

    // Log whenever the input bar switches between the hold-to-talk and keyboard branches.
    LaunchedEffect(voiceInputMode, enabled) {
        // Keyed on both flags, so it runs on first composition and again whenever either mode or
        // enabled changes.
        Timber.tag("HoldDiag").d(
            "%s",
            "inputBar branch=" + (if (voiceInputMode) "hold" else "keyboard") +
                " voiceInputMode=" + voiceInputMode + " enabled=" + enabled,
        )
    }

    // Collapse Add File panel when transitioning from Add File mode into Send mode (has text/streaming).
    LaunchedEffect(showSend) {
        // Runs whenever showSend changes and on first composition. Typing the first non-blank
        // character while the panel is open therefore closes it; it calls the toggle rather than
        // setting a value, so it relies on the caller flipping attachmentExpanded back to false.
        if (showSend && attachmentExpanded) onAttachmentToggle()
    }

    // Turns the add-file icon 45 degrees while the panel is expanded and back to 0 when collapsed,
    // animated over 220 ms.
    val rotation by animateFloatAsState(
        targetValue = if (attachmentExpanded) 45f else 0f,
        animationSpec = tween(220),
        label = "addFileRotation",
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = pageContentHorizontalPadding)
            .padding(bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The outer glass surface wraps the whole row and uses the larger outerRadius computed
        // above.
        LiquidGlassSurface(
            modifier = Modifier.fillMaxWidth(),
            outerRadius,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Box(
                    modifier = Modifier.padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // When disabled, the voice/keyboard toggle is drawn at 38% alpha and ignores
                    // clicks. A click asks the caller to flip voiceInputMode, and the icon and
                    // label describe the mode it switches to, so the keyboard icon shows while
                    // voice mode is on.
                    LiquidGlassSurface(
                        modifier = UiUtil.noRippleClick(
                            Modifier
                                .size(buttonSize)
                                .alpha(if (enabled) 1f else 0.38f),
                            enabled = enabled,
                            onClick = { onVoiceInputModeChange(!voiceInputMode) },
                        ),
                        buttonRadius,
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                painter = painterResource(
                                    if (voiceInputMode) R.drawable.keyboard else R.drawable.say_icon,
                                ),
                                contentDescription = stringResource(
                                    if (voiceInputMode) {
                                        R.string.ai_chat_voice_switch_to_keyboard
                                    } else {
                                        R.string.assistant_voice_switch_to_voice
                                    },
                                ),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(12.dp),
                            )
                        }
                    }
                }

                // weight(1f) gives the middle slot all width left between the left toggle and
                // whatever the right slot holds.
                LiquidGlassSurface(
                    modifier = Modifier.weight(1f),
                    buttonRadius,
                ) {
                    if (voiceInputMode) {
                        // In voice mode the text field leaves composition entirely, so its focus
                        // callback and IME actions stop firing; the typed text survives only
                        // because the caller holds inputText. The hold gesture, cancel hit area
                        // and transcript results are handed straight through to
                        // VoiceHoldToTalkButton.
                        VoiceHoldToTalkButton(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            height = buttonSize,
                            overlayVisual = voiceHoldVisual,
                            onVisualChange = onVoiceHoldVisualChange,
                            cancelHitTopPx = cancelHitTopPx,
                            cancelHitBottomPx = cancelHitBottomPx,
                            onTranscript = onSubmitVoiceTranscript,
                            onHoldEnd = onVoiceHoldEnd,
                            onHoldStart = onVoiceHoldStart,
                            onError = onVoiceError,
                        )
                    } else {
                        // The field grows from the 40 dp button height up to inputMaxHeight and
                        // reports every focus change to the caller. It is dimmed to 55% when
                        // disabled, which is lighter than the 38% used for the buttons.
                        BasicTextField(
                            value = inputText,
                            onValueChange = onInputTextChange,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = buttonSize, max = inputMaxHeight)
                                .padding(horizontal = 14.dp, vertical = 9.dp)
                                .alpha(if (enabled) 1f else 0.55f)
                                .onFocusChanged { onTextInputFocusChanged(it.isFocused) },
                            enabled = enabled,
                            textStyle = TextStyle(color = textPrimary, fontSize = 15.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(
                                onSend = {
                                    if (sendEnabled) {
                                        // Focus is dropped before onSend runs, so the field is no
                                        // longer focused when the caller handles the send.
                                        focusManager.clearFocus()
                                        onSend()
                                    }
                                },
                            ),
                            singleLine = false,
                            maxLines = 5,
                            cursorBrush = SolidColor(primaryBlue),
                            decorationBox = { innerTextField ->
                                Box(
                                    modifier = Modifier.fillMaxWidth(),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    // The placeholder checks for an exactly empty string, so
                                    // whitespace-only input hides it even though hasText is false
                                    // for that input.
                                    if (inputText.isEmpty()) {
                                        Text(
                                            text = stringResource(R.string.assistant_pleaseholder),
                                            color = textTertiary,
                                            fontSize = 15.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                    }
                                    // Drawn after the placeholder so the editable text and cursor
                                    // sit on top of it in the same Box.
                                    innerTextField()
                                }
                            },
                        )
                    }
                }

                // The right slot holds one of three things: Send/Stop, the add-file button, or a
                // 10 dp spacer, in that order of priority.
                if (showSend) {
                    Box(
                        modifier = Modifier.padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        LiquidGlassSurface(
                            modifier = UiUtil.noRippleClick(
                                Modifier.size(buttonSize),
                                onClick = {
                                    when {
                                        // Streaming is checked first, so text typed during a reply
                                        // makes this button stop the stream rather than send. This
                                        // click is not gated by the enabled flag.
                                        isStreaming -> onStopStreaming()
                                        hasText -> {
                                            focusManager.clearFocus()
                                            onSend()
                                        }
                                    }
                                },
                            ),
                            buttonRadius,
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The icon and its accessibility label follow isStreaming,
                                // matching the branch the click takes.
                                Image(
                                    painter = painterResource(
                                        if (isStreaming) {
                                            R.drawable.assistant_end_button
                                        } else {
                                            R.drawable.assistant_send_button
                                        },
                                    ),
                                    contentDescription = stringResource(
                                        if (isStreaming) R.string.ai_chat_stop else R.string.ai_chat_send,
                                    ),
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(12.dp),
                                )
                            }
                        }
                    }
                } else if (showAttachButton) {
                    Box(
                        modifier = Modifier.padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Drawn at 38% alpha and unclickable when attachmentEnabled is false. A
                        // click first clears text focus and then asks the caller to toggle the
                        // panel.
                        LiquidGlassSurface(
                            modifier = UiUtil.noRippleClick(
                                Modifier
                                    .size(buttonSize)
                                    .alpha(if (attachmentEnabled) 1f else 0.38f),
                                enabled = attachmentEnabled,
                                onClick = {
                                    focusManager.clearFocus()
                                    onAttachmentToggle()
                                },
                            ),
                            buttonRadius,
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The rotation from the animation above is applied to the icon
                                // only, not to the surrounding surface.
                                Image(
                                    painter = painterResource(R.drawable.icon_add),
                                    contentDescription = stringResource(R.string.assistant_attachment_add_file),
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .rotate(rotation),
                                )
                            }
                        }
                    }
                } else {
                    // Keeps a 10 dp end inset when no right button is shown, so the middle slot
                    // does not touch the outer glass edge.
                    Spacer(modifier = Modifier.width(10.dp))
                }
            }
        }

        // The action row is composed only while expanded, with 12 dp between it and the input bar.
        if (attachmentExpanded) {
            AssistantAttachmentActionRow(
                onRecordingClick = onRecordingClick,
                onTranslationClick = onTranslationClick,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

/**
 * Lays out the two list shortcuts evenly across the full width. Both use the folder icon and only
 * forward their clicks to the caller.
 */
@Composable
fun AssistantAttachmentActionRow(
    onRecordingClick: () -> Unit,
    onTranslationClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        AssistantAttachmentActionItem(
            iconRes = R.drawable.icon_folder,
            label = stringResource(R.string.record_list),
            onClick = onRecordingClick,
        )
        AssistantAttachmentActionItem(
            iconRes = R.drawable.icon_folder,
            label = stringResource(R.string.translation_list),
            onClick = onTranslationClick,
        )
    }
}

/**
 * The whole column, both icon and label, is one ripple-free click target. The label is reused as
 * the icon's content description, so each shortcut is announced once with its visible text.
 */
@Composable
private fun AssistantAttachmentActionItem(
    iconRes: Int,
    label: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = UiUtil.noRippleClick(
            Modifier,
            onClick = onClick,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = label,
            modifier = Modifier.size(48.dp),
        )
        // Uses the shared theme gap between the 48 dp icon and its label.
        Spacer(Modifier.height(AppDimens.componentGap))
        Text(
            text = label,
            color = textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
