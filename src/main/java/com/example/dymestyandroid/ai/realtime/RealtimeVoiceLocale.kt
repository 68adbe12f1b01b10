/*
 * Turns app language codes into BCP-47 tags and primary subtags, and checks that a string UID is a
 * positive Int, throwing IllegalArgumentException on bad input.
 */
package com.example.dymestyandroid.ai.realtime

object RealtimeVoiceLocale {

    /** BCP-47 tag for an app language code. */
    fun bcp47FromAppLanguage(code: String): String =
        when (code.lowercase()) {
            "en" -> "en-US"
            "zh", "zh-cn", "zh-hans" -> "zh-CN"
            "ja" -> "ja-JP"
            "de" -> "de-DE"
            "fr" -> "fr-FR"
            "es" -> "es-ES"
            "it" -> "it-IT"
            "pt" -> "pt-BR"
            "ko" -> "ko-KR"
            else -> {
                // An unknown code that contains a hyphen passes through unchanged; otherwise it is
                // repeated in upper case as the region, so "nl" gives "nl-NL" and "NL" keeps its
                // case as "NL-NL".
                if (code.contains("-")) code else "${code}-${code.uppercase()}"
            }
        }

    /** Primary language subtag, defaulting to "en". */
    fun languageTypeFromAppLanguage(code: String): String =
        code.substringBefore('-').lowercase().ifEmpty { "en" }

    /** Parses a positive decimal Agora UID that fits in an Int. */
    fun parseAgoraNumericUid(raw: String?): Int {
        if (raw.isNullOrBlank()) throw IllegalArgumentException("Agora UID is empty")
        // This runs before parsing, so a sign such as "-5" or "+5" is rejected here rather than
        // accepted by toLongOrNull.
        if (!raw.all { it.isDigit() }) throw IllegalArgumentException("Agora UID is not decimal: $raw")
        // Parsing as Long lets values just above Int range reach the range check; only digit
        // strings too long for a Long fail here.
        val v = raw.toLongOrNull() ?: throw IllegalArgumentException("Agora UID parse failed: $raw")
        // Zero is rejected, and "2147483648" parses as a Long but fails this check.
        if (v !in 1L..Int.MAX_VALUE.toLong()) throw IllegalArgumentException("Agora UID out of range: $raw")
        return v.toInt()
    }
}
