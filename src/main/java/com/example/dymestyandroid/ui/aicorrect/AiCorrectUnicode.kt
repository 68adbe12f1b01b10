/*
 * Turns AI correction candidates from the API into UI list and review items, finding each patch's
 * original text in the source transcript by Unicode code point range. Both mappers call
 * resolvePatchOriginal once per patch and join the patch texts in patch order. They drop
 * candidates that have a blank id, no patches, or no text to show. The review mapper also sets
 * needsRefresh when any patch's anchor text differs from the transcript range.
 */
package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionCandidate
import com.example.dymestyandroid.api.RecordingCorrectionPatch

/**
 * This is the only range unit the index math below understands; any other unit skips range
 * slicing.
 */
const val UNICODE_CODE_POINT_UNIT: String = "unicode_code_point"

/** Substring in Unicode code point indices (end exclusive). */
fun unicodeSubstring(text: String, start: Int, end: Int): String {
    if (text.isEmpty() || start >= end) return ""
    val total = text.codePointCount(0, text.length)
    // Indices are clamped to the code point count, so bad ranges shrink instead of throwing: for
    // "a😀b" (3 code points), start 1 and end 9 give "😀b".
    val s = start.coerceIn(0, total)
    val e = end.coerceIn(s, total)
    val from = text.offsetByCodePoints(0, s)
    val to = text.offsetByCodePoints(0, e)
    return text.substring(from, to)
}

/** Returns the original text of a patch and whether the anchor text matches the transcript range. */
fun resolvePatchOriginal(
    sourceTranscript: String,
    patch: RecordingCorrectionPatch,
): Pair<String, Boolean> {
    val anchor = patch.anchor
    val rawAnchorText = anchor?.originalText
    val range = anchor?.range
    val unit = range?.unit
    // With an unknown unit the range cannot be read, so the anchor text is returned and flagged as
    // a mismatch.
    if (unit != null && unit != UNICODE_CODE_POINT_UNIT) {
        return (rawAnchorText ?: "") to false
    }
    val rangeText = if (range != null && sourceTranscript.isNotEmpty()) {
        unicodeSubstring(sourceTranscript, range.start, range.end)
    } else {
        null
    }
    if (rawAnchorText != null && rangeText != null) {
        return rawAnchorText to (rawAnchorText == rangeText)
    }
    // When only one source is present there is nothing to compare, so it counts as a match.
    if (rawAnchorText != null) return rawAnchorText to true
    if (rangeText != null) return rangeText to true
    return "" to true
}

internal fun RecordingCorrectionCandidate.toListItem(
    sourceTranscript: String,
): AiCorrectListItem? {
    if (candidateId.isBlank() || patches.isEmpty()) return null
    // The match flags are dropped here, so list items never report stale anchors.
    val pairs = patches.map { resolvePatchOriginal(sourceTranscript, it) }
    val originals = pairs.map { it.first }
    val replacements = patches.map { it.replacementText.orEmpty() }
    val originalText = originals.joinToString("")
    val replacementText = replacements.joinToString("")
    if (originalText.isEmpty() && replacementText.isEmpty()) return null
    return AiCorrectListItem(
        candidateId = candidateId,
        originalText = originalText,
        correctedText = replacementText,
    )
}

internal fun RecordingCorrectionCandidate.toV2ReviewItem(
    sourceTranscript: String,
): AiCorrectV2CandidateItem? {
    if (candidateId.isBlank() || patches.isEmpty()) return null
    var anyMismatch = false
    val patchViews = patches.map { patch ->
        val (original, matches) = resolvePatchOriginal(sourceTranscript, patch)
        // One mismatched patch marks the whole candidate as needing refresh.
        if (!matches) anyMismatch = true
        AiCorrectV2PatchView(
            patchId = patch.patchId,
            operation = patch.operation,
            originalText = original,
            replacementText = patch.replacementText.orEmpty(),
        )
    }
    if (patchViews.all { it.originalText.isEmpty() && it.replacementText.isEmpty() }) return null
    val suggested = patchViews.joinToString("") { it.replacementText }
    // The server's options are trimmed, emptied entries removed and duplicates dropped; if none
    // remain, the joined replacement is used when it is non-empty.
    val options = (candidates.orEmpty())
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .ifEmpty { listOfNotNull(suggested.takeIf { it.isNotEmpty() }) }
    // The server default wins unless blank, then the first option, then the joined suggestion,
    // which may be empty.
    val defaultText = defaultCandidate?.takeIf { it.isNotBlank() }
        ?: options.firstOrNull()
        ?: suggested
    return AiCorrectV2CandidateItem(
        candidateId = candidateId,
        findingId = findingId,
        candidateVersion = candidateVersion,
        reason = reason,
        uncertainty = uncertainty,
        patches = patchViews,
        evidence = evidence,
        suggestionOptions = options,
        defaultSuggestion = defaultText,
        userVerificationRequired = userVerificationRequired == true,
        needsRefresh = anyMismatch,
        raw = this,
    )
}
