/*
 * Describes one text patch, with operation defaulting to REPLACE when none is given.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionPatch(
    val patchId: String = "",
    val operation: String = "REPLACE",
    val replacementText: String? = null,
    val anchor: RecordingCorrectionAnchor? = null
)
