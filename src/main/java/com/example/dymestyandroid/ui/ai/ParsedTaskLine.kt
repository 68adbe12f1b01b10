/*
 * Pairs a task line's checked state with its text.
 */
package com.example.dymestyandroid.ui.ai

internal data class ParsedTaskLine(
    val checked: Boolean,
    val text: String,
)
