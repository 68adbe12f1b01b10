/*
 * Converts chapter lists to and from JSON with one shared Gson and a captured list type, so
 * generic decoding works.
 */
package com.example.dymestyandroid.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * 章节列表与 JSON 字符串互转。
 */
object TopicDirectoryCodec {

    private val gson = Gson()
    private val chaptersType: Type = object : TypeToken<List<RecordingTopicDirectoryChapter>>() {}.type

    /** 编码失败返回 null */
    fun encodeChapters(chapters: List<RecordingTopicDirectoryChapter>): String? {
        // An empty list short-circuits to "[]" without calling Gson.
        if (chapters.isEmpty()) return "[]"
        return runCatching { gson.toJson(chapters) }.getOrNull()
    }

    fun decodeChapters(json: String?): List<RecordingTopicDirectoryChapter> {
        val t = json?.trim().orEmpty()
        // Null, blank or malformed input and a JSON null all decode to an empty list instead of
        // throwing.
        if (t.isBlank()) return emptyList()
        return runCatching {
            gson.fromJson<List<RecordingTopicDirectoryChapter>>(t, chaptersType).orEmpty()
        }.getOrElse { emptyList() }
    }
}
