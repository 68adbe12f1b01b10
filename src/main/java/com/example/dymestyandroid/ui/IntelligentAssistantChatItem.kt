/*
 * Renders one row of the assistant chat list, picking what to draw from which payload the
 * ChatMessage carries: a schedule query, creation or mutation card, or else a user or assistant
 * bubble. The class is built once with the message list and shared Compose state holders, and
 * invoke is then called per list index. It reads shared state such as chatUi, animatedIds,
 * historyMarkdownReady, glassesConnected and isMuted. It writes back only through the MutableState
 * fields, animatedIds and AssistantChatViewModel callbacks, so the screen that owns those holders
 * reacts to menus, edits and finished animations.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppBlurContextMenu
import com.example.dymestyandroid.ui.components.common.AssistantTtsUiState
import com.example.dymestyandroid.ui.components.common.rememberAnchorBoundsInWindow
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.AssistantChatUiState
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel

/**
 * 对话流单条 item：按消息类型渲染日程卡片或聊天气泡，末尾留 8dp 间距。
 */
internal class IntelligentAssistantChatItem(
    private val items: List<ChatMessage>,
    private val chatVm: AssistantChatViewModel,
    private val lastMsgId: String?,
    private val animatedIds: SnapshotStateList<String>,
    private val chatBodySp: Float,
    private val chatBodyLineHeightSp: Float,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
    private val showCalendarSettingsDialog: MutableState<Boolean>,
    private val chatUi: State<AssistantChatUiState>,
    private val editUserMessageId: MutableState<Long?>,
    private val editInitialText: MutableState<String>,
    private val editDialogVisible: MutableState<Boolean>,
    private val historyMarkdownReady: MutableState<Boolean>,
    private val glassesConnected: State<Boolean>,
    private val isMuted: State<Boolean>,
) {
    /**
     * Called once per lazy-list index. index must be valid for items, since items[index] throws
     * IndexOutOfBoundsException otherwise.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val msg = items[index]
        // Branches are checked in order, so a message carrying several schedule payloads shows
        // only the first non-null one: query, then create, then mutation. Only messages with none
        // of them become bubbles.
        when {
            // The field is read again with !!, so it is assumed not to change between the null
            // check and the read.
            msg.scheduleQuery != null ->
                ScheduleQueryCard(
                    result = msg.scheduleQuery!!,
                    onMissingCalendarPermission = { showCalendarSettingsDialog.value = true },
                )
            msg.scheduleCreate != null -> {
                ScheduleCreateConfirmCard(
                    draft = msg.scheduleCreate!!,
                    onConfirm = {
                        chatVm.confirmScheduleCreate(msg.scheduleCreate!!.draftId)
                    },
                )
            }
            msg.scheduleMutation != null -> {
                // Action availability is decided from the latest chatUi message list rather than
                // items, with the same index. The two lists are expected to line up position by
                // position.
                val 最新聊天 = chatUi.value
                val 允许操作按钮 = scheduleMutationActionsEnabled(最新聊天.messages, index)
                ScheduleMutationCard(
                    draft = msg.scheduleMutation!!,
                    onToggleItem = ToggleScheduleMutationItem(chatVm, msg),
                    onConfirmPick = ConfirmScheduleMutationPick(chatVm, msg),
                    onConfirm = ConfirmScheduleMutation(chatVm, msg),
                    onCancel = CancelScheduleMutation(chatVm, msg),
                    onRetry = ConfirmScheduleMutationAgain(chatVm, msg),
                    actionsEnabled = 允许操作按钮,
                )
            }
            else -> {
                // When lastMsgId is null, no message counts as last, so nothing plays the typing
                // animation.
                val isLast = msg.id == lastMsgId
                // 仅最新一条、已结束流式、未播放过且不超过 220 字的消息播放打字动效
                val shouldType =
                    !msg.isStreaming &&
                        isLast &&
                        !animatedIds.contains(msg.id) &&
                        msg.text.length <= 220
                // Example: the last message, finished streaming, 150 characters and not yet in
                // animatedIds types out. onTypingFinished then adds its id, so later
                // recompositions show it at once. A 221-character reply never types.
                val isUser = msg.role == Role.User
                if (isUser) {
                    // 点击或长按气泡弹出毛玻璃菜单（复制 / 编辑并重问）。
                    val 长按菜单展开 = remember(msg.id) { mutableStateOf(false) }
                    // The pair holds the bubble's bounds in window coordinates and the modifier
                    // that records them. The modifier must be attached to the bubble, or the menu
                    // has nothing to anchor to.
                    val (锚点气泡边界, 气泡锚定修饰) = rememberAnchorBoundsInWindow()
                    ChatBubble(
                        text = msg.text,
                        isUser = true,
                        animate = shouldType,
                        modifier = with(UiUtil) {
                            // Tap and long press both open the same menu. The open flag is
                            // remembered per msg.id, so a row that starts showing a different
                            // message begins with the menu closed.
                            Modifier.then(气泡锚定修饰).noRippleCombinedClick(
                                onClick = { 长按菜单展开.value = true },
                                onLongClick = { 长按菜单展开.value = true },
                            )
                        },
                        onAnimated = { animatedIds.add(msg.id) },
                        belowBubble = {
                            AppBlurContextMenu(
                                expanded = 长按菜单展开.value,
                                onDismissRequest = { 长按菜单展开.value = false },
                                items = listOf("复制", "编辑并重问"),
                                onItemClick = { i ->
                                    长按菜单展开.value = false
                                    when (i) {
                                        0 -> {
                                            clipboard.setText(AnnotatedString(userPlainForClipboard(msg.text)))
                                            Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
                                        }
                                        else -> {
                                            editUserMessageId.value = msg.messageId
                                            editInitialText.value = userPlainForClipboard(msg.text)
                                            editDialogVisible.value = true
                                        }
                                    }
                                },
                                anchorBounds = 锚点气泡边界.value,
                            )
                        },
                        bodySp = chatBodySp,
                        bodyLineHeightSp = chatBodyLineHeightSp,
                    )
                } else {
                    // Same per-message menu state and anchor as the user bubble. Here the anchor
                    // modifier goes on the outer modifier, and the click handling goes on
                    // bubbleModifier.
                    val 长按菜单展开 = remember(msg.id) { mutableStateOf(false) }
                    val (锚点气泡边界, 气泡锚定修饰) = rememberAnchorBoundsInWindow()
                    // The play button is hidden while the reply streams, when its text is blank,
                    // and while the context menu is open.
                    val 是否展示完整AI播放按钮 = !msg.isStreaming && msg.text.isNotBlank() && !长按菜单展开.value
                    // Playing takes precedence over preparing if both keys match msg.id. A message
                    // whose id matches neither key shows Idle.
                    val ttsUi =
                        when {
                            chatUi.value.ttsPlayingAssistantKey == msg.id -> AssistantTtsUiState.Playing
                            chatUi.value.ttsPreparingAssistantKey == msg.id -> AssistantTtsUiState.Preparing
                            else -> AssistantTtsUiState.Idle
                        }
                    // Keyed on clipboard, msg and ctx, so the same lambda is reused across
                    // recompositions until one of them changes. It serves both onCopy and the
                    // menu's copy item. Unlike the user branch, it copies msg.text as is, without
                    // userPlainForClipboard.
                    val onAssistantLongClickCopy =
                        remember(clipboard, msg, ctx) {
                            {
                                // 复制 AI 回复全文
                                clipboard.setText(AnnotatedString(msg.text))
                                Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
                            }
                        }
                    // Streaming replies always render Markdown. Finished ones switch to Markdown
                    // only once historyMarkdownReady is true. The TTS toggle works only when
                    // glasses are connected and sound is not muted.
                    ChatBubble(
                        text = msg.text,
                        isUser = false,
                        animate = shouldType,
                        isStreaming = msg.isStreaming,
                        useMarkdown = msg.isStreaming || historyMarkdownReady.value,
                        showActions = 是否展示完整AI播放按钮,
                        ttsState = ttsUi,
                        showSpeak = glassesConnected.value && !isMuted.value,
                        onCopy = onAssistantLongClickCopy,
                        onSpeak = { chatVm.toggleAssistantTts(msg.id) },
                        onRegenerate = { chatVm.requestRegenerateAssistant(msg.id) },
                        onAnimated = { animatedIds.add(msg.id) },
                        modifier = Modifier.then(气泡锚定修饰),
                        // 仅有完整正文时点击 / 长按才弹出菜单
                        contentModifier = if (!msg.isStreaming && msg.text.isNotBlank()) {
                            with(UiUtil) {
                                Modifier.noRippleCombinedClick(
                                    onClick = { 长按菜单展开.value = true },
                                    onLongClick = { 长按菜单展开.value = true },
                                )
                            }
                        } else {
                            // Streaming or blank replies get a plain Modifier, so taps do nothing
                            // and the menu cannot open.
                            Modifier
                        },
                        belowBubble = {
                            AppBlurContextMenu(
                                expanded = 长按菜单展开.value,
                                onDismissRequest = { 长按菜单展开.value = false },
                                items = listOf("复制", "重新生成"),
                                onItemClick = { i ->
                                    长按菜单展开.value = false
                                    when (i) {
                                        0 -> onAssistantLongClickCopy()
                                        else -> chatVm.requestRegenerateAssistant(msg.id)
                                    }
                                },
                                anchorBounds = 锚点气泡边界.value,
                            )
                        },
                        bodySp = chatBodySp,
                        bodyLineHeightSp = chatBodyLineHeightSp,
                    )
                }
            }
        }
        // Emitted after every branch, cards included, so each row ends with the same 8dp gap.
        Spacer(Modifier.height(8.dp))
    }
}

/** 用户气泡复制/编辑用的纯文本（去掉首尾空白）。 */
private fun userPlainForClipboard(text: String): String = text.trim()
