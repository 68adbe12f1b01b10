/*
 * Helpers for translation folders: one checks whether a typed folder name clashes with a reserved
 * default name, comparing trimmed text case-insensitively against a constant and two localized
 * strings; the other turns a folder's createdAt text into epoch milliseconds, giving
 * Long.MAX_VALUE when it is missing or unparsable.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.ui.unit.Dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TranslationFolderDto
import java.time.Instant
import kotlin.math.abs

private const val DEFAULT_FOLDER = "Default"

private const val LOG_TAG_TRANSLATION_FOLDER_DBG = "TranslationFolderDbg"

/** True when the Dp value is neither infinite nor NaN. */
private fun Dp.isFiniteDp(): Boolean = abs(value) <= Float.MAX_VALUE

/** True when the trimmed name matches one of the reserved default folder names, ignoring case. */
private fun isReservedDefaultFolderName(ctx: Context, rawName: String): Boolean {
    val s = rawName.trim()
    // Blank input returns false before any string resource is read.
    if (s.isEmpty()) return false
    val blocked = setOf(
        DEFAULT_FOLDER,
        ctx.getString(R.string.file_default),
        ctx.getString(R.string.translation_history_unassigned_folder),
    ).map { it.trim() }
        .filter { it.isNotEmpty() }
    return blocked.any { it.equals(s, ignoreCase = true) }
}

private fun translationFolderCreatedAtMillis(folder: TranslationFolderDto): Long {
    val s = folder.createdAt.orEmpty().trim()
    if (s.isEmpty()) return Long.MAX_VALUE

    val allDigits = s.all { it.isDigit() }
    if (allDigits) {
        // Digit strings too long for a Long give null here and so Long.MAX_VALUE.
        val n = s.toLongOrNull() ?: return Long.MAX_VALUE
        // Ten digits are seconds and thirteen are milliseconds; any other length below 10^12 is
        // scaled as seconds, so 12345 becomes 12345000.
        return when (s.length) {
            10 -> n * 1000L // seconds
            13 -> n // millis
            else -> if (n < 1_000_000_000_000L) n * 1000L else n // best effort
        }
    }

    // Non-numeric values are parsed as ISO-8601 instants
    return runCatching { Instant.parse(s).toEpochMilli() }.getOrDefault(Long.MAX_VALUE)
}
