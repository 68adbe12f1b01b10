/*
 * A small spinner that sits inline with text or icons, e.g. in a row while one action runs.
 */
package com.example.dymestyandroid.ui.components.state

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.theme.primaryBlue

@Composable
fun InlineLoading(
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    color: Color = primaryBlue,
    strokeWidth: Dp = 2.dp,
) {
    CircularProgressIndicator(
        modifier = modifier.size(size),
        color = color,
        strokeWidth = strokeWidth,
    )
}
