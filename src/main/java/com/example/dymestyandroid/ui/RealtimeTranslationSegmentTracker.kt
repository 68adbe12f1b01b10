/*
 * Collects speech segments from final transcripts and translation updates, keyed by stream index
 * plus segment id. Both inputs write into one ordered map, and each new or replaced entry takes
 * the next value of a shared counter. The build methods sort by that counter and join the source
 * or translated texts with spaces. Separate key sets ignore repeated finals for a key and repeated
 * identical translations. clear resets all of this, including the counter.
 */
package com.example.dymestyandroid.ui

class RealtimeTranslationSegmentTracker {
    data class Segment(
        val segmentKey: String,
        val sourceText: String,
        var translatedText: String? = null,
        val orderIndex: Int
    )

    data class FinalTranscriptResult(
        val isNewSegment: Boolean,
        val segmentKey: String?
    )

    data class TranslationUpdateResult(
        val segmentKey: String,
        val translatedText: String,
        val isNewUpdate: Boolean
    )

    private val segments = linkedMapOf<String, Segment>()
    private val committedSegmentKeys = linkedSetOf<String>()
    private val processedUpdateKeys = linkedSetOf<String>()
    private var orderCounter = 0

    fun clear() {
        segments.clear()
        committedSegmentKeys.clear()
        processedUpdateKeys.clear()
        orderCounter = 0
    }

    fun buildSegmentKey(streamIndex: Int?, segmentId: String): String {
        // A null stream index maps to 0, so (null, "a") and (0, "a") both give "0:a" and share one
        // segment.
        return "${streamIndex ?: 0}:$segmentId"
    }

    fun buildUpdateKey(segmentKey: String, translatedText: String): String {
        // The key contains the full text, so an identical translation repeated for a segment is
        // ignored, but a changed text is applied again.
        return "translation_update:$segmentKey:$translatedText"
    }

    fun onFinalTranscript(
        streamIndex: Int?,
        segmentId: String?,
        sourceText: String,
        inlineTranslation: String?
    ): FinalTranscriptResult {
        // Segments without an id are neither stored nor deduplicated, so every such call reports a
        // new segment.
        if (segmentId.isNullOrBlank()) {
            return FinalTranscriptResult(isNewSegment = true, segmentKey = null)
        }

        val key = buildSegmentKey(streamIndex, segmentId)
        // The committed set is separate from segments, so a segment first created by a translation
        // update still counts as new here. It is then replaced, taking a fresh order index and the
        // inline translation, or the earlier translation when none is inline.
        if (!committedSegmentKeys.add(key)) {
            return FinalTranscriptResult(isNewSegment = false, segmentKey = key)
        }

        // An empty inline translation falls back to the stored text, while a blank one such as " "
        // is kept and later dropped by buildTranslatedText.
        val translatedText = inlineTranslation?.takeIf { it.isNotEmpty() } ?: segments[key]?.translatedText
        segments[key] = Segment(
            segmentKey = key,
            sourceText = sourceText,
            translatedText = translatedText,
            orderIndex = orderCounter++
        )
        return FinalTranscriptResult(isNewSegment = true, segmentKey = key)
    }

    fun onTranslationUpdate(
        streamIndex: Int?,
        segmentId: String,
        translatedText: String
    ): TranslationUpdateResult? {
        if (segmentId.isBlank() || translatedText.isBlank()) return null

        val key = buildSegmentKey(streamIndex, segmentId)
        val updateKey = buildUpdateKey(key, translatedText)
        if (!processedUpdateKeys.add(updateKey)) {
            return TranslationUpdateResult(key, translatedText, isNewUpdate = false)
        }

        val existing = segments[key]
        if (existing != null) {
            // Updating in place keeps the segment's order index.
            existing.translatedText = translatedText
        } else {
            // The empty source text keeps this placeholder out of buildCommittedSource.
            segments[key] = Segment(
                segmentKey = key,
                sourceText = "",
                translatedText = translatedText,
                orderIndex = orderCounter++
            )
        }
        return TranslationUpdateResult(key, translatedText, isNewUpdate = true)
    }

    fun buildCommittedSource(): String {
        // Sorting is needed because replacing a key keeps its old map position while giving it a
        // newer order index.
        return segments.values
            .sortedBy { it.orderIndex }
            .map { it.sourceText }
            .filter { it.isNotBlank() }
            .joinToString(" ")
    }

    fun buildTranslatedText(): String {
        return segments.values
            .sortedBy { it.orderIndex }
            .mapNotNull { it.translatedText?.takeIf { text -> text.isNotBlank() } }
            .joinToString(" ")
    }
}
