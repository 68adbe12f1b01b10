/*
 * Turns a response code field into an Int whatever JSON type it arrives as, and writes it back as
 * a plain number; ApiResponse applies it to its code field through @JsonAdapter.
 */
package com.example.dymestyandroid.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * 兼容 ApiResponse.code 在不同接口返回成 Int/String 的情况：
 * - Int: 1000 / "1000"
 * - String: "success" / "" -> 解析失败时降级为 0
 * - null 或其他类型同样降级为 0
 */
class ApiResponseCodeTypeAdapter : TypeAdapter<Int>() {
    override fun write(out: JsonWriter, value: Int?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value as Number)
        }
    }

    override fun read(reader: JsonReader): Int {
        val token = reader.peek()
        return when (token) {
            JsonToken.NULL -> {
                reader.nextNull()
                0
            }

            // toInt truncates toward zero, so 12.9 becomes 12 and -1.5 becomes -1; values outside
            // the Int range clamp to Int.MAX_VALUE or Int.MIN_VALUE.
            JsonToken.NUMBER -> {
                // 数字可能带小数，按 double 读取后取整
                reader.nextDouble().toInt()
            }

            JsonToken.STRING -> {
                // Trimming lets " 1000 " parse as 1000.
                val s = reader.nextString().trim()
                s.toIntOrNull() ?: 0
            }

            else -> {
                reader.skipValue()
                0
            }
        }
    }
}
