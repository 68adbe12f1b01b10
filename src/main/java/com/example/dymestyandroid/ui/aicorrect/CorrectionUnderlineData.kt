/*
 * Holds one correction result, read from JSON by Gson under the SerializedName keys: the source
 * transcript, the patches applied to it and the underline spans.
 */
package com.example.dymestyandroid.ui.aicorrect

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor that Gson can
 * use.
 */
data class CorrectionUnderlineData(
    @SerializedName("recordId") val recordId: String = "",
    @SerializedName("runId") val runId: String = "",
    @SerializedName("resultRevision") val resultRevision: Int = 0,
    @SerializedName("baselineHash") val baselineHash: String = "",
    @SerializedName("sourceTranscript") val sourceTranscript: String = "",
    @SerializedName("appliedPatches") val appliedPatches: List<CorrectionAppliedPatch> = emptyList(),
    @SerializedName("spans") val spans: List<CorrectionUnderlineSpan> = emptyList()
)
