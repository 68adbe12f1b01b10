/*
 * Renders the in-call voice assistant screen: a scrolling transcript of user and agent turns above
 * a bottom control area with a listening waveform, a status row, a mic capture toggle, the call
 * start/stop button and a speaker mute toggle. Display state comes from the manager's mute, mic
 * level and capture flows plus the caller's VoiceUiState, and taps flow back into the manager or
 * onToggleCall. The transcript follows new content only while the user is already near the bottom,
 * using a derived pinned flag and a multi-pass scroll helper that corrects for items that grow
 * after layout. Agent text renders as markdown with a flattened style, and a dialog appears when a
 * mute tap reports that glasses are not connected.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.annotation.StringRes
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.ai.realtime.VoiceSessionPhase
import com.example.dymestyandroid.ai.realtime.VoiceUiReducer
import com.example.dymestyandroid.ai.realtime.VoiceUiState
import com.example.dymestyandroid.analytics.AssistantAnalytics
import com.example.dymestyandroid.ui.ai.AiChatMarkdown
import com.example.dymestyandroid.ui.ai.AiChatMarkdownTokens
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.ThinkingWithDotsText
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.TextDark
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.withoutScheduleCards
import com.halilibo.richtext.ui.CodeBlockStyle
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.material3.RichText
import com.halilibo.richtext.ui.string.RichTextStringStyle
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlin.math.abs
import kotlin.math.max

/**
 * Combines the manager's state flows with the caller's VoiceUiState to build the transcript and
 * controls; connected and connecting decide whether the mic toggle is enabled or dimmed, while
 * callButtonEnabled affects only the center call button.
 */
