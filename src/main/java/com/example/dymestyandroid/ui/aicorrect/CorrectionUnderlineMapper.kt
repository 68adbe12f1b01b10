/*
 * Turns correction-candidate patches into underline ranges over the published transcript and then
 * into ranges for on-screen text, counting offsets in Unicode code points until the last UTF-16
 * step. appliedPatchesFromCandidate picks each patch's operation, frozen range and replacement
 * text. mapPublishedSpans replays those patches to find where written text lands after the edits.
 * validateSpans drops spans that no longer match the published text. Kept spans are then cut per
 * segment or per plain-text line, or converted to UTF-16 indices of a display string. The object
 * holds no state besides the WRITE_OPS constant.
 */
package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionCandidate
import com.example.dymestyandroid.api.RecordingCorrectionCustomPatch
import com.example.dymestyandroid.api.Segment

/**
 * Projects applied correction patches onto the published transcript (code-point space).
 */
object CorrectionUnderlineMapper {

    /**
     * Only these operations produce spans in mapPublishedSpans, and only spans carrying them pass
     * validateSpans; operations are uppercased before the check.
     */
    private val WRITE_OPS = setOf("REPLACE", "INSERT")

    /**
     * Patches without an anchor range are dropped, and frozenStart/frozenEnd are taken directly
     * from that range.
     */
    fun appliedPatchesFromCandidate(
        candidateId: String,
        raw: RecordingCorrectionCandidate,
        customPatches: List<RecordingCorrectionCustomPatch>? = null,
        appliedReplacement: String? = null,
    ): List<CorrectionAppliedPatch> {
        // associateBy keeps the last custom patch when two share a patchId; a null list gives an
        // empty map, so no patch is overridden.
        val customById = customPatches?.associateBy { it.patchId } ?: emptyMap()
        // With two or more patches, appliedReplacement is ignored and each patch keeps its own
        // text, since one string cannot be split across them.
        val singlePatch = raw.patches.size == 1
        return raw.patches.mapNotNull { p ->
            val range = p.anchor?.range ?: return@mapNotNull null
            // A blank operation counts as REPLACE, and a lowercase "insert" becomes "INSERT".
            val op = p.operation.ifBlank { "REPLACE" }.uppercase()
            val replacement = when {
                // A custom patch's text takes precedence over appliedReplacement, which takes
                // precedence over the patch's own text.
                customById.containsKey(p.patchId) -> customById.getValue(p.patchId).replacementText
                appliedReplacement != null && singlePatch -> appliedReplacement
                else -> p.replacementText.orEmpty()
            }
            CorrectionAppliedPatch(
                candidateId = candidateId,
                patchId = p.patchId.ifBlank { "p0" },
                operation = op,
                frozenStart = range.start,
                frozenEnd = range.end,
                replacementText = replacement,
            )
        }
    }

    /** 对 published 全文重放 patch，求各写入文段的命中区间。 */
    fun mapPublishedSpans(
        sourceTranscript: String,
        patches: List<CorrectionAppliedPatch>,
    ): List<CorrectionUnderlineSpan> {
        if (patches.isEmpty()) return emptyList()
        val out = mutableListOf<CorrectionUnderlineSpan>()
        // delta is the net code-point shift caused by earlier patches, so later patches must lie
        // after earlier ones in frozen space for their shifted offsets to be correct.
        var delta = 0
        for (patch in patches) {
            val op = patch.operation.uppercase()
            // Frozen offsets are shifted into published space using the changes made by the
            // patches before this one.
            val fs = patch.frozenStart + delta
            val fe = patch.frozenEnd + delta
            when (op) {
                "DELETE" -> delta -= (fe - fs)
                "INSERT" -> {
                    // An INSERT span starts at the shifted start and covers the inserted text;
                    // frozenEnd is not used here. An empty insertion adds no span and shifts
                    // nothing.
                    val rLen = codePointCount(patch.replacementText)
                    if (rLen > 0) {
                        out.add(
                            CorrectionUnderlineSpan(
                                candidateId = patch.candidateId,
                                patchId = patch.patchId,
                                operation = op,
                                start = fs,
                                end = fs + rLen,
                                text = patch.replacementText,
                            ),
                        )
                    }
                    delta += rLen
                }
                "REPLACE" -> {
                    val rLen = codePointCount(patch.replacementText)
                    if (rLen > 0) {
                        out.add(
                            CorrectionUnderlineSpan(
                                candidateId = patch.candidateId,
                                patchId = patch.patchId,
                                operation = op,
                                start = fs,
                                end = fs + rLen,
                                text = patch.replacementText,
                            ),
                        )
                    }
                    // REPLACE 2..5 with "ab" gives span 2..4 and delta -1, so a following patch at
                    // frozen 10..12 lands at 9..11.
                    delta += rLen - (fe - fs)
                }
                // Other operations produce no span but still shift later offsets.
                else -> delta += codePointCount(patch.replacementText) - (fe - fs)
            }
        }
        return out
    }

