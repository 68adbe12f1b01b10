/*
 * Helpers for a recording detail screen that clean transcript text, turn a speaker-tagged
 * transcript into timed segments, give speakers palette colours, resolve and store summary
 * language codes, edit speaker labels and transcript lines, and map playback time to text
 * highlighting and a playhead position. Transcript data flows from normalizeSpeakers through
 * parseSpeakerBlocks into synthesizeSegmentsFromSpeakerTranscript. Colours flow from
 * buildSpeakerColorIndexMap through speakerColorIndexFor to speakerColor. Line edits rely on
 * splitTranscriptLines and replaceTranscriptLineAt splitting text the same way. Apart from the
 * fixed palette, the functions keep no shared state.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.ui.theme.accentPurpleLight
import com.example.dymestyandroid.ui.theme.color009688
import com.example.dymestyandroid.ui.theme.color00ACC1
import com.example.dymestyandroid.ui.theme.color3949AB
import com.example.dymestyandroid.ui.theme.color558B2F
import com.example.dymestyandroid.ui.theme.color6A1B9A
import com.example.dymestyandroid.ui.theme.colorD84315
import com.example.dymestyandroid.ui.theme.colorE83E8C
import com.example.dymestyandroid.ui.theme.error
import com.example.dymestyandroid.ui.theme.info
import com.example.dymestyandroid.ui.theme.progressTextColor
import com.example.dymestyandroid.ui.theme.success
import com.example.dymestyandroid.ui.theme.unProgressTextColor
import com.example.dymestyandroid.ui.theme.warning
import java.util.Locale
import kotlin.math.roundToInt

fun unescapeLiteralLineBreaks(text: String): String {
    // Empty input is returned as is, so the replacement passes are skipped.
    if (text.isEmpty()) return text
    return text
        .replace("", "\n")
        .replace("", "\n")
        .replace("", "\n")
}

/**
 * 换行尽量显示为：单换行→空行（新起一段），已有空行不再叠加。
 */
fun formatTranscriptTextForDisplay(text: String): String {
    // The "\r\n" pair is replaced before a lone '\r', so Windows line ends become one "\n" rather
    // than two. For example, "a\r\nb" becomes "a\nb".
    val normalized = unescapeLiteralLineBreaks(text).replace("\r\n", "\n").replace('\r', '\n')
    // The lookbehind and lookahead in the second pattern double only a newline that stands alone.
    // Runs of newlines are left as they are, so "a\nb\n\nc" becomes "a\n\nb\n\nc".
    return normalized
        .replace(Regex(""), "\n\n")
        .replace(Regex("""(?<!\n)\n(?!\n)"""), "\n\n")
}

internal fun normalizeSpeakers(raw: String): String {
    val unescaped = unescapeLiteralLineBreaks(raw)
    // Puts a newline before each "speaker_N:" or "speakerN:" marker except at the very start, and
    // absorbs a newline already there so it is not doubled. For example, "hi speaker_2:yo" becomes
    // "hi \nspeaker_2:yo".
    val withBreaks = unescaped.replace(Regex("""(?<!^)\n?(?=speaker_?\d+:)"""), "\n")
    // Only the underscore form is removed here, so the example above becomes "hi \nyo", while
    // "speaker2:" stays in the text.
    var stripped = withBreaks.replace(Regex("""speaker_(\d+):"""), "")
    // The loop is needed because one replace pass turns three spaces into two. It collapses spaces
    // only, not tabs.
    while (stripped.contains("  ")) {
        stripped = stripped.replace("  ", " ")
    }
    return stripped.trim()
}

