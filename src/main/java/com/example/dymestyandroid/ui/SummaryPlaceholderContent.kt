/*
 * Draws the empty-summary placeholder in Compose from a caller-supplied scroll state and context.
 * The caller owns the ScrollState, so the scroll position lasts as long as the caller keeps
 * passing the same instance. The context is used only to resolve the placeholder string resource.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.TextSecondary

/** 总结占位：居中显示空摘要文案，随 [summaryPlaceholderScroll] 纵向滚动。 */
internal class SummaryPlaceholderContent(
    private val summaryPlaceholderScroll: ScrollState,
    private val context: Context
) {

    /**
     * Must be called from a composable scope. The string is read from resources again on every
     * recomposition, not cached.
     */
    @Composable
    fun Content() {
        // The box fills the space it is given, and verticalScroll lets the message scroll when it
        // does not fit.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(summaryPlaceholderScroll),
            contentAlignment = Alignment.Center
        ) {
            // Centred text alignment matters only when the message wraps onto several lines.
            Text(
                text = context.getString(R.string.summary_empty),
                color = TextSecondary,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