    fun validateSpans(
        publishedTranscript: String,
        spans: List<CorrectionUnderlineSpan>,
    ): List<CorrectionUnderlineSpan> {
        if (spans.isEmpty()) return emptyList()
        // Bounds are checked in code points, matching the offsets that mapPublishedSpans produces.
        val len = codePointCount(publishedTranscript)
        return spans.filter { span ->
            if (span.start < 0 || span.end < span.start || span.end > len) return@filter false
            val op = span.operation.uppercase()
            if (op !in WRITE_OPS) return@filter false
            // The published text in the span's range must equal the patch text exactly, so a span
            // is dropped if the transcript changed there after mapping.
            unicodeSubstring(publishedTranscript, span.start, span.end) == span.text
        }
    }

    /**
     * This is String.hashCode written as decimal text; equal transcripts always produce equal
     * values.
     */
    fun baselineHash(transcript: String): String = transcript.hashCode().toString()

    fun codePointCount(text: String): Int =
        if (text.isEmpty()) 0 else text.codePointCount(0, text.length)

    /** [codePointOffset] 为 Unicode **code-point** 偏移；返回可交给 String 的 **UTF-16** 下标。 */
    fun codePointOffsetToUtf16(text: String, codePointOffset: Int): Int {
        val cpCount = codePointCount(text)
        // Out-of-range offsets are clamped, so a negative offset maps to 0 and an oversized one
        // maps to the string length.
        val clamped = codePointOffset.coerceIn(0, cpCount)
        if (clamped == 0) return 0
        // For "a😀b", code-point offset 2 becomes UTF-16 index 3, because the emoji takes two
        // chars.
        return text.offsetByCodePoints(0, clamped)
    }

    /** 按文段重叠投影。 */
    fun projectSpansToSegments(
        segments: List<Segment>,
        spans: List<CorrectionUnderlineSpan>,
    ): List<SegmentUnderlineRange> {
        if (segments.isEmpty() || spans.isEmpty()) return emptyList()
        // Layouts place every segment body inside one virtual text laid out as "speaker:body"
        // lines joined by '\n'.
        val layouts = buildSegmentLayout(segments)
        val out = mutableListOf<SegmentUnderlineRange>()
        for (span in spans) {
            for (layout in layouts) {
                // For segments ("A","hello") and ("B","world"), the bodies sit at 2..7 and 10..15.
                // Span 5..12 then gives segment 0 range 3..5 and segment 1 range 0..2. Parts that
                // fall on a prefix or a newline produce nothing.
                val overlapStart = maxOf(span.start, layout.bodyStart)
                val overlapEnd = minOf(span.end, layout.bodyEnd)
                if (overlapStart < overlapEnd) {
                    out.add(
                        SegmentUnderlineRange(
                            segmentIndex = layout.segmentIndex,
                            start = overlapStart - layout.bodyStart,
                            end = overlapEnd - layout.bodyStart,
                        ),
                    )
                }
            }
        }
        return out
    }

    /** Projects spans onto newline-separated blocks; each line is split into a speaker prefix and a body. */
    fun projectSpansToPlainBlocks(
        plainTranscript: String,
        blockBodies: List<String>,
        spans: List<CorrectionUnderlineSpan>,
    ): List<SegmentUnderlineRange> {
        if (blockBodies.isEmpty() || spans.isEmpty()) return emptyList()
        val lines = plainTranscript.split('\n')
        // If the line count differs from the number of blocks, the only case kept is a single
        // block equal to the whole transcript. Its spans pass through unclipped as segment 0.
        if (lines.size != blockBodies.size) {
            return if (blockBodies.size == 1 && plainTranscript == blockBodies[0]) {
                spans.map { SegmentUnderlineRange(0, it.start, it.end) }
            } else {
                emptyList()
            }
        }
        // Each line's speaker is the text before its first colon, while the body comes from
        // blockBodies. The label width therefore follows the line and the body width follows the
        // block.
        val synthetic = lines.mapIndexed { index, line ->
            val colon = line.indexOf(':')
            val speakerId = if (colon >= 0) line.substring(0, colon) else ""
            val body = index.takeIf { it < blockBodies.size }?.let { blockBodies[it] }
                ?: if (colon >= 0) line.substring(colon + 1) else line
            // The times are placeholders; only speakerId and text affect the layout.
            Segment(end = 0.0, speakerId = speakerId, start = 0.0, text = body)
        }
        return projectSpansToSegments(synthetic, spans)
    }

