package com.example.dymestyandroid.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
private fun TypewriterText(
    text: String,
    color: Color,
    fontSize: TextUnit = 15.sp,
    lineHeight: TextUnit = 21.sp,
    speedMillisPerChar: Long = 15L,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    onFinished: (() -> Unit)? = null
) {
    // This path never calls onFinished.
    if (!animate) {
        Text(
            text = text,
            color = color,
            fontSize = fontSize,
            lineHeight = lineHeight,
            modifier = modifier
        )
        return
    }

    val visibleCount = remember(text) { mutableStateOf(0) }
    // Keyed on text, so a new string cancels this loop before onFinished runs and restarts the
    // reveal.
    LaunchedEffect(text) {
        // The first 24 characters appear at once; the rest are revealed one by one.
        val initialReveal = minOf(24, text.length)
        visibleCount.value = initialReveal

        if (initialReveal < text.length) {
            // With 100 characters at the 15 ms default, 76 steps take about 1140 ms; text of 24
            // characters or fewer goes straight to onFinished.
            for (index in (initialReveal + 1)..text.length) {
                visibleCount.value = index
                delay(speedMillisPerChar)
            }
        }
        onFinished?.invoke()
    }

    Text(
        text = text.take(visibleCount.value),
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        modifier = modifier
    )
}
