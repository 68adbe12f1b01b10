/*
 * Shared sizing for chat markdown rendering, here the code-block corner radius.
 */
package com.example.dymestyandroid.ui.ai

import androidx.compose.ui.unit.dp

internal object AiChatMarkdownTokens {
    val codeCornerRadius = 8.dp
}
