/*
 * Pairs a patch id with replacement text; neither field has a default.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionCustomPatch(
    val patchId: String,
    val replacementText: String
)
