/*
 * Holds a titled piece of reference text, and both fields are required.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionReferenceMaterial(
    val title: String,
    val text: String
)