internal fun parseSpeakerBlocks(text: String): List<SpeakerBlock> {
    if (text.isBlank()) return emptyList()
    val lines = text.split(*charArrayOf())
    val blocks = mutableListOf<SpeakerBlock>()
    val marker = Regex("")
    var currentTag: String? = null
    var currentIndex: Int? = null
    val buf = StringBuilder()

    // The local flush reads and clears the shared buffer and tag state. It adds nothing while the
    // buffer is empty, so a marker with no text that is directly followed by another marker yields
    // no block.
    fun flush() {
        if (buf.isNotEmpty()) {
            val content = buf.toString().trim()
            blocks.add(SpeakerBlock(currentTag, currentIndex, content))
            buf.clear()
        }
    }

    for (rawLine in lines) {
        val line = rawLine.trim()
        val m = marker.find(line)
        if (m != null) {
            flush()
            currentTag = m.groupValues[1].trim()
            currentIndex = Regex("").find(currentTag.orEmpty())?.value?.toIntOrNull()
            // The block's text starts with whatever follows the marker on the same line.
            buf.append(m.groupValues[2])
        } else {
            // Lines that are not markers are added untrimmed to the current block with a newline
            // between them. Lines before the first marker form a block with null tag and index.
            if (buf.isNotEmpty()) buf.append('\n')
            buf.append(rawLine)
        }
    }
    // This final flush emits the last block, which no later marker would close.
    flush()
    return blocks
}

/** Builds segments from a speaker-tagged transcript, spreading the duration by text length. */
internal fun synthesizeSegmentsFromSpeakerTranscript(
    transcript: String,
    durationSec: Double,
): List<com.example.dymestyandroid.api.Segment> {
    if (transcript.isBlank() || durationSec <= 0.0) return emptyList()
    val normalized = normalizeSpeakers(transcript)
    val blocks = parseSpeakerBlocks(normalized)
    if (blocks.isEmpty()) return emptyList()
    // The floor of 1 keeps the division defined when every block's content is empty.
    val totalChars = blocks.sumOf { it.content.length }.coerceAtLeast(1)
    var start = 0.0
    // Each segment takes a share of the duration equal to its share of the characters, and the
    // segments are laid end to end. For example, blocks of 30 and 10 chars over 8 s give 0–6 s and
    // 6–8 s.
    return blocks.mapIndexed { index, block ->
        val end = start + (block.content.length.toDouble() / totalChars) * durationSec
        // The numeric index from the block wins. The tag is used next, with "0" when the tag has
        // no match. The block's position is used last.
        val speakerId = when {
            block.speakerIndex != null -> "speaker_${block.speakerIndex}"
            block.speakerTag != null -> "speaker_${Regex("").find(block.speakerTag)?.value ?: "0"}"
            else -> "speaker_$index"
        }
        com.example.dymestyandroid.api.Segment(
            start = start,
            end = end,
            speakerId = speakerId,
            text = block.content,
        ).also { start = end }
    }
}

private val speakerColorPalette: List<Color> = listOf(
    info,
    success,
    warning,
    colorE83E8C,
    accentPurpleLight,
    error,
    color009688,
    color3949AB,
    color6A1B9A,
    color00ACC1,
    color558B2F,
    colorD84315,
)

/**
 * The index wraps around the 12 palette colours for non-negative values, so index 13 reuses the
 * colour at index 1.
 */
internal fun speakerColor(sequenceIndex: Int): Color =
    speakerColorPalette[sequenceIndex % speakerColorPalette.size]

/**
 * 按说话人标签首次出现的顺序分配颜色序号。
 */
internal fun buildSpeakerColorIndexMap(speakerKeys: Iterable<String>): Map<String, Int> {
    // Keys are trimmed and blank keys are skipped. A repeated key keeps its first number, and each
    // new key gets map.size, so the numbers run densely from 0. For example, ["B", " A", "B", "C"]
    // gives B=0, A=1, C=2.
    val map = mutableMapOf<String, Int>()
    speakerKeys.forEach { key ->
        val normalized = key.trim()
        if (normalized.isBlank() || normalized in map) return@forEach
        map[normalized] = map.size
    }
    return map
}

internal fun speakerColorIndexFor(speakerKey: String?, colorIndexMap: Map<String, Int>): Int {
    // The key is trimmed the same way as in buildSpeakerColorIndexMap so lookups match. Blank or
    // unknown keys fall back to 0, which is the first speaker's colour.
    val key = speakerKey?.trim().orEmpty()
    return if (key.isBlank()) 0 else colorIndexMap[key] ?: 0
}

internal fun normalizeSpaces(s: String): String {
    var result = s
    while (result.contains("  ")) {
        result = result.replace("  ", " ")
    }
    return result.trim()
}

