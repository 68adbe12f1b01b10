/*
 * Records which candidate and patch were applied, with its operation, range and replacement text.
 */
package com.example.dymestyandroid.ui.aicorrect

data class CorrectionAppliedPatch(
    val candidateId: String,
    val patchId: String,
    val operation: String,
    val frozenStart: Int,
    val frozenEnd: Int,
    val replacementText: String,
)
