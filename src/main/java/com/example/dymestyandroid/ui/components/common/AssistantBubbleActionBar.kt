/*
 * Draws the tool strip under an assistant message: a gap, a faint divider, then a row with the
 * copy button and an optional speak button on the left and the regenerate button on the right.
 * Each button is a fixed-size tap box that calls the caller's callback, with its enabled flag
 * passed through. The speak button's content follows ttsUiState: a spinner while Preparing, a
 * looping four-frame animation while Playing, and a static icon when Idle. The animation frame is
 * local state that a coroutine keyed on ttsUiState advances, so a state change cancels the loop.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textBlack20
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import kotlinx.coroutines.delay

/**
 * AI 气泡工具区。
 *
 * `verticalSpacing`：分隔线上方 `Spacer` 与下方控件 `Row` 的顶部间距。
 *
 * 复制：`icon_copy_intel`。语音：[ai_chat_play] → [ai_chat_play_1]…[ai_chat_play_4]，每帧 280ms 轮询（idle 用 [ai_chat_play]）。
 */
@Composable
fun AssistantBubbleActionBar(
    onCopy: () -> Unit,
    onRegenerate: () -> Unit,
    onSpeak: () -> Unit = {},
    ttsUiState: AssistantTtsUiState = AssistantTtsUiState.Idle,
    copyEnabled: Boolean = true,
    regenerateEnabled: Boolean = true,
    speakEnabled: Boolean = true,
    /** 是否展示语音按钮 */
    showSpeak: Boolean = false,
    /** 复制图标尺寸；[regenerateIconSize] 同理 */
    copyIconSize: Dp = 25.dp,
    copyHitSize: Dp = 32.dp,
    regenerateIconSize: Dp = 25.dp,
    regenerateHitSize: Dp = 32.dp,
    speakIconSize: Dp = 22.dp,
    speakPlayingIconSize: Dp = 22.dp,
    speakHitSize: Dp = 40.dp,
    verticalSpacing: Dp = 10.dp,
) {
    // The list is remembered so it is built once per composition slot, and its order is the
    // animation sequence.
    val playingFrames = remember {
        listOf(
            R.drawable.ai_chat_play_1,
            R.drawable.ai_chat_play_2,
            R.drawable.ai_chat_play_3,
            R.drawable.ai_chat_play_4,
        )
    }
    // This is an index into playingFrames, kept within 0..3 by the modulo below, so the lookup in
    // the Playing branch stays in range; the start value 0 shows ai_chat_play_1.
    var playingFrameIndex by remember { mutableStateOf(0) }

    // Each change of ttsUiState cancels the running coroutine and starts a new one, and every
    // non-Playing state resets to frame 0 so the next playback starts on the first frame.
    LaunchedEffect(ttsUiState) {
        if (ttsUiState != AssistantTtsUiState.Playing) {
            playingFrameIndex = 0
            return@LaunchedEffect
        }
        // The first frame stays up for 280ms before the index advances: it becomes 1 at 280ms, 2
        // at 560ms and 3 at 840ms, then returns to 0 at 1120ms because (3 + 1) % 4 = 0.
        delay(280)
        // This loop ends only when the effect is cancelled, either by a new ttsUiState or by the
        // composable leaving composition.
        while (true) {
            playingFrameIndex = (playingFrameIndex + 1) % playingFrames.size
            delay(280)
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A Spacer with top padding gives a verticalSpacing-high gap above the divider, and the
        // Row's equal top padding repeats the same gap below it.
        Spacer(Modifier.padding(top = verticalSpacing))
        HorizontalDivider(
            thickness = 1.dp,
            color = textBlack20.copy(alpha = 0.01f),
        )
        // SpaceBetween pushes the left group to the start edge and the regenerate chip to the end
        // edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = verticalSpacing),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AssistantBubbleIconActionChip(
                    onClick = onCopy,
                    enabled = copyEnabled,
                    hitSize = copyHitSize,
                ) {
                    // Color.Unspecified leaves the tint off, so the drawable keeps its own
                    // colours, as do the other icons here.
                    Icon(
                        painter = painterResource(R.drawable.icon_copy_intel),
                        contentDescription = "copy",
                        modifier = Modifier.size(copyIconSize),
                        tint = Color.Unspecified,
                    )
                }
                // When showSpeak is false the speak chip is left out, so onSpeak and ttsUiState
                // change nothing on screen, even though the frame effect above still runs.
                if (showSpeak) {
                    AssistantBubbleIconActionChip(
                        onClick = onSpeak,
                        enabled = speakEnabled,
                        hitSize = speakHitSize,
                    ) {
                        when (ttsUiState) {
                            AssistantTtsUiState.Preparing -> {
                                // The spinner has a fixed 20dp size and ignores speakIconSize.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = primaryBlue,
                                    strokeWidth = 2.dp,
                                )
                            }
                            // Playing uses speakPlayingIconSize, so the animated frames can be
                            // sized apart from the idle icon.
                            AssistantTtsUiState.Playing -> {
                                Icon(
                                    painter = painterResource(playingFrames[playingFrameIndex]),
                                    contentDescription = "playing",
                                    modifier = Modifier.size(speakPlayingIconSize),
                                    tint = Color.Unspecified,
                                )
                            }
                            AssistantTtsUiState.Idle -> {
                                Icon(
                                    painter = painterResource(R.drawable.ai_chat_play),
                                    contentDescription = "tts",
                                    modifier = Modifier.size(speakIconSize),
                                    tint = Color.Unspecified,
                                )
                            }
                        }
                    }
                }
            }
            AssistantBubbleIconActionChip(
                onClick = onRegenerate,
                enabled = regenerateEnabled,
                hitSize = regenerateHitSize,
            ) {
                Icon(
                    painter = painterResource(R.drawable.icon_refresh),
                    contentDescription = "regenerate",
                    modifier = Modifier.size(regenerateIconSize),
                    tint = Color.Unspecified,
                )
            }
        }
    }
}

/** 仅图标、无底色、无水波纹的操作热区 */
@Composable
fun AssistantBubbleIconActionChip(
    onClick: () -> Unit,
    enabled: Boolean = true,
    hitSize: Dp = 40.dp,
    content: @Composable () -> Unit,
) {
    // The Box is fixed to hitSize, for example 32dp around a 25dp icon, so the tap area is larger
    // than the icon, and the content is centred in it.
    Box(
        modifier = Modifier
                .size(hitSize)
                .noRippleClick(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}
