/*
 * Renders two vertical stacks of tappable prompt cards, each ending with a centered AI disclaimer.
 * Both public composables walk a fixed private item list, resolve each item's string resource, and
 * pass it to the shared private card, which draws an icon beside the text inside a GlassCard that
 * is clickable through noRippleClick. The assistant stack reports a tap as the item's prompt kind,
 * while the AI chat stack reports it as the item's string resource id, so callers of each must
 * handle a different key.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

/**
 * List order is the on-screen order of the assistant cards, top to bottom; each item pairs an icon
 * and a label with the kind passed back on tap.
 */
private val quickPromptItems = listOf(
    AssistantQuickPromptItem(
        iconRes = R.drawable.icon_assistant_skill_news,
        textRes = R.string.assistant_quick_prompt_meeting_todos,
        kind = AssistantComposerPromptKind.News,
    ),
    AssistantQuickPromptItem(
        iconRes = R.drawable.icon_assistant_skill_file,
        textRes = R.string.assistant_quick_prompt_file,
        kind = AssistantComposerPromptKind.File,
    ),
    AssistantQuickPromptItem(
        iconRes = R.drawable.icon_assistant_skill_schedule,
        textRes = R.string.assistant_quick_prompt_schedule,
        kind = AssistantComposerPromptKind.Schedule,
    ),
)

/**
 * These items carry no kind, because the text resource id itself is what gets reported; two items
 * sharing one string id would give indistinguishable taps.
 */
private val aiChatQuickPromptItems = listOf(
    AiChatQuickPromptItem(
        iconRes = R.drawable.ai_chat_icon_1,
        textRes = R.string.ai_chat_quick_prompt_takeaways,
    ),
    AiChatQuickPromptItem(
        iconRes = R.drawable.ai_chat_icon_2,
        textRes = R.string.ai_chat_quick_prompt_action_items,
    ),
    AiChatQuickPromptItem(
        iconRes = R.drawable.ai_chat_icon_3,
        textRes = R.string.ai_chat_quick_prompt_remember_details,
    ),
)

/**
 * With the current three items the column holds four children, three cards and the disclaimer,
 * separated by AppDimens.componentGap.
 */
@Composable
fun AssistantQuickPromptCards(
    onPromptClick: (AssistantComposerPromptKind) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
        horizontalAlignment = Alignment.Start,
    ) {
        quickPromptItems.forEach { item ->
            AssistantQuickPromptCard(
                iconRes = item.iconRes,
                text = stringResource(item.textRes),
                onClick = { onPromptClick(item.kind) },
            )
        }
        // Placed after the loop, the disclaimer always appears last, beneath every prompt.
        QuickPromptAiDisclaimer()
    }
}

/**
 * Same layout as AssistantQuickPromptCards; only the item list and the callback argument differ.
 */
@Composable
fun AiChatQuickPromptCards(
    onPromptClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
        horizontalAlignment = Alignment.Start,
    ) {
        aiChatQuickPromptItems.forEach { item ->
            AssistantQuickPromptCard(
                iconRes = item.iconRes,
                text = stringResource(item.textRes),
                // The prompt is reported by its string resource id.
                onClick = { onPromptClick(item.textRes) },
            )
        }
        QuickPromptAiDisclaimer()
    }
}

/**
 * Shared by both stacks; the secondary color and 12sp size set it below the 13sp card text.
 */
@Composable
private fun QuickPromptAiDisclaimer() {
    Text(
        text = stringResource(R.string.ai_chat_ai_disclaimer),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        color = textSecondary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * isSmall is nullable and defaults to true; only an explicit false selects 44dp icons, so null
 * behaves like true. Neither caller passes it, so icons here are 36dp.
 */
@Composable
private fun AssistantQuickPromptCard(
    iconRes: Int,
    text: String,
    onClick: () -> Unit,
    isSmall: Boolean? = true,
) {
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClick(onClick = { onClick() }),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription leaves the icon out of accessibility; the adjacent text
            // carries the meaning.
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(if (isSmall == true) 36.dp else 44.dp),
            )
            // weight(1f) gives the text the row width left after the icon and gap, so long labels
            // wrap instead of overflowing the card.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 22.sp,
            )
        }
    }
}