@Composable
fun AssistantCallConversationContent(
    manager: RealtimeVoiceSessionManager,
    connected: Boolean,
    connecting: Boolean,
    voiceUiState: VoiceUiState,
    messages: List<AIConvMessage>,
    onToggleCall: () -> Unit,
    modifier: Modifier = Modifier,
    showBottomHint: Boolean = true,
    @StringRes bottomHintRes: Int = R.string.ai_chat_ai_disclaimer,
    callButtonEnabled: Boolean = true,
    syncSpeakerMuteWithGlasses: Boolean = true,
    requireGlassesForMute: Boolean = true
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each collected flow recomposes this screen when mute, mic level or capture state changes in
    // the manager; localMicLevel drives both the waveform sweep speed and the bar height.
    val isMuted by manager.isMuted.collectAsState()
    val localMicLevel by manager.localMicLevel.collectAsState()
    val userMicCaptureEnabled by manager.userMicCaptureEnabled.collectAsState()
    /** 仅在监听阶段且助手未在播音时显示波形条 */
    val isListeningPhase =
        voiceUiState.isListeningPhase && !voiceUiState.isAgentActuallySpeaking
    // Locks the mic toggle while the session refuses user input or is ending; the button then
    // shows the muted icon and ignores taps, even if capture is still enabled in the manager.
    val ctaLocked = !voiceUiState.acceptsUserInput || voiceUiState.phase == VoiceSessionPhase.Ending
    var showDisclaimerPending by remember { mutableStateOf(false) }
    // Records that the first automatic scroll to the bottom has happened; it is cleared when the
    // transcript becomes empty, so the next conversation gets its own initial pin.
    var didInitialPin by remember { mutableStateOf(false) }
    val glassesConnected = rememberHomeGlassesConnected()

    // 开启同步时，把眼镜连接状态变化告知 manager
    LaunchedEffect(glassesConnected.value, syncSpeakerMuteWithGlasses) {
        if (syncSpeakerMuteWithGlasses) {
            manager.onGlassesConnectionChanged(glassesConnected.value)
        }
    }

    // Delegates mute handling to AssistantMuteInteraction; a not-connected callback opens the
    // dialog below, and each reported mute change is logged as a mic_mute_toggle call event with
    // muted set to 1 or 0.
    fun onMuteClick() {
        AssistantMuteInteraction.onClick(
            context = context,
            manager = manager,
            scope = scope,
            glassesConnected = glassesConnected.value,
            onNeedConnectedDevice = { showDisclaimerPending = true },
            onToggled = { muted ->
                AssistantAnalytics.logCall(
                    context,
                    "mic_mute_toggle",
                    ext = mapOf("muted" to if (muted) "1" else "0")
                )
            },
            requireGlasses = requireGlassesForMute
        )
    }

    val listState = rememberLazyListState()
    // Recomputed only when the messages list instance changes. User messages are always kept;
    // agent messages are dropped when the reducer marks their content as a hidden voice-switch
    // handoff greeting, and messages carrying a schedule query or create are then handed to
    // withoutScheduleCards as the predicate.
    val visibleMessages = remember(messages) {
        messages.filter { msg ->
            if (msg.role != AIConvMessage.Role.AGENT) return@filter true
            !VoiceUiReducer.isHiddenVoiceSwitchHandoffGreeting(msg.content)
        }.withoutScheduleCards { it.scheduleQuery != null || it.scheduleCreate != null }
    }
    val density = LocalDensity.current
    /**
     * 用户是否停留在列表底部附近：最后可见项位于倒数两项之内，
     * 且其底边距视口底部不超过 80dp。
     */
    val isPinnedToBottom by remember(listState, density) {
        derivedStateOf {
            val info = listState.layoutInfo
            // An empty list, or one with no visible items, counts as pinned, so the first content
            // is always eligible for a follow scroll.
            if (info.totalItemsCount == 0) {
                true
            } else {
                val lastVisible = info.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf true
                // Example: with 10 items and last visible index 8, nearEnd holds because 8 >= 10 -
                // 2; if the viewport ends at 2000px and that item ends at 1950px, the 50px gap is
                // compared against 80dp converted at the current density.
                val nearEnd = lastVisible.index >= info.totalItemsCount - 2
                nearEnd && info.viewportEndOffset - (lastVisible.offset + lastVisible.size) <=
                    with(density) { 80.dp.toPx() }
            }
        }
    }
    // 仅在“消息列表状态真的变化”后，且用户此时本来就在底部时，才跟随置底。
    // 进入页面首次有内容时允许一次 pin；之后若用户已上滑，则不插手。
    LaunchedEffect(visibleMessages.size, visibleMessages.lastOrNull()?.content) {
        val lastIndex = visibleMessages.lastIndex
        if (lastIndex < 0) {
            didInitialPin = false
            return@LaunchedEffect
        }
        // Yields once so the list can lay out the new content before isPinnedToBottom is read;
        // reading it earlier would judge the position from the previous layout.
        yield()
        // After the first pin, a user who has scrolled up away from the bottom is left where they
        // are.
        if (didInitialPin && !isPinnedToBottom) {
            return@LaunchedEffect
        }
        didInitialPin = true
        // runCatching keeps any failure in the scroll helper from propagating out of this effect.
        runCatching {
            scrollCallTranscriptToTrueBottom(
                listState = listState,
                lastIndex = lastIndex
            )
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Manual scrolling is turned off while the call is connecting.
        AppLazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
            userScrollEnabled = !connecting
        ) {
            itemsIndexed(
                items = visibleMessages,
                // 有 turnId 时据此生成稳定 key，否则退回时间戳 + 内容哈希 + 下标
                key = { index, msg ->
                    val turnId = msg.turnId?.takeIf { it.isNotBlank() }
                    if (turnId != null) {
                        "${msg.role}_${turnId}_${msg.timestamp}_txt"
                    } else {
                        "${msg.role}_${msg.timestamp}_${msg.content.hashCode()}_txt_$index"
                    }
                }
            ) { _, msg ->
                when (msg.role) {
                    // Every role other than USER renders as agent text, and its streaming flag
                    // selects between the thinking placeholder, plain streaming text and
                    // selectable text.
                    AIConvMessage.Role.USER -> CallTranscriptUserText(
                        text = msg.content
                    )
                    else -> CallTranscriptAgentText(
                        text = msg.content,
                        isStreaming = msg.isPartial
                    )
                }
            }
        }

        // 吸底操作区：避开手势导航栏
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        // The wave bars exist only in the listening phase; speaking also requires local capture to
        // be enabled, so turning the mic off keeps the bars at rest.
        if (isListeningPhase) {
            CallListeningWaveBars(
                speaking = voiceUiState.isUserActuallySpeaking && userMicCaptureEnabled,
                micLevel = localMicLevel,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
            )
        }

        VoiceUiStatusRow(
            uiState = voiceUiState,
            modifier = Modifier
                .padding(bottom = 4.dp),
        )

        // The mic toggle is enabled while connected or connecting and not locked, and it is dimmed
        // exactly when it is disabled. The speaker mute button is always enabled and never dimmed,
        // which leaves the glasses check to onMuteClick.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(26.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左：本地麦克风采集开关
            CallCircleActionButton(
                onClick = {
                    if (!ctaLocked) manager.setUserMicCaptureEnabled(!userMicCaptureEnabled)
                },
                enabled = (connected || connecting) && !ctaLocked,
                glassTint = HomeLiquidGlassParams.defaultTint,
                dimmed = !connected && !connecting || ctaLocked,
                iconPainter = painterResource(
                    if (userMicCaptureEnabled && !ctaLocked) R.drawable.icon_call_mic
                    else R.drawable.icon_call_mic_mute
                ),
                iconTint = TextDark,
                contentDescription = stringResource(
                    if (userMicCaptureEnabled && !ctaLocked) R.string.assistant_call_mic_off_cd
                    else R.string.assistant_call_mic_on_cd
                ),
                iconSize = 28.dp,
                clear = true
            )

            // 中：开始/结束通话按钮
            AssistantMicActionButton(
                connected = connected,
                connecting = connecting,
                disabled = !callButtonEnabled,
                onClick = onToggleCall
            )

            // 右：眼镜扬声器静音开关
            CallCircleActionButton(
                onClick = { onMuteClick() },
                enabled = true,
                glassTint = HomeLiquidGlassParams.defaultTint,
                dimmed = false,
                iconPainter = painterResource(
                    if (isMuted) R.drawable.icon_off
                    else R.drawable.icon_on
                ),
                iconTint = TextDark,
                contentDescription = stringResource(
                    if (isMuted) R.string.assistant_call_unmute_cd else R.string.assistant_call_mute_cd
                ),
                iconSize = 28.dp,
                clear = true
            )
        }

        // Both branches add the same componentGap spacer, so hiding the hint removes only the text
        // line and keeps the gap above the navigation bar inset.
        if (showBottomHint) {
            Spacer(modifier = Modifier.height(AppDimens.componentGap))
            Text(
                text = stringResource(bottomHintRes),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 36.dp),
                color = TextSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        } else {
            Spacer(modifier = Modifier.height(AppDimens.componentGap))
        }
        } // end 吸底 Column（手势区 insets）
    }

    // Shown only after onMuteClick reports that glasses are not connected; dismissing and
    // confirming both just close it.
    AppDialog(
        visible = showDisclaimerPending,
        onDismiss = { showDisclaimerPending = false },
        message = stringResource(R.string.feature_requires_connected_device),
        confirmText = stringResource(R.string.common_confirm),
        onConfirm = { showDisclaimerPending = false }
    )
}

