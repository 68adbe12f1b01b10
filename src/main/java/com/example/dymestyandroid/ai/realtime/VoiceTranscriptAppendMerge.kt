package com.example.dymestyandroid.ai.realtime

import java.util.Locale

/**
 * Merges speech that the user appends to a typed text turn. The server may send the appended
 * transcript as a growing snapshot or as fragments, and it may or may not repeat the typed text.
 */
internal object VoiceTranscriptAppendMerge {

    /** Lowercased letters and digits only, so spacing and punctuation never decide a comparison. */
    fun compactForCompare(text: String): String =
        text.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    fun merge(accumulated: String, incoming: String, lastTextInputContent: String?): String {
        val acc = accumulated.trim()
        val inc = incoming.trim()
        if (inc.isEmpty()) return accumulated
        if (acc.isEmpty()) return incoming
        val accKey = compactForCompare(acc)
        val incKey = compactForCompare(inc)
        // A snapshot that already holds everything replaces the bubble text.
        if (incKey.startsWith(accKey)) return inc
        // A repeat of the tail adds nothing.
        if (accKey.endsWith(incKey)) return acc
        val base = lastTextInputContent?.trim().orEmpty()
        if (base.isNotEmpty() && acc.startsWith(base)) {
            val spoken = acc.substring(base.length).trim()
            // A fresher snapshot of the spoken part replaces only that part.
            if (spoken.isEmpty() || incKey.startsWith(compactForCompare(spoken))) {
                return if (incKey.startsWith(compactForCompare(base))) inc else join(base, inc)
            }
        }
        return join(acc, inc)
    }

    private fun join(head: String, tail: String): String =
        if (head.last().isWhitespace() || tail.first().isWhitespace()) head + tail else "$head $tail"
}
