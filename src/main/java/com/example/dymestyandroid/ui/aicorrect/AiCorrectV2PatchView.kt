/*
 * Describes one text edit by id, operation name, original and replacement text.
 */
package com.example.dymestyandroid.ui.aicorrect

data class AiCorrectV2PatchView(
    val patchId: String,
    val operation: String,
    val originalText: String,
    val replacementText: String,
)
