/*
 * Finds which entry in a list of source transcripts and translations an incoming update should
 * overwrite. Each search scans from the newest entry to the oldest and tries a segment key match
 * first, then looser rules based on the stream. dualUpsertTranslationEntry uses
 * dualFindTranslationIndex to replace a translation in place or append a new one, keeping the id
 * of any entry it replaces.
 */
package com.example.dymestyandroid.ui

import java.util.UUID

internal fun dualEntrySegmentKey(entry: DualTranslationEntry): String? =
    RealtimeTranslationWsProtocol.buildSegmentKey(entry.streamIndex, entry.segmentId)

internal fun dualFindReplaceableSourceIndex(
    entries: List<DualTranslationEntry>,
    streamIndex: Int?,
    text: String,
    segmentId: String?,
): Int? {
    // A null key skips the exact-match pass and leaves only the heuristic passes.
    val targetKey = RealtimeTranslationWsProtocol.buildSegmentKey(streamIndex, segmentId)
    val lastIndex = entries.lastIndex
    // Prefer an exact segment key match.
    if (targetKey != null) {
        for (i in lastIndex downTo 0) {
            val entry = entries[i]
            if (!entry.translated && dualEntrySegmentKey(entry) == targetKey) {
                return i
            }
        }
    }

    // Otherwise a non-final source on the same stream with a similar transcript.
    for (i in lastIndex downTo 0) {
        val entry = entries[i]
        if (entry.translated || entry.isFinal) continue
        // A null stream index on either side counts as matching any stream.
        if (streamIndex != null && entry.streamIndex != null && entry.streamIndex != streamIndex) continue
        if (RealtimeTranslationWsProtocol.isSimilarTranscript(entry.text, text)) {
            return i
        }
    }

    // Finally only the latest source on the stream, if its normalized text is identical.
    for (i in lastIndex downTo 0) {
        val entry = entries[i]
        if (entry.translated) continue
        if (streamIndex != null && entry.streamIndex != null && entry.streamIndex != streamIndex) continue
        // When the update has a segment key and the newest candidate carries its own segment id,
        // the search stops rather than matching on text alone.
        if (targetKey != null && entry.segmentId != null) break
        if (
            RealtimeTranslationWsProtocol.normalizeForMatch(entry.text) ==
            RealtimeTranslationWsProtocol.normalizeForMatch(text)
        ) {
            return i
        }
        // Only the newest eligible entry is compared; a text mismatch ends the search with null.
        break
    }

    return null
}

internal fun dualFindTranslationIndex(
    entries: List<DualTranslationEntry>,
    streamIndex: Int?,
    segmentId: String?,
): Int {
    val targetKey = RealtimeTranslationWsProtocol.buildSegmentKey(streamIndex, segmentId)
    val lastIndex = entries.lastIndex

    if (targetKey != null) {
        for (i in lastIndex downTo 0) {
            val entry = entries[i]
            if (entry.translated && dualEntrySegmentKey(entry) == targetKey) {
                return i
            }
        }
    }

    for (i in lastIndex downTo 0) {
        val entry = entries[i]
        // The fallback only takes a non-final translation, so a finished translation is never
        // overwritten without a key match.
        if (!entry.translated || entry.isFinal) continue
        if (streamIndex != null && entry.streamIndex != null && entry.streamIndex != streamIndex) continue
        return i
    }

    // -1 tells the caller to append.
    return -1
}

internal fun dualUpsertTranslationEntry(
    entries: MutableList<DualTranslationEntry>,
    text: String,
    lang: String,
    streamIndex: Int?,
    segmentId: String?,
    isFinal: Boolean = true,
    sourceId: String? = null,
): DualTranslationEntry? {
    if (text.isBlank()) return null
    val idx =
        if (sourceId != null) {
            // A translation tied to a source id gets the id "translation:<sourceId>", so later
            // updates for that source find it directly.
            val stableId = "translation:$sourceId"
            entries.indexOfLast { it.translated && it.id == stableId }
        } else {
            -1
        }.let { found ->
            if (found >= 0) found else dualFindTranslationIndex(entries, streamIndex, segmentId)
        }
    // getOrNull(-1) yields null, so an appended entry gets a new id.
    val existingId = entries.getOrNull(idx)?.id
    val entry =
        DualTranslationEntry(
            text = text,
            lang = lang,
            translated = true,
            streamIndex = streamIndex,
            segmentId = segmentId,
            isFinal = isFinal,
            id = existingId ?: (sourceId?.let { "translation:$it" } ?: UUID.randomUUID().toString()),
        )
    if (idx >= 0) {
        entries[idx] = entry
    } else {
        entries.add(entry)
    }
    return entry
}

/**
 * True if any unfinished source is on this stream or has no stream index.
 */
internal fun dualHasPendingSource(entries: List<DualTranslationEntry>, streamIndex: Int): Boolean =
    entries.any { entry ->
        !entry.translated &&
            !entry.isFinal &&
            (entry.streamIndex == null || entry.streamIndex == streamIndex)
    }
