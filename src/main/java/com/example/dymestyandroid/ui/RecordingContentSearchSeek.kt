package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHighlightResp
import kotlin.math.roundToInt

/** True when [h] has a usable char span inside [snippet]; a missing end means a single char. */
fun highlightsAreSnippetOnlyCharBounds(
    snippet: String,
    h: UserContentSearchHighlightResp,
): Boolean {
    val startIndex = h.start ?: return false
    val endIndex = h.end ?: (startIndex + 1)
    val length = snippet.length
    return startIndex >= 0 && startIndex < length && endIndex > startIndex && endIndex <= length
}

private const val MIN_INTERP_SPAN_SEC = 0.02

private fun List<Segment>.sortedBySegmentStart(): List<Segment> =
    sortedBy { it.start }

/**
 * Index text of the transcript: `speaker:text` lines sorted by start time,
 * joined by `\n`, with a trailing newline.
 */
fun buildTranscriptIndexText(segments: List<Segment>): String =
    segments.sortedBySegmentStart().joinToString("\n") { s -> "${s.speakerId.orEmpty()}:${s.text}" } +
        "\n"

/**
 * Maps a UTF-16 offset on [buildTranscriptIndexText] to approximate playback time (seconds).
 */
fun playbackTimeForTranscriptSearchUtf16(utf16Index: Int, segments: List<Segment>): Double? {
    // Sort exactly as buildTranscriptIndexText does, so offsets line up with that text.
    val sorted = segments.sortedBySegmentStart()
    if (sorted.isEmpty()) return null
    val targetIndex = utf16Index.coerceAtLeast(0)
    var cumulative = 0
    for ((index, seg) in sorted.withIndex()) {
        val spk = seg.speakerId.orEmpty()
        val text = seg.text
        val label = "$spk:$text"
        // Example: speaker "A", text "hello" gives "A:hello" at 0 to 7, body from 2, newline at 7,
        // next line at 8.
        val start = cumulative
        val end = start + label.length
        cumulative = end + 1
        val bodyStart = start + spk.length + 1
        val bodyEnd = end
        // Offsets on the speaker label and colon snap to the segment start.
        if (targetIndex < bodyStart) return seg.start
        if (targetIndex < bodyEnd) {
            val bodyLen = text.length
            if (bodyLen == 0) return seg.start
            val col = targetIndex - bodyStart
            val frac = col.toDouble() / bodyLen.toDouble()
            val span = seg.end - seg.start
            // Spans of 0.02 s or less, including zero or negative ones, snap to the start instead
            // of interpolating.
            return if (span > MIN_INTERP_SPAN_SEC) seg.start + frac * span else seg.start
        }
        val separatorEnd = bodyEnd + 1
        if (targetIndex < separatorEnd) {
            // Offset falls on the newline: jump to the next segment, or this one's end.
            return sorted.getOrNull(index + 1)?.start ?: seg.end
        }
    }
    // Offsets past the final newline fall back to the last segment's start.
    return sorted.last().start
}

/** Seek position for a transcript search hit: direct seek if present, else the snippet char offset. */
fun seekMsForTranscriptSearchIntent(intent: SearchHitLaunchIntent.TranscriptField, segments: List<Segment>): Int? {
    intent.directSeekMs?.coerceAtLeast(0)?.let { return it }
    // A null or negative highlight start means the snippet's first char.
    val off = intent.snippetOffsetInField + (intent.highlightStartInSnippet ?: 0).coerceAtLeast(0)
    val sec = playbackTimeForTranscriptSearchUtf16(off, segments) ?: return null
    // Example: 1.2346 s rounds to 1235 ms.
    return (sec * 1000.0).roundToInt().coerceAtLeast(0)
}

/**
 * Maps a content search match to player seek ms for a recording transcript.
 * Only handles [SearchHitLaunchIntent.TranscriptField] (`transcript` / `content` fields).
 * Returns null when the field or offsets do not apply.
 */
fun seekMsForRecordingTranscriptSearchMatch(
    match: UserContentSearchFieldMatchResp,
    segments: List<Segment>,
    @Suppress("UNUSED_PARAMETER") fullTranscript: String,
): Int? {
    // The field check ignores case. Other fields return null before any conversion.
    val isTr = match.field.equals("transcript", true) || match.field.equals("content", true)
    if (!isTr) return null
    val intent = match.toSearchHitLaunchIntent() as? SearchHitLaunchIntent.TranscriptField ?: return null
    return seekMsForTranscriptSearchIntent(intent, segments)
}

/** Route `recordDetail/{recordId}`, with `?seekMs=` appended when [seekMs] is non-negative. */
fun recordDetailRouteWithOptionalSeek(recordId: Long, seekMs: Int?): String =
    if (seekMs != null && seekMs >= 0) "recordDetail/$recordId?seekMs=$seekMs" else "recordDetail/$recordId"
