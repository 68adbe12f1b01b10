package com.example.dymestyandroid.ui.aicorrect

/**
 * Underline range in **published transcript** code-point space.
 */
data class CorrectionUnderlineSpan(
    val candidateId: String,
    val patchId: String,
    val operation: String,
    val start: Int,
    val end: Int,
    val text: String,
)
