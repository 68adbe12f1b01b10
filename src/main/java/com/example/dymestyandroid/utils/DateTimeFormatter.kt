/*
 * Turns epoch-millisecond values and ISO or all-digit date strings into display strings, or into
 * epoch milliseconds. Timestamp methods format with SimpleDateFormat in the default locale and
 * device time zone. The string-parsing methods use java.time or SimpleDateFormat and catch
 * failures, returning the input, null or a placeholder. Every method builds a new formatter per
 * call and keeps no state.
 */
package com.example.dymestyandroid.utils

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.Locale

import timber.log.Timber

/**
 * 时间日期格式化工具类
 * 支持多种输入格式和输出格式，提供统一的时间处理方法
 */
object DateTimeFormatter {

    /**
     * 格式化日期时间
     * @param timestamp 时间戳（毫秒）
     * @param pattern 格式模式，默认：yyyy-MM-dd HH:mm
     * @return 格式化后的时间字符串
     */
    fun formatDateTime(timestamp: Long, pattern: String = "yyyy-MM-dd HH:mm"): String {
        // A new formatter per call means no SimpleDateFormat is shared between threads, since it
        // is not thread-safe.
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    /**
     * 格式化日期
     * @param timestamp 时间戳（毫秒）
     * @return 格式化后的日期字符串
     */
    fun formatDate(timestamp: Long): String {
        return formatDateTime(timestamp, "yyyy-MM-dd")
    }

    /**
     * 格式化为紧凑格式
     * @param timestamp 时间戳（毫秒）
     * @return 紧凑格式的时间字符串
     */
    fun formatDateTimeCompact(timestamp: Long?): String? {
        return timestamp?.let { formatDateTime(it, "yyyy-MM-dd HH:mm") }
    }

    /**
     * 解析ISO日期时间字符串
     * @param isoString ISO格式的时间字符串
     * @param pattern 输出格式模式，默认：yyyy-MM-dd HH:mm:ss
     * @return 格式化后的时间字符串
     */
    fun formatISODateTime(isoString: String?, pattern: String = "yyyy-MM-dd HH:mm:ss"): String? {
        // Null or blank input returns the placeholder "N/A", never null.
        if (isoString.isNullOrBlank()) return "N/A"
        return try {
            val offsetDateTime = OffsetDateTime.parse(isoString)
            // toLocalDateTime keeps the wall-clock time of the string's own offset, with no shift
            // into the device zone.
            offsetDateTime.toLocalDateTime().format(java.time.format.DateTimeFormatter.ofPattern(pattern))
        } catch (e: Exception) {
            Timber.tag("DateTimeFormatter").e(e, "%s", "解析失败: $isoString")
            isoString // 返回原字符串如果解析失败
        }
    }

    /**
     * ISO时间短格式
     * @param iso ISO格式的时间字符串
     * @return 短格式的时间字符串
     */
    fun formatTimeShort(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            // A string that lacks an offset fails the first parse and is retried with Z appended,
            // so it is read as UTC.
            val odt = try {
                OffsetDateTime.parse(iso)
            } catch (e: DateTimeParseException) {
                // 兼容没有时区信息的ISO字符串
                OffsetDateTime.parse(iso + "Z")
            }
            // The instant is moved into the device zone before formatting, so the same input can
            // print differently here than in formatISODateTime.
            odt.atZoneSameInstant(ZoneId.systemDefault()).format(
                java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            )
        } catch (_: Exception) {
            iso
        }
    }

    /**
     * 格式化到期时间
     * @param raw 原始时间字符串
     * @return 格式化后的时间字符串
     */
    fun formatExpire(raw: String): String {
        // Input that does not match the pattern returns raw unchanged.
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.getDefault())
            val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = inputFormat.parse(raw)
            if (date != null) outputFormat.format(date) else raw
        } catch (e: Exception) {
            raw
        }
    }

    /**
     * 特殊格式：active_until
     * 支持数字时间戳和标准时间字符串
     * @param raw 原始时间字符串
     * @return 格式化后的日期字符串(yyyy-MM-dd)
     */
    fun formatActiveUntil(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            val trimmed = raw.trim()
            // Digit-only input is an epoch value: ten digits or fewer count as seconds and longer
            // as milliseconds, so 1700000000 (ten digits) becomes 1700000000000 ms.
            if (trimmed.all { it.isDigit() }) {
                // 1) 纯数字：按启发式判断秒/毫秒
                val asLong = trimmed.toLongOrNull()
                // toLongOrNull gives null when the digits overflow Long, and the method then
                // returns null.
                if (asLong != null) {
                    val millis = if (trimmed.length <= 10) asLong * 1000 else asLong
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(millis))
                } else {
                    null
                }
            } else {
                // 2) 已是 yyyy-MM-dd 或更长时间串，安全裁剪到日期部分
                if (trimmed.length >= 10 && trimmed[4] == '-' && trimmed[7] == '-') {
                    trimmed.substring(0, 10)
                } else {
                    trimmed
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 解析ISO时间戳为毫秒时间戳
     * @param iso 原始时间字符串
     * @return 毫秒时间戳
     */
    fun parseIsoMillis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        val trimmed = iso.trim()
        // 纯数字字符串时间戳
        if (trimmed.all { it.isDigit() }) {
            return try {
                val num = trimmed.toLong()
                // Only exactly ten digits are scaled as seconds here, so a nine-digit value stays
                // as milliseconds. Overflowing digits throw NumberFormatException and yield null.
                if (trimmed.length == 10) num * 1000 else num
            } catch (nfe: NumberFormatException) {
                Timber.tag("DateTimeFormatter").e(nfe, "%s", "解析数字时间戳失败: iso=$iso")
                null
            }
        }
        return try {
            // A string with an offset converts directly. One without an offset fails here and
            // falls through to the local parse below.
            OffsetDateTime.parse(trimmed).toInstant().toEpochMilli()
        } catch (e1: Throwable) {
            try {
                // A string with no offset is read as UTC. If this parse also fails, the error is
                // logged and the method returns null.
                LocalDateTime.parse(trimmed).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli()
            } catch (e2: Throwable) {
                Timber.tag("DateTimeFormatter").e(e2, "%s", "解析时间失败: iso=$iso")
                null
            }
        }
    }

    /**
     * 生成当前时刻OffsetDateTime ISO
     * @return ISO格式的当前时间字符串
     */
    fun nowIso(): String = OffsetDateTime.now().toString()
}
