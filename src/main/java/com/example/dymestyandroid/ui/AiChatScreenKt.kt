/*
 * Turns API message rows into chat bubble models and, on reload, reconciles them with the bubbles
 * already shown. mapApiMessagesToUi builds fresh bubbles, and mergeReloadPreservingStableKeys
 * takes the previous list together with that output so unchanged server messages keep their
 * earlier keys and locally filled fields.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.ui.ai.AiChatMarkdown
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.PageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.PageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel
import com.halilibo.richtext.commonmark.Markdown
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.material3.RichText

private const val TAG = "AiChatScreen"

private val AiChatBubbleCornerRadius = 18.dp

/** Полупрозрачный белый фон для блоков кода. */
private val AiChatGlassCodeBackground = Color.White.copy(alpha = 0.35f)

/**
 * Строит модели пузырей из сообщений API. Ключ — `msg_<id>_<role>` для сообщений с id > 0,
 * иначе собирается из индекса, времени создания, роли и хэша текста.
 */
private fun mapApiMessagesToUi(rows: List<MessageList>): List<ChatBubbleUi> =
    rows.mapIndexed { index, m ->
        val serverId = m.id?.takeIf { it > 0L }
        // Only positive ids count as server ids, so an id of 0 or null falls back to the composite
        // key, which changes whenever position, time or text changes.
        val stableKey =
            when {
                serverId != null -> "msg_${serverId}_${m.role}"
                else -> {
                    val t = m.createTime ?: ""
                    "api_${index}_${t}_${m.role}_${m.content.hashCode()}"
                }
            }
        ChatBubbleUi(
            stableKey = stableKey,
            role = m.role,
            content = m.content,
            messageId = serverId,
            contentLanguageCode = m.contentLanguageCode?.takeIf { it.isNotBlank() },
        )
    }

/**
 * Сохраняем [ChatBubbleUi.stableKey] для того же [ChatBubbleUi.messageId] и роли, если текст в API не отличается;
 * иначе берём элемент из API без изменений.
 */
private fun mergeReloadPreservingStableKeys(
    prev: List<ChatBubbleUi>,
    fromApi: List<ChatBubbleUi>,
): List<ChatBubbleUi> =
    fromApi.map { api ->
        val serverId = api.messageId ?: return@map api
        // Role is compared case-insensitively, so "USER" and "user" with the same id pair up; if
        // the previous list holds duplicates, the first match wins.
        val old =
            prev.firstOrNull { old ->
                old.messageId == serverId && old.role.equals(api.role, ignoreCase = true)
            } ?: return@map api
        // Differences only in leading or trailing whitespace still count as unchanged; any other
        // edit returns the API bubble with its new key.
        if (old.content.trim() != api.content.trim()) return@map api
        // API values win where present; empty suggestions or null language codes fall back to the
        // previous bubble's values.
        api.copy(
            stableKey = old.stableKey,
            suggestions =
                if (api.suggestions.isNotEmpty()) api.suggestions else old.suggestions,
            contentLanguageCode = api.contentLanguageCode ?: old.contentLanguageCode,
            ttsLanguageCode = api.ttsLanguageCode ?: old.ttsLanguageCode,
        )
    }

/*
 * Renders the AI chat message list and hosts the chat-session side sheet, with every user action
 * forwarded to AiChatViewModel. ChatBody places the bubbles in a lazy column inside a Box. While
 * text is selected, that Box watches raw pointer events and turns a short tap into a selection
 * exit. Per-bubble state such as the editing, regenerating and speak-loading indices arrives as
 * MutableState, so each row can write it directly. The exit counter lives in ChatBody and reaches
 * every row. The side-sheet host wraps view-model calls in remembered lambdas, and sending clears
 * focus before it submits the trimmed text.
 */