/**
 * Draws three rounded bars whose heights follow a highlight sweeping back and forth, scaled by an
 * amplitude that grows while the user speaks and collapses when they stop.
 */
@Composable
private fun CallListeningWaveBars(
    speaking: Boolean,
    micLevel: Float,
    modifier: Modifier = Modifier,
    barColor: Color = TextDark
) {
    // 固定 3 根条。amplitude 控制整体幅度，sweep 是在 0..1 间往返扫动的高亮位置，
    // 越靠近 sweep 的条越高。
    val amplitude = remember { Animatable(0f) }
    val sweep = remember { Animatable(0.5f) }
    // rememberUpdatedState lets the running sweep loop read the latest mic level on each leg
    // without restarting the effect, which is keyed only on speaking.
    val levelState = rememberUpdatedState(micLevel)

    // A change in speaking cancels the previous run, including its endless sweep loop and the
    // child amplitude animation, before the new branch starts.
    LaunchedEffect(speaking) {
        if (speaking) {
            // 进入说话：把 amplitude 平滑放大
            launch { amplitude.animateTo(1f, tween(260, easing = FastOutSlowInEasing)) }
            // 顶层循环永不返回；speaking 变化触发 coroutine 取消重启，无冲突
            var forward = true
            // Each pass animates one leg to an end of the range and flips direction; the loop ends
            // only through cancellation.
            while (true) {
                // duration 由 micLevel 动态映射：level 0 → 1100ms（慢），level 1 → 400ms（快）
                val level = levelState.value.coerceIn(0f, 1f)
                // Example: level 0.5 gives 1100 - 350 = 750ms per leg, level 1 gives 400ms and
                // level 0 gives 1100ms, so louder input sweeps faster.
                val duration = (1100 - (level * 700).toInt()).coerceIn(380, 1100)
                sweep.animateTo(if (forward) 1f else 0f, tween(duration, easing = LinearEasing))
                forward = !forward
            }
        } else {
            // 停止说话：amplitude 收缩到 0，sweep 回到中间
            amplitude.animateTo(0f, tween(220, easing = LinearEasing))
            // snapTo recenters the highlight instantly after the amplitude has shrunk, so the next
            // speaking phase starts its sweep from the middle.
            sweep.snapTo(0.5f)
        }
    }

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.height(28.dp).width(40.dp)) {
            val barCount = 3
            val minFraction = 0.28f
            // Example on a 40dp wide canvas: barWidth = 40 / 6.6 ≈ 6.06dp, barGap ≈ 5.15dp, the
            // three bars span about 28.5dp, and startX ≈ 5.75dp centers them.
            val barWidth = size.width / (2.2f * barCount)
            val barGap = barWidth * 0.85f
            val startX = (size.width - (barCount * barWidth + (barCount - 1) * barGap)) / 2f
            val cornerRadius = CornerRadius(barWidth / 2f)
            // Reading the Animatable values inside the draw block makes the canvas redraw on every
            // animation frame.
            val amp = amplitude.value.coerceIn(0f, 1f)
            // The peak fraction rises with mic level: a level at or below 0.2 gives 0.28 + 0.35 +
            // 0.074 = 0.704 of the canvas height, and a level of 1 gives exactly 1.0.
            val peak = (minFraction + 0.35f + micLevel.coerceIn(0.2f, 1f) * 0.37f).coerceAtMost(1f)
            for (i in 0 until barCount) {
                // With three bars the centers sit at 0, 0.5 and 1 along the sweep range.
                val center = if (barCount == 1) 0.5f else i / (barCount - 1).toFloat()
                // Example with sweep at 0.5: the middle bar gets proximity 1 and the outer bars 1
                // - 0.5 * 1.65 = 0.175, so only the bar nearest the highlight reaches the peak.
                val proximity = (1f - abs(sweep.value - center) * 1.65f).coerceIn(0f, 1f)
                val target = minFraction + (peak - minFraction) * proximity
                // Amplitude blends between the resting 0.28 fraction and the target, so at amp 0
                // every bar has the same minimum height whatever the sweep position.
                val fraction = minFraction + (target - minFraction) * amp
                // Height never drops below the bar width, so each bar stays at least a rounded
                // dot; on the 28dp canvas the 0.28 minimum is about 7.84dp, already above the
                // roughly 6dp width.
                val barHeight = max(barWidth, size.height * fraction)
                drawRoundRect(
                    color = barColor,
                    topLeft = Offset(startX + i * (barWidth + barGap), (size.height - barHeight) / 2f),
                    size = Size(barWidth, barHeight),
                    cornerRadius = cornerRadius
                )
            }
        }
    }
}

