/*
 * Gson adapter that reads a schedule timestamp as epoch milliseconds from a JSON number, a numeric
 * string or an ISO-8601 string. It writes a non-null Long back as a plain JSON number.
 */
package com.example.dymestyandroid.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.Instant
import java.time.OffsetDateTime

/**
 * 日程时间戳（毫秒）兼容读取：
 * - 数字：1700000000000 / "1700000000000"
 * - ISO-8601 字符串："2024-01-01T08:00:00+08:00" / "2024-01-01T00:00:00Z" → 换算为毫秒
 * - null、空串、无法解析或其他类型 → null
 */
class UserScheduleEpochMsAdapter : TypeAdapter<Long?>() {
    override fun write(out: JsonWriter, value: Long?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(reader: JsonReader): Long? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }

            // The value is read as a double and then truncated. So 1.7E12 reads as 1700000000000
            // and 1700000000000.9 loses its fraction, and integers above 2^53 can lose exactness.
            JsonToken.NUMBER -> reader.nextDouble().toLong()

            JsonToken.STRING -> {
                val s = reader.nextString().trim()
                if (s.isEmpty()) {
                    null
                } else {
                    // Tried in order: integer text, then offset date-time, then instant. A string
                    // such as "1.5" fails all three and gives null.
                    s.toLongOrNull()
                        ?: runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
                        ?: runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
                }
            }

            else -> {
                // 对象/数组/布尔值也要消费掉，否则读取器停在原处
                reader.skipValue()
                null
            }
        }
    }
}
