/*
 * Turns millisecond or second counts into display text, either as padded clock strings or as
 * compact unit strings such as "1h5m". Each function splits a total in seconds into hours, minutes
 * and seconds by integer division and remainder. Millisecond inputs are first truncated to whole
 * seconds. formatCompactDuration only adds a null passthrough around formatDurationCompact.
 */
package com.example.dymestyandroid.utils

/** Formats durations as clock strings or compact strings. */
object DurationFormatter {

    /** Digital clock hh:mm:ss; 00:00:00 when [ms] is not positive. */
    fun formatTime(ms: Int): String {
        if (ms <= 0) return "00:00:00"
        val sec = ms / 1000
        // Hours do not wrap at 24, e.g. 90,061,000 ms → 90,061 s → "25:01:01".
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        return String.format("%02d:%02d:%02d", h, m, s)
    }

    /** e.g. "8m", "1h", "45s". */
    fun formatDurationCompact(ms: Long): String {
        val totalSec = (ms / 1000).coerceAtLeast(0L)
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        // Seconds appear only below one minute, so 3,725 s gives "1h2m" with the 5 s dropped, and
        // 600 s gives "10m".
        return when {
            totalSec < 60L -> "${s}s"
            h == 0L -> "${m}m"
            m > 0L -> "${h}h${m}m"
            else -> "${h}h"
        }
    }

    /** Compact duration from whole seconds. */
    fun formatDurationShort(totalSeconds: Long?): String {
        val sec = (totalSeconds ?: 0L).coerceAtLeast(0L)
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        // For the same count of seconds this gives the same text as formatDurationCompact, and
        // null counts as zero, giving "0s".
        return when {
            h > 0L && m > 0L -> "${h}h${m}m"
            h > 0L -> "${h}h"
            m > 0L -> "${m}m"
            else -> "${s}s"
        }
    }

    /** Elapsed since [startAtMillis] (epoch ms), compact. */
    fun formatElapsedShort(startAtMillis: Long): String {
        // A start time in the future gives a negative difference, which is clamped so the result
        // reads "0s".
        val elapsedSec = ((System.currentTimeMillis() - startAtMillis) / 1000).coerceAtLeast(0L)
        val h = elapsedSec / 3600
        val m = (elapsedSec % 3600) / 60
        val s = elapsedSec % 60
        return when {
            h > 0L && m > 0L -> "${h}h${m}m"
            h > 0L -> "${h}h"
            m > 0L -> "${m}m"
            else -> "${s}s"
        }
    }

    /** mm:ss or hh:mm:ss. */
    fun formatElapsed(sec: Int): String {
        // The hours field appears only once sec reaches 3,600, e.g. 3,661 → "01:01:01", while 61 →
        // "01:01".
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        return if (h > 0) String.format("%02d:%02d:%02d", h, m, s)
        else String.format("%02d:%02d", m, s)
    }

    /** [ms] null → null. */
    fun formatCompactDuration(ms: Long?): String? =
        ms?.let { formatDurationCompact(it) }
}