internal fun getLanguageFullName(code: String): String {
    // Codes that match no branch come back unchanged, in their original case.
    return when (code.lowercase(Locale.getDefault())) {
        "en", "en-us", "en-gb" -> "English"
        "zh-cn", "zh", "zh-tw", "zh-hk", "zh-mo" -> ""
        "ja", "ja-jp" -> ""
        "ko", "ko-kr" -> ""
        "es", "es-es", "es-mx" -> "Español"
        "fr", "fr-fr", "fr-ca" -> "Français"
        "de", "de-de", "de-at" -> "Deutsch"
        "it", "it-it" -> "Italiano"
        "ru", "ru-ru" -> ""
        "pt", "pt-br", "pt-pt" -> "Português"
        "th", "th-th" -> ""
        "vi", "vi-vn" -> "Tiếng Việt"
        else -> code
    }
}

/** Summary language taken from the current UI language setting. */
internal fun defaultSummaryUiLanguage(context: Context): String {
    return normalizeSummaryLanguageTag(LocaleManager.getCurrentLanguage(context).code)
}

internal fun resolveSummaryUiLanguageCode(
    storedLanguage: String?,
    hasSummary: Boolean,
    fallbackWhenNoSummary: String = "",
): String? {
    // With no summary, the normalized fallback is returned and the result is never null. With a
    // summary but no stored language, null is returned so callers can tell that the language is
    // unknown.
    if (!hasSummary) return normalizeSummaryLanguageTag(fallbackWhenNoSummary)
    val stored = storedLanguage?.trim().orEmpty()
    if (stored.isBlank()) return null
    return normalizeSummaryLanguageTag(stored)
}

internal fun normalizeSummaryLanguageTag(code: String): String {
    // The checks run in order and the first matching prefix decides the result, so reordering them
    // changes the mapping.
    val raw = code.trim().lowercase(Locale.getDefault())
    if (raw.isBlank()) return ""
    if (raw.startsWith("")) return ""
    if (raw == "" || raw == "" || raw == "") return ""
    if (raw.startsWith("")) return ""
    if (raw.startsWith("")) return ""
    if (raw.startsWith("")) return ""
    if (raw.startsWith("")) return ""
    if (raw.startsWith("")) return ""
    if (raw.startsWith("")) return ""
    if (raw.startsWith("")) return ""
    if (raw.startsWith("")) return ""
    if (raw.startsWith("")) return ""
    if (raw.startsWith("")) return ""
    if (raw.startsWith("")) return ""
    return ""
}

internal fun resolveSummaryLanguageFromServer(raw: String?, hasSummary: Boolean): String? {
    val value = raw?.trim().orEmpty()
    // Blank input gives null whatever hasSummary is. Otherwise the tag is returned only when a
    // summary exists.
    if (value.isBlank()) return null
    val normalized = normalizeSummaryLanguageTag(value)
    return if (hasSummary) normalized else null
}

internal fun inferSummaryLanguageFromText(summary: String): String? {
    if (summary.isBlank()) return null
    var latin = 0
    var cjk = 0
    for (ch in summary) {
        when {
            // Counts CJK Unified Ideographs from the basic block and Extension A against ASCII
            // letters. Other characters are ignored.
            ch in '\u4E00'..'\u9FFF' || ch in '\u3400'..'\u4DBF' -> cjk++
            ch.isLetter() && ch.code < 0x80 -> latin++
        }
    }
    return when {
        // A tag is returned only when ideographs outnumber ASCII letters and there are at least 8
        // of them. For example, 12 ideographs and 3 letters qualify, but 7 ideographs alone do
        // not.
        cjk > latin && cjk >= 8 -> ""
        else -> null
    }
}

internal fun summaryUiLanguageOrDefault(resolved: String?, fallback: String = ""): String {
    return resolved ?: normalizeSummaryLanguageTag(fallback)
}

