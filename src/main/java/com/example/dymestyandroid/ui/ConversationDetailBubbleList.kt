/*
 * Shows a conversation as a scrolling lazy list in which each DetailBubble becomes one ChatBubble,
 * filling the available space with the shared page padding and 8 dp between bubbles.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing

@Composable
internal fun ConversationDetailBubbleList(bubbles: List<DetailBubble>) {
    AppLazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            horizontal = pageContentHorizontalPadding,
            vertical = pageContentTopSpacing,
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Bubbles appear in list order, and an empty list composes no items. No key is given, so
        // items are tracked by their position.
        items(bubbles) { bubble ->
            ChatBubble(text = bubble.text, isUser = bubble.isUser)
        }
    }
}