    /** Converts code-point ranges of [rawText] into UTF-16 ranges of [displayText], which may carry extra `\n`. */
    fun mapRawCodePointRangesToDisplayUtf16(
        rawText: String,
        displayText: String,
        ranges: List<Pair<Int, Int>>,
    ): List<Pair<Int, Int>> {
        if (ranges.isEmpty()) return emptyList()
        // When the texts are equal, no newline mapping is needed. Empty and inverted ranges are
        // dropped.
        if (rawText == displayText) {
            return ranges.mapNotNull { (s, e) ->
                if (s >= e) return@mapNotNull null
                val startUtf16 = codePointOffsetToUtf16(rawText, s)
                val endUtf16 = codePointOffsetToUtf16(rawText, e)
                if (startUtf16 < endUtf16) startUtf16 to endUtf16 else null
            }
        }

        val map = buildRawCpToDisplayUtf16Map(rawText, displayText)
        return ranges.mapNotNull { (s, e) ->
            if (s >= e) return@mapNotNull null
            // Offsets beyond the raw length fall outside the map and drop the range.
            val startUtf16 = map.getOrNull(s)?.takeIf { it >= 0 } ?: return@mapNotNull null
            val endUtf16 = map.getOrNull(e)?.takeIf { it >= 0 } ?: return@mapNotNull null
            if (startUtf16 < endUtf16) startUtf16 to endUtf16 else null
        }
    }

    /**
     * 对每个 raw code-point 位置 `p`（0..L），记录其在 display 中对应的 UTF-16 下标。
     * 允许 display 在同一 code-point 边界上比 raw 多若干 `\\n`。
     */
    private fun buildRawCpToDisplayUtf16Map(raw: String, display: String): IntArray {
        val rawCpLen = codePointCount(raw)
        // One entry exists per raw code-point boundary, 0..L inclusive. For raw "ab" and display
        // "a\n\nb", the map is [0,3,4], so range (0,1) becomes 0..3 and includes the extra
        // newlines.
        val map = IntArray(rawCpLen + 1) { -1 }
        var cpIndex = 0
        var rawScan = 0
        var dispScan = 0
        while (cpIndex < rawCpLen) {
            val rawCp = Character.codePointAt(raw, rawScan)
            val rawCharLen = Character.charCount(rawCp)
            // Skip extra newlines in display only when the current raw char is not a newline itself.
            while (dispScan < display.length && rawCp != 10) {
                val dc = Character.codePointAt(display, dispScan)
                if (dc != 10) break
                dispScan += Character.charCount(dc)
            }
            map[cpIndex] = dispScan.coerceAtMost(display.length)
            // Each raw code point advances the display by one code point, assuming the two texts
            // otherwise match character for character.
            if (dispScan < display.length) {
                val dc = Character.codePointAt(display, dispScan)
                dispScan += Character.charCount(dc)
            }
            rawScan += rawCharLen
            cpIndex++
        }
        if (dispScan < display.length) {
            Character.codePointAt(display, dispScan)
        }
        // The end entry does not skip trailing display newlines, so it points just past the last
        // consumed character.
        map[rawCpLen] = dispScan.coerceAtMost(display.length)
        return map
    }

    private fun buildSegmentLayout(segments: List<Segment>): List<SegmentLineLayout> {
        val layouts = ArrayList<SegmentLineLayout>(segments.size)
        var scan = 0
        segments.forEachIndexed { index, segment ->
            val sid = segment.speakerId.trim()
            // Speaker IDs are trimmed. A blank ID has no label, so the body starts at the line
            // start.
            val label = if (sid.isBlank()) "" else "$sid:"
            val prefixCp = codePointCount(label)
            val textCp = codePointCount(segment.text)
            val bodyStart = scan + prefixCp
            val bodyEnd = bodyStart + textCp
            layouts.add(
                SegmentLineLayout(
                    segmentIndex = index,
                    bodyStart = bodyStart,
                    bodyEnd = bodyEnd,
                ),
            )
            scan = bodyEnd
            // One newline separates segments, with none after the last, matching a '\n'-joined
            // text.
            if (index < segments.lastIndex) scan += 1
        }
        return layouts
    }

    /**
     * Holds a segment's body bounds as absolute code-point offsets in the virtual joined text,
     * where bodyEnd is exclusive.
     */
    private data class SegmentLineLayout(
        val segmentIndex: Int,
        val bodyStart: Int,
        val bodyEnd: Int,
    )
}
