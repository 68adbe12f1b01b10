/*
 * Fills the available space and centres one spinner in it, for pages whose content is still
 * loading.
 */
package com.example.dymestyandroid.ui.components.state

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.theme.primaryBlue

@Composable
fun FullScreenLoading(
    modifier: Modifier = Modifier,
    color: Color = primaryBlue,
    size: Dp = 36.dp,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        InlineLoading(size = size, color = color, strokeWidth = 3.dp)
    }
}
