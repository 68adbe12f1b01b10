/*
 * Resolves a region-style zone id for the device. ianaId tries the JVM default, ICU default and
 * java.time system default ids in that order, and returns the first one that, after the China
 * aliases are normalized, is neither blank nor offset-only and parses with ZoneId.of. If none
 * passes, fromOffset takes the current total offset of the JVM zone. It maps +8h and +9h to fixed
 * regions, scans the available zone ids for one whose current offset matches, and falls back to
 * "UTC".
 */
package com.example.dymestyandroid.utils

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.TimeZone

/**
 * Returns the device's IANA region id (e.g. "Asia/Shanghai", "America/New_York"),
 * or "UTC" when no region id can be inferred from the device offset.
 */
object DeviceTimezone {

    fun ianaId(): String {
        val jvm = TimeZone.getDefault()
        val candidates = listOf(
            jvm.id,
            runCatching { android.icu.util.TimeZone.getDefault().id }.getOrNull(),
            runCatching { ZoneId.systemDefault().id }.getOrNull(),
        )
        // Null entries come from failed ICU or java.time lookups caught by runCatching, and are
        // skipped.
        for (raw in candidates) {
            raw ?: continue
            val fixed = normalizeAlias(raw)
            if (isRegionIana(fixed)) return fixed
        }
        return fromOffset(jvm)
    }

    /**
     * Maps legacy China aliases (`Asia/Harbin`, `PRC`, `Asia/Chongqing`) to `Asia/Shanghai`;
     * other ids are only trimmed.
     */
    private fun normalizeAlias(id: String): String {
        val s = id.trim()
        return when (s) {
            "Asia/Harbin", "PRC", "Asia/Chongqing" -> "Asia/Shanghai"
            else -> s
        }
    }

    private fun isRegionIana(id: String): Boolean {
        if (id.isBlank()) return false
        // Ids such as "GMT+08:00" parse with ZoneId.of but name no region, so they are rejected
        // before parsing.
        if (isOffsetOnlyId(id)) return false
        return runCatching { ZoneId.of(id); true }.getOrDefault(false)
    }

    /**
     * && binds tighter than ||, so "+05:30" matches because it starts with a sign and contains a
     * colon, while "+0530" does not.
     */
    private fun isOffsetOnlyId(id: String): Boolean =
        id == "GMT" || id == "UTC" || id == "Etc/UTC" || id == "Z" ||
            id.startsWith("GMT+") || id.startsWith("GMT-") ||
            id.startsWith("UTC+") || id.startsWith("UTC-") ||
            id.startsWith("+") && id.contains(":") || id.startsWith("-") && id.contains(":")

    private fun fromOffset(tz: TimeZone): String {
        // DST savings are added only while in daylight time, e.g. a raw offset of -5h plus 1h
        // savings gives -4h = -14,400,000 ms.
        val offsetMs = tz.rawOffset + if (tz.inDaylightTime(Date())) tz.dstSavings else 0
        if (offsetMs == 0) return "UTC"
        return when (offsetMs) {
            8 * 3600_000 -> "Asia/Shanghai"
            9 * 3600_000 -> "Asia/Tokyo"
            else -> runCatching {
                val jvmOffset = ZoneOffset.ofTotalSeconds(offsetMs / 1000)
                ZoneId.getAvailableZoneIds()
                    .asSequence()
                    .map { normalizeAlias(it) }
                    .distinct()
                    .firstOrNull { id ->
                        if (isOffsetOnlyId(id)) return@firstOrNull false
                        runCatching {
                            ZoneId.of(id).rules.getOffset(Instant.now()) == jvmOffset
                        }.getOrDefault(false)
                    }
                    ?: throw DateTimeException("no region for offset")
            }.getOrDefault("UTC")
        }
    }
}
