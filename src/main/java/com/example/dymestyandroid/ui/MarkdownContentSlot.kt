/*
 * Private composable that just calls the markdown content lambda it receives, adding no layout,
 * styling or state of its own.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable

// ────────────────────────────────────────────────────────────────────────────
// Assistant Markdown rendering
// ────────────────────────────────────────────────────────────────────────────
@Composable
private fun MarkdownContentSlot(markdownContent: @Composable () -> Unit){
        markdownContent()

}