internal suspend fun syncSummaryLanguageFromCloud(
    repo: RecordingRepository,
    uid: Int,
    operationId: String,
    summaryLanguage: String,
    hasSummary: Boolean,
) {
    // Each guard returns early, so the function only fills a missing local language for a known
    // recording and never overwrites one.
    if (!hasSummary) return
    val opId = operationId.trim()
    if (opId.isBlank()) return
    val local = repo.findByOperationId(uid, opId) ?: return
    if (!local.language.isNullOrBlank()) return
    val fromServer = resolveSummaryLanguageFromServer(summaryLanguage, hasSummary)
    // The server's value is preferred. Otherwise the language is inferred from the locally stored
    // summary.
    val resolved = fromServer ?: inferSummaryLanguageFromText(local.summary.orEmpty()) ?: return
    // A failed save is swallowed, so callers see no error.
    runCatching { repo.saveLanguage(local.id, resolved) }
}

internal fun normalizeLanguageCodeForBackend(code: String): String {
    val lower = code.lowercase(Locale.getDefault())
    // Hyphenated codes come back as a lowercase language plus an uppercase region, and any later
    // parts are dropped. For example, "PT-br" gives "pt-BR" and "zh-hant-tw" gives "zh-HANT".
    if (lower.contains("-")) {
        val parts = lower.split("-")
        if (parts.size >= 2) {
            return "${parts[0].lowercase()}-${parts[1].uppercase()}"
        }
    }
    // Unmatched codes are returned in their original case, not lowercased.
    return when (lower) {
        "en" -> ""
        "zh", "zh-tw" -> ""
        "ja" -> ""
        "ko" -> ""
        "es" -> ""
        "fr" -> ""
        "de" -> ""
        "it" -> ""
        "ru" -> ""
        "pt" -> ""
        "th" -> ""
        "vi" -> ""
        else -> code
    }
}

private const val SPEAKER_EDIT_MAX_LENGTH = 50

internal fun sanitizeSpeakerInput(raw: String): String {
    // Line breaks become spaces so a label stays on one line. The text is trimmed again after the
    // 50-char cut because the cut can leave a trailing space.
    return raw
        .replace('\n', ' ')
        .replace('\r', ' ')
        .trim()
        .trimEnd(*charArrayOf())
        .take(SPEAKER_EDIT_MAX_LENGTH)
        .trim()
}

internal fun normalizeEditedSpeakerId(
    edited: String,
    fallback: String,
): String {
    val speaker = sanitizeSpeakerInput(edited)
    return if (speaker.isBlank()) fallback else speaker
}

internal fun splitTranscriptLines(text: String): List<String> {
    // Blank lines are kept as their own entries.
    val normalized = unescapeLiteralLineBreaks(text)
        .replace("\r\n", "\n")
        .replace('\r', '\n')
    return if (normalized.isEmpty()) listOf("") else normalized.split(*charArrayOf())
}

internal fun replaceTranscriptLineAt(source: String, lineIndex: Int, newLine: String): String {
    val mutableLines = splitTranscriptLines(source).toMutableList()
    // An index out of range changes no line, but the result still has "\n" line ends and unescaped
    // breaks.
    if (lineIndex in mutableLines.indices) {
        mutableLines[lineIndex] = newLine
    }
    return mutableLines.joinToString("\n")
}

internal fun buildTranscriptFromSegments(segments: List<com.example.dymestyandroid.api.Segment>): String {
    // Segments are joined as "speaker:text" with no space, and a blank speaker gives the text
    // alone. Text that contains newlines spans several lines.
    return segments.joinToString("\n") { seg ->
        val speaker = seg.speakerId.trim()
        if (speaker.isNotBlank()) "$speaker:${seg.text}" else seg.text
    }
}

/**
 * Keeps an edited line to a single line, so it cannot add lines and shift the indices that
 * replaceTranscriptLineAt uses.
 */
internal fun sanitizeLineEditInput(raw: String): String {
    return raw
        .replace('\n', ' ')
        .replace('\r', ' ')
}

