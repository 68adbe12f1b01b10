/*
 * Turns the loosely typed argument map of a schedule query tool result into a
 * VoiceScheduleQueryResult. Items are first normalized into string-keyed maps from any of the
 * three accepted shapes. Each map then becomes a VoiceScheduleQueryItem through tolerant coercion
 * helpers that treat null, JSONObject.NULL and blank text as missing. Top-level metadata is read
 * with the same helpers, and the two flags default to false.
 */
package com.example.dymestyandroid.ai.realtime

import org.json.JSONArray
import org.json.JSONObject

/**
 * 解析 `query_user_schedule` tool result 的参数。
 *
 * - items 可以是 [JSONArray] / List<Map|JSONObject> / JSON 数组字符串，
 * - 支持顶层 countComplete / hasMore / totalCount，
 * - 没有 title 也没有 startTime 的条目会被丢弃。
 *
 * items 缺失、类型不支持或字符串无法解析为 JSON 数组 → 返回 null。
 */
fun parseScheduleQueryParams(params: Map<String, Any?>): VoiceScheduleQueryResult? {
    val rawItems = params["items"]
    val items: List<Map<String, Any?>> = when (rawItems) {
        is JSONArray -> {
            (0 until rawItems.length()).mapNotNull { i ->
                rawItems.optJSONObject(i)?.toStringMap()
            }
        }
        is List<*> -> rawItems.mapNotNull { any ->
            when (any) {
                is JSONObject -> any.toStringMap()
                // 只保留 String 类型的 key
                is Map<*, *> -> any.entries.mapNotNull { (k, v) -> (k as? String)?.let { it to v } }.toMap()
                else -> null
            }
        }
        is String -> {
            // A string that is not a JSON array aborts the whole parse with null rather than
            // giving an empty list.
            val arr = runCatching { JSONArray(rawItems.trim()) }.getOrNull()
                ?: return null
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.toStringMap()
            }
        }
        else -> return null
    }

    // Filtering runs after coercion, so a whitespace-only title counts as missing: an item with
    // title "  " and no startTime is dropped.
    val parsedItems = items.map { item ->
        VoiceScheduleQueryItem(
            occurrenceId = item["occurrenceId"].stringOrNull(),
            logicalScheduleId = item["logicalScheduleId"].longOrNull(),
            title = item["title"].stringOrNull(),
            content = item["content"].stringOrNull(),
            startTime = item["startTime"].stringOrNull(),
            endTime = item["endTime"].stringOrNull(),
            timezone = item["timezone"].stringOrNull(),
            sourceType = item["sourceType"].stringOrNull()
        )
    }.filter { it.title != null || it.startTime != null }

    // returnedItemCount and totalCount pass through as given and are not checked against
    // parsedItems.size.
    return VoiceScheduleQueryResult(
        items = parsedItems,
        timezone = params["timezone"].stringOrNull(),
        rangeLabel = params["rangeLabel"].stringOrNull(),
        startLocal = params["startLocal"].stringOrNull(),
        endLocalExclusive = params["endLocalExclusive"].stringOrNull(),
        returnedItemCount = params["returnedItemCount"].intOrNull(),
        totalCount = params["totalCount"].intOrNull(),
        countComplete = params["countComplete"].boolOrDefault(false),
        hasMore = params["hasMore"].boolOrDefault(false)
    )
}

/**
 * LinkedHashMap keeps the JSON key order, and opt yields JSONObject.NULL for JSON nulls, which
 * every coercion helper treats as absent.
 */
private fun JSONObject.toStringMap(): Map<String, Any?> {
    val out = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        out[key] = opt(key)
    }
    return out
}

private fun Any?.stringOrNull(): String? {
    if (this == null || this == JSONObject.NULL) return null
    // Non-string values become their text form, so an occurrenceId of 42 becomes "42".
    val s = if (this is String) this else toString()
    val trimmed = s.trim()
    return if (trimmed.isEmpty()) null else trimmed
}

private fun Any?.longOrNull(): Long? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Number -> toLong()
        else -> toString().trim().toLongOrNull()
    }
}

private fun Any?.intOrNull(): Int? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Number -> toInt()
        else -> toString().trim().toIntOrNull()
    }
}

private fun Any?.boolOrDefault(default: Boolean): Boolean {
    if (this == null || this == JSONObject.NULL) return default
    if (this is Boolean) return this
    // Any number that truncates to nonzero is true: 2 gives true, while 0.5 truncates to 0 and
    // gives false.
    if (this is Number) return toInt() != 0
    // Text such as "maybe" matches neither list and falls back to the default.
    val s = toString().trim().lowercase()
    return when (s) {
        "true", "1", "yes" -> true
        "false", "0", "no" -> false
        else -> default
    }
}
