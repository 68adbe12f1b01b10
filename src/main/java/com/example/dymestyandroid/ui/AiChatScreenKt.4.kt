/*
 * Renders one assistant chat reply as a bubble, with optional follow-up query cards beneath it.
 * The outer function caps the width, wraps the reply in a glass card and hands the card's contents
 * to the inner function along with the loading and stream-complete flags. While loading with no
 * text yet, the card shows only a dot loader. Once text arrives, the markdown shows and a smaller
 * loader overlays the card's bottom-end corner until loading ends. The source chip and copy footer
 * appear only after the stream is complete.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil
import com.halilibo.richtext.commonmark.Markdown
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.material3.RichText

/**
 * Fraction of the parent's maxWidth, for example a 400dp parent caps the bubble at 340dp.
 */
private val AiChatBubbleWidthFraction = 0.85f

private val AiChatBubbleCornerRadius = 18.dp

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