internal fun replaceSpeakerLabelInTranscript(
    source: String,
    oldSpeaker: String,
    newSpeaker: String,
    replaceAll: Boolean,
): String {
    val old = sanitizeSpeakerInput(oldSpeaker)
    val new = sanitizeSpeakerInput(newSpeaker)
    // If either label is blank after sanitizing, the source is returned untouched.
    if (old.isBlank() || new.isBlank()) return source

    // Labels like "speaker_3" or "Speaker3" yield their number, so any spelling of that speaker id
    // is matched at line starts.
    val idOnly = Regex("""^speaker_?(\d+)$""", RegexOption.IGNORE_CASE)
        .find(old)
        ?.groupValues
        ?.getOrNull(1)

    val pattern = if (idOnly != null) {
        Regex("""(?m)^(\s*)speaker_?$idOnly""" + "", RegexOption.IGNORE_CASE)
    } else {
        // Other labels are matched literally through Regex.escape, ignoring case.
        Regex("" + Regex.escape(old) + "", RegexOption.IGNORE_CASE)
    }
    // Group 1 puts back the captured prefix. The new label is escaped so a '$' or '\' in it is
    // inserted literally.
    val replacement = "\$1" + Regex.escapeReplacement(new) + ":"

    return if (replaceAll) {
        pattern.replace(source, replacement)
    } else {
        pattern.replaceFirst(source, replacement)
    }
}

internal fun segmentSpeakerTag(speakerId: String?): String? {
    val raw = speakerId?.trim().orEmpty()
    return raw.takeIf { it.isNotBlank() }
}

internal fun playheadYInTranscript(
    activeIndex: Int,
    currentPlaySec: Double,
    sortedSegments: List<com.example.dymestyandroid.api.Segment>,
    centerYByIndex: Map<Int, Float>,
    topYByIndex: Map<Int, Float>,
    heightByIndex: Map<Int, Float>,
): Float? {
    val cardCenter = centerYByIndex[activeIndex]
    val cardTop = topYByIndex[activeIndex]
    val cardHeight = heightByIndex[activeIndex]
    val seg = sortedSegments.getOrNull(activeIndex)
    // With known card geometry, the playhead moves linearly down the card. For example, a 10–14 s
    // segment at 11 s with top 200 and height 80 gives 220. The 0.001 floor avoids dividing by
    // zero.
    if (seg != null && cardTop != null && cardHeight != null && cardHeight > 0f) {
        val dur = (seg.end - seg.start).coerceAtLeast(0.001)
        val progress = ((currentPlaySec - seg.start) / dur).coerceIn(0.0, 1.0)
        return cardTop + cardHeight * progress.toFloat()
    }
    // When the geometry is missing, the result falls back to the card's centre, which may itself
    // be null.
    return cardCenter
}

internal fun buildSegmentLyricProgressText(
    text: String,
    currentSec: Double,
    startSec: Double,
    endSec: Double,
): AnnotatedString {
    if (text.isEmpty()) return AnnotatedString("")

    val dur = (endSec - startSec).takeIf { it > 0.0 } ?: 0.001
    val progress = when {
        currentSec <= startSec -> 0.0
        currentSec >= endSec -> 1.0
        else -> ((currentSec - startSec) / dur).coerceIn(0.0, 1.0)
    }
    // Progress is mapped to a character split, rounded half up. For example, 10 chars at 3 s
    // within 2–6 s gives 0.25, so the split is at 3 and the first 3 chars take the progress
    // colour.
    val splitIndex = (text.length * progress).roundToInt().coerceIn(0, text.length)

    return buildAnnotatedString {
        if (splitIndex > 0) {
            withStyle(SpanStyle(color = progressTextColor)) {
                append(text.substring(0, splitIndex))
            }
        }
        if (splitIndex < text.length) {
            withStyle(SpanStyle(color = unProgressTextColor)) {
                append(text.substring(splitIndex))
            }
        }
    }
}

internal fun AnnotatedString.withUnderlineRanges(
    ranges: List<Pair<Int, Int>>,
): AnnotatedString {
    // Existing styles are kept because the original string is appended before the underlines are
    // added.
    if (ranges.isEmpty() || this.isEmpty()) return this
    return buildAnnotatedString {
        append(this@withUnderlineRanges)
        ranges.forEach { (start, end) ->
            val safeStart = start.coerceIn(0, length)
            val safeEnd = end.coerceIn(safeStart, length)
            if (safeStart < safeEnd) {
                addStyle(SpanStyle(textDecoration = TextDecoration.Underline), safeStart, safeEnd)
            }
        }
    }
}
