/*
 * Renders one chat message as a lazy list row. It looks up the message by index, picks the user or
 * agent transcript view by role, and adds a fixed gap below each row.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.ui.theme.AppDimens

internal class ItemsIndexedItem(
    private val items: List<AIConvMessage>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        when (item.role) {
            AIConvMessage.Role.USER -> {
                CallTranscriptUserText(item.content)
            }
            AIConvMessage.Role.AGENT -> {
                // Only agent messages pass isPartial on, while user text is drawn from its content
                // alone.
                CallTranscriptAgentText(item.content, item.isPartial)
            }
        }
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
    }
}