@Composable
private fun ChatBody(
    messages: List<ChatBubbleUi>,
    listState: LazyListState,
    selectionActive: Boolean,
    viewModel: AiChatViewModel,
    clipboardManager: ClipboardManager,
    context: Context,
    userName: String,
    userId: Long,
    assistantName: String,
    speakingBubbleIndex: Int,
    regeneratingBubbleIndex: MutableState<Int?>,
    speakLoadingBubbleIndex: MutableState<Int?>,
    editingBubbleIndex: MutableState<Int?>,
    voiceHoldState: MutableState<VoiceHoldVisual>,
) {
    val textToolbar = LocalTextToolbar.current
    val viewConfig = LocalViewConfiguration.current
    // The counter's value carries no meaning, only its change does. It keys the pointerInput
    // below, so each increment restarts the tap detector. It is also passed to every
    // ChatBubbleRow, which lets rows react to the same exit signal.
    var exitSelectionOnWindowChrome by remember { mutableIntStateOf(0) }
    // This one callback serves both the tap-outside path here and the rows' copy-success path, so
    // both exit selection the same way.
    val onTapToExitSelection: () -> Unit = {
        textToolbar.hide()
        exitSelectionOnWindowChrome++
    }
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .then(
                    if (selectionActive) {
                        // While text is selected, a short tap (within touch slop) hides the toolbar
                        // and bumps the counter, which restarts this detector.
                        Modifier.pointerInput(exitSelectionOnWindowChrome) {
                            // These locals live inside the pointerInput block, so a restart caused
                            // by a counter change starts them fresh with no down position.
                            var downPos: Offset? = null
                            var consumed = false
                            awaitPointerEventScope {
                                while (true) {
                                    // Reading on the Initial pass lets this Box see each event
                                    // before the bubble rows do. No change is consumed here, so
                                    // the rows' own selection handling still gets the gesture.
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    val pressedChanges = event.changes.filter { it.pressed }
                                    when (event.type) {
                                        PointerEventType.Press -> {
                                            consumed = false
                                            // A down position is recorded only for a single-finger
                                            // press. With two or more pressed pointers it is set
                                            // to null, so a pinch or multi-finger touch can never
                                            // count as a tap.
                                            downPos =
                                                if (pressedChanges.size == 1) {
                                                    pressedChanges.single().position
                                                } else {
                                                    null
                                                }
                                        }
                                        // Exit is handled like Release, so a pointer that leaves
                                        // the Box can also end a tap.
                                        PointerEventType.Release, PointerEventType.Exit -> {
                                            val start = downPos
                                            val end = event.changes.firstOrNull()?.position
                                            // This only counts as a tap when all fingers are up
                                            // and the pointer moved no farther than touch slop.
                                            // For example, a press at (100, 200) and a release at
                                            // (104, 203) are 5 px apart, which is a tap if the
                                            // slop is 8 px. A release at (100, 230) is a drag and
                                            // leaves the selection alone.
                                            val wasSelectionExitTapCandidate =
                                                !consumed &&
                                                    pressedChanges.isEmpty() &&
                                                    start != null &&
                                                    end != null &&
                                                    (end - start).getDistance() <= viewConfig.touchSlop
                                            if (wasSelectionExitTapCandidate) {
                                                onTapToExitSelection()
                                                // Setting consumed stops a Release followed by an
                                                // Exit in the same gesture from firing the exit
                                                // twice. It is reset only on the next Press.
                                                consumed = true
                                            }
                                            // The down position is kept while any finger is still
                                            // pressed and cleared once all are up.
                                            if (pressedChanges.isEmpty()) {
                                                downPos = null
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Modifier
                    },
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Scrolling is turned off while text is selected, so drags inside the list do not scroll
        // it during a selection.
        AppLazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding =
                PaddingValues(
                    start = 12.dp,
                    top = PageContentTopSpacing,
                    end = 12.dp,
                    bottom = PageContentBottomPadding,
                ),
            verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
            userScrollEnabled = !selectionActive,
        ) {
            // Keying items by stableKey ties each row's remembered menu-expanded flag to its
            // message, not to its position in the list. The index passed to the row is found by
            // equality lookup in messages.
            items(messages, key = { it.stableKey }) { bubble ->
                var bubbleMenuExpanded by remember { mutableStateOf(false) }
                ChatBubbleRow(
                    bubble = bubble,
                    index = messages.indexOf(bubble),
                    selectionActive = selectionActive,
                    viewModel = viewModel,
                    userName = userName,
                    userId = userId,
                    assistantName = assistantName,
                    speakingBubbleIndex = speakingBubbleIndex,
                    regeneratingBubbleIndex = regeneratingBubbleIndex,
                    speakLoadingBubbleIndex = speakLoadingBubbleIndex,
                    editingBubbleIndex = editingBubbleIndex,
                    clipboardManager = clipboardManager,
                    context = context,
                    exitSelectionOnWindowChrome = exitSelectionOnWindowChrome,
                    onExitSelectionAfterCopySuccess = onTapToExitSelection,
                    menuExpanded = bubbleMenuExpanded,
                    onMenuExpandedChange = { bubbleMenuExpanded = it },
                )
            }
            // While speech-to-text is loading, a placeholder bubble is added after all messages
            // under a fixed key, so it keeps its identity until loading ends.
            if (voiceHoldState.value.sttLoading) {
                item(key = "pending_voice_stt") {
                    PendingVoiceSttBubble()
                }
            }
        }
    }
}

private fun sendMessageFromInput(
    focusManager: FocusManager,
    viewModel: AiChatViewModel,
    text: String,
) {
    // Focus is cleared before submitting, so the input field gives up focus before the view model
    // handles the send.
    focusManager.clearFocus()
    viewModel.submitSend(text.trim(), null)
}

/*
 * Renders one assistant chat reply as a bubble, with optional follow-up query cards beneath it.
 * The outer function caps the width, wraps the reply in a glass card and hands the card's contents
 * to the inner function along with the loading and stream-complete flags. While loading with no
 * text yet, the card shows only a dot loader. Once text arrives, the markdown shows and a smaller
 * loader overlays the card's bottom-end corner until loading ends. The source chip and copy footer
 * appear only after the stream is complete.
 */
/**
 * Fraction of the parent's maxWidth, for example a 400dp parent caps the bubble at 340dp.
 */
private val AiChatBubbleWidthFraction = 0.85f

private val AiChatItemSpacing = 8.dp

@Composable
private fun BoxWithConstraintsScope.assistantChatBubbleContent(
  text: String,
  richTextStyle: RichTextStyle,
  items: List<String>,
  isLoading: Boolean,
  streamComplete: Boolean,
  messageIndex: Int,
  onRetry: () -> Unit,
  onItemClick: (String) -> Unit,
  onCopyAssistant: () -> Unit,
  onCopyFromCache: () -> Unit,
) {
  // widthIn only sets a maximum, so short replies stay narrow. CenterStart keeps the bubble on the
  // leading edge of the constraints box.
  Column(
    modifier =
      Modifier.widthIn(max = maxWidth * AiChatBubbleWidthFraction)
        .align(Alignment.CenterStart),
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.Top,
  ) {
    GlassCard(
      modifier = Modifier.fillMaxWidth(),
      cornerRadius = AiChatBubbleCornerRadius,
    ) {
      assistantChatBubbleGlassContent(
        text = text,
        richTextStyle = richTextStyle,
        isLoading = isLoading,
        streamComplete = streamComplete,
        messageIndex = messageIndex,
        onRetry = onRetry,
        onCopyAssistant = onCopyAssistant,
        onCopyFromCache = onCopyFromCache,
      )
    }
    // Suggested follow-up queries, hidden while the response is loading.
    if (items.isNotEmpty() && !isLoading) {
      Spacer(Modifier.height(AppDimens.componentGap))
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiChatItemSpacing),
        horizontalAlignment = Alignment.Start,
      ) {
        // Each item is trimmed, and the trimmed text is both displayed and passed to onItemClick.
        // Items that are empty after trimming get no card, and duplicates each get their own card.
        items.forEach { raw ->
          val query = raw.trim()
          if (query.isNotEmpty()) {
            GlassCard(
              modifier =
                with(UiUtil) {
                  Modifier.fillMaxWidth()
                    .noRippleClick(onClick = { onItemClick(query) })
                },
              cornerRadius = AiChatBubbleCornerRadius,
            ) {
              Text(
                text = query,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                color = primaryBlue,
                fontSize = 14.sp,
                lineHeight = 20.sp,
              )
            }
          }
        }
      }
    }
  }
}

@Composable
private fun BoxScope.assistantChatBubbleGlassContent(
  text: String,
  richTextStyle: RichTextStyle,
  isLoading: Boolean,
  streamComplete: Boolean,
  messageIndex: Int,
  onRetry: () -> Unit,
  onCopyAssistant: () -> Unit,
  onCopyFromCache: () -> Unit,
) {
  // Spacing between children applies only while loading, and Top packs them with no gap otherwise.
  Column(
    modifier = Modifier.fillMaxWidth().padding(AppDimens.screenPaddingCompact),
    verticalArrangement =
      if (isLoading) Arrangement.spacedBy(AppDimens.componentGap) else Arrangement.Top,
  ) {
    // Loading with empty text means nothing has streamed in yet, so the dots take the place of the
    // markdown.
    if (isLoading && text.isEmpty()) {
      ThreeDotLoaderCompose(dotColor = primaryBlue)
    } else {
      RichText(
        modifier = Modifier.fillMaxWidth(),
        style = richTextStyle,
      ) {
        Markdown(content = text)
      }
      // The footer waits for streamComplete, so partial text never offers the copy or source
      // actions.
      if (streamComplete) {
        Row(
          modifier =
            Modifier.fillMaxWidth()
              .padding(top = AppDimens.componentGap)
              .height(AppDimens.inlineSpacing),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          FacilitiesAiResponseSourceChip(
            onClick = onCopyFromCache,
          )
          FacilitiesAiChatResponseFooter(
            contentToCopy = text,
            onCopy = onCopyAssistant,
          )
        }
      }
    }
  }
  // This loader sits in the BoxScope outside the Column, so it overlays the card instead of
  // pushing content down.
  if (isLoading && text.isNotEmpty()) {
    val size =
      if (LocalIsHighEndDevice.current) {
        AppDimens.iconSizeTiny + AppDimens.borderThin
      } else {
        AppDimens.iconSizeTiny
      }
    ThreeDotLoaderCompose(
      dotSize = size,
      dotColor = primaryBlue,
      modifier =
        Modifier.padding(
          end = AppDimens.componentMarginEnd,
          bottom = AppDimens.componentMarginEnd,
        )
          .align(Alignment.BottomEnd),
    )
  }
}

/*
 * Wraps assistant markdown in a full-width RichText container, handing the caller's style to the
 * container and the text to AiChatMarkdown.
 */
// Rich-text markdown body of an assistant chat bubble, stretched to the bubble's full width.
@Composable
private fun AssistantChatMarkdownContent(
    style: RichTextStyle,
    markdown: String,
    prefersCodeBlocks: Boolean,
) {
    // The style set here applies to the content drawn inside this block, so the markdown call must
    // stay inside the lambda.
    RichText(
        modifier = Modifier.fillMaxWidth(),
        style = style,
    ) {
        // Both arguments are passed through unchanged.
        AiChatMarkdown(
            markdown = markdown,
            prefersCodeBlocks = prefersCodeBlocks,
        )
    }
}