/**
 * Renders an agent turn as markdown: a blank streaming turn shows animated thinking dots, a blank
 * finished turn renders nothing, and text becomes selectable only once streaming has ended.
 */
@Composable
internal fun CallTranscriptAgentText(
    text: String,
    isStreaming: Boolean = false,
    modifier: Modifier = Modifier
) {
    val textColor = Color(0xFF1B1E28)
    // Remembered without keys; every input here is a constant, so the style never needs
    // rebuilding.
    val baseTextStyle = remember {
        TextStyle(
            color = textColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 28.56.sp,
            letterSpacing = (-0.01).em
        )
    }
    // Headings of every level reuse the body style, paragraphs get no extra spacing, and bold,
    // italic and inline code spans keep the body color, so the markdown reads as continuous
    // transcript text.
    val richTextStyle = remember(baseTextStyle) {
        RichTextStyle(
            paragraphSpacing = 0.sp,
            headingStyle = { _, _ -> baseTextStyle },
            codeBlockStyle = CodeBlockStyle(
                modifier = Modifier
                    .clip(RoundedCornerShape(AiChatMarkdownTokens.codeCornerRadius))
                    .background(color = Color.White.copy(alpha = 0.35f))
            ),
            stringStyle = RichTextStringStyle(
                boldStyle = SpanStyle(
                    color = textColor,
                    fontWeight = FontWeight.Normal
                ),
                italicStyle = SpanStyle(
                    color = textColor,
                    fontStyle = FontStyle.Italic
                ),
                codeStyle = SpanStyle(
                    color = textColor,
                    fontFamily = FontFamily.Monospace
                )
            )
        )
    }
    when {
        text.isBlank() && isStreaming -> {
            ThinkingWithDotsText(
                modifier = modifier.fillMaxWidth(),
                color = textColor,
                fontSize = 17.sp,
                enabled = true
            )
        }
        text.isBlank() -> Unit
        else -> {
            Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                if (isStreaming) {
                    // 流式输出时不包 SelectionContainer
                    ProvideTextStyle(baseTextStyle) {
                        RichText(modifier = Modifier.fillMaxWidth(), style = richTextStyle) {
                            AiChatMarkdown(content = text, isStreaming = isStreaming)
                        }
                    }
                } else {
                    SelectionContainer {
                        ProvideTextStyle(baseTextStyle) {
                            RichText(modifier = Modifier.fillMaxWidth(), style = richTextStyle) {
                                AiChatMarkdown(content = text, isStreaming = isStreaming)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun CallTranscriptUserText(
    text: String,
    modifier: Modifier = Modifier
) {
    // User turns are plain text, lighter and smaller than agent turns, with no markdown parsing.
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = Color(0xFF7E8497),
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal
    )
}

/**
 * 底部麦克风 / 扬声器圆形按钮：液态玻璃胶囊 + 居中图标。
 *
 * [iconPainter] / [icon] 二选一：优先使用 [iconPainter]（自定义 drawable），
 * 为 null 时退回到 [icon]（ImageVector）。[iconTint] 在两种图标上一律生效。
 */
@Composable
private fun CallCircleActionButton(
    onClick: () -> Unit,
    enabled: Boolean,
    glassTint: Color,
    dimmed: Boolean,
    icon: androidx.compose.ui.graphics.vector.ImageVector? = null,
    iconPainter: androidx.compose.ui.graphics.painter.Painter? = null,
    iconTint: Color,
    contentDescription: String,
    modifier: Modifier = Modifier,
    /** 图标绕自身中心的旋转角度（度）；0f 为默认不旋转 */
    iconRotate: Float = 0f,
    /** 图标尺寸，默认 20dp */
    iconSize: androidx.compose.ui.unit.Dp = 20.dp,
    /** 透传给 GlassCapsule 的 clear 样式 */
    clear: Boolean = false
) {
    // Using the button size as the corner radius turns the capsule into a circle; indication is
    // null, so taps show no ripple, and dimmed only lowers alpha to 0.5 without disabling clicks.
    val buttonSize = 64.dp
    GlassCapsule(
        modifier = modifier
            .size(buttonSize)
            .alpha(if (dimmed) 0.5f else 1f)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        cornerRadius = buttonSize,
        tint = glassTint,
        clear = clear
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val iconModifier = Modifier.size(iconSize).rotate(iconRotate)
            // When both iconPainter and icon are null, the capsule is drawn empty.
            if (iconPainter != null) {
                Icon(
                    painter = iconPainter,
                    contentDescription = contentDescription,
                    modifier = iconModifier,
                    tint = iconTint
                )
            } else if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = contentDescription,
                    modifier = iconModifier,
                    tint = iconTint
                )
            }
        }
    }
}

/**
 * 把列表滚到最后一项真正的底部：先定位到最后一项，再最多修补 8 轮，
 * 直到其底边与视口底部的差距不超过 2px。
 */
private suspend fun scrollCallTranscriptToTrueBottom(
    listState: LazyListState,
    lastIndex: Int
) {
    // A negative index means the list is empty, so there is nothing to scroll to.
    if (lastIndex < 0) return
    listState.scrollToItem(lastIndex)
    // 动态内容可能延迟撑高最后一项：每轮让出一次后按剩余差距直接 scrollBy
    var passes = 0
    while (passes < 8) {
        // Each pass yields first, so late growth of the last item, such as streamed markdown, is
        // measured before the gap is read.
        yield()
        val layout = listState.layoutInfo
        val lastItem = layout.visibleItemsInfo.find { it.index == lastIndex }
        // If the last item has left the visible set, the list jumps to it again and the next pass
        // measures it.
        if (lastItem == null) {
            listState.scrollToItem(lastIndex)
        } else {
            // Example: an item at offset 1800 with size 400, against a viewport ending at 2000,
            // gives a gap of 200, so the list scrolls 200px forward; a gap of 2px or less ends the
            // loop early.
            val bottomGap = (lastItem.offset + lastItem.size) - layout.viewportEndOffset
            if (bottomGap <= 2) return
            // scrollBy is available only inside a ScrollScope, which listState.scroll provides.
            listState.scroll { scrollBy(bottomGap.toFloat()) }
        }
        // The loop stops after 8 passes even if the gap never closes, so content that keeps
        // growing cannot hold this coroutine indefinitely.
        passes++
    }
}
