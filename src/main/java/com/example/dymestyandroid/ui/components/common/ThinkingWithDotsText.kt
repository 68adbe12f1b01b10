/*
 * Builds a label from a string resource plus trailing dots that cycle 1, 2, 3 every 450 ms while
 * `enabled` is true. A coroutine effect, restarted when `enabled` or `textRes` changes, advances a
 * remembered counter, and each change recomposes the label. The composable shows one dot when
 * disabled, while the string helper then returns the bare text.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.annotation.StringRes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.textSecondary
import kotlinx.coroutines.delay

/**
 * Holds [textRes] as base label and appends 1→2→3→1→… dots on the same line.
 * Trim + trimEnd avoid a trailing space after "思考中" / "Thinking" before the dots.
 */
@Composable
fun ThinkingWithDotsText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int = R.string.common_thinking,
    color: Color = textSecondary,
    fontSize: TextUnit = 14.sp,
    textAlign: TextAlign = TextAlign.Start,
    enabled: Boolean = true,
) {
    val base = stringResource(textRes).trim().trimEnd()
    var dotCount by remember { mutableIntStateOf(1) }
    // A restart resets the counter to 1, so a new resource or re-enable begins from one dot. When
    // disabled, the effect ends right after that reset.
    LaunchedEffect(enabled, textRes) {
        dotCount = 1
        if (!enabled) return@LaunchedEffect
        // This first wait lets the one-dot frame show for a full tick.
        delay(450L)
        while (true) {
            // With this formula, 1 becomes 2, 2 becomes 3, and 3 becomes 1.
            dotCount = dotCount % 3 + 1
            delay(450L)
        }
    }
    Text(
        text = base + ".".repeat(dotCount),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        textAlign = textAlign,
    )
}

/** Same dot cycling as [ThinkingWithDotsText], returned as a label string. */
@Composable
fun rememberAnimatedDotsLabel(
    @StringRes textRes: Int,
    enabled: Boolean = true,
): String {
    val base = stringResource(textRes).trim().trimEnd()
    // Keying `remember` on `textRes` also discards the old count when the resource changes.
    var dotCount by remember(textRes) { mutableIntStateOf(1) }
    LaunchedEffect(enabled, textRes) {
        dotCount = 1
        if (!enabled) return@LaunchedEffect
        delay(450L)
        while (true) {
            dotCount = dotCount % 3 + 1
            delay(450L)
        }
    }
    // When disabled, no dots are added, unlike the composable, which still shows one.
    return if (enabled) base + ".".repeat(dotCount) else base
}
