/*
 * Gson adapter that keeps a schedule time as a string. Strings pass through unchanged, and
 * epoch-millisecond numbers become ISO-8601 UTC text.
 */
package com.example.dymestyandroid.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.Instant

/**
 * 日程时间字段兼容读取（字符串形式保存）：
 * - 字符串：原样返回（如 "2024-01-01T08:00:00+08:00"）
 * - 数字（毫秒时间戳）：转为 ISO-8601 UTC 字符串（如 "2024-01-01T00:00:00Z"）
 * - null 或其他类型 → null
 */
class UserScheduleFlexibleTimeAdapter : TypeAdapter<String?>() {
    override fun write(out: JsonWriter, value: String?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(reader: JsonReader): String? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }

            // The string is neither trimmed nor validated, so "" stays "" rather than becoming
            // null.
            JsonToken.STRING -> reader.nextString()

            // Milliseconds are truncated from the double and then formatted by Instant.toString,
            // so 0 becomes "1970-01-01T00:00:00Z".
            JsonToken.NUMBER -> Instant.ofEpochMilli(reader.nextDouble().toLong()).toString()

            else -> {
                reader.skipValue()
                null
            }
        }
    }
}
