/*
 * Builds the AI chat navigation route and reads its session argument back, and keeps a shared
 * timestamp that debounces repeated entries into the chat. The session id is trimmed, and an empty
 * one becomes a placeholder segment. Other text is escaped so it stays one path segment.
 */
package com.example.dymestyandroid.ui

import android.os.SystemClock

/** 上次进入 AI 聊天页的时间，用于防抖重复导航 */
@Volatile
private var lastAiChatEntryElapsedMs: Long = 0L

private const val AI_CHAT_ENTRY_DEBOUNCE_MS = 500L

/**
 * @return true 表示应执行 [androidx.navigation.NavController.navigate] 进入 AI 聊天；防抖窗口内的重复调用返回 false。
 */
fun consumeAiChatEntryNavigation(): Boolean {
    val now = SystemClock.elapsedRealtime()
    // The timestamp moves only on accepted entries, so calls at 1000 and 1300 ms return true then
    // false.
    if (now - lastAiChatEntryElapsedMs < AI_CHAT_ENTRY_DEBOUNCE_MS) {
        return false
    }
    lastAiChatEntryElapsedMs = now
    return true
}

/** 路由中用占位符代表空会话 */
private const val EMPTY_SESSION_PLACEHOLDER = "_"

/**
 * '%' is escaped first so later escapes aren't re-encoded: "a/b" becomes "a%2Fb", "%2F" becomes
 * "%252F".
 */
private fun encodeRouteSegment(value: String): String =
    value
        .replace("%", "%25")
        .replace("/", "%2F")
        .replace("?", "%3F")
        .replace("#", "%23")
        .replace("&", "%26")
        .replace("=", "%3D")

/** 将空 session 编码为 [EMPTY_SESSION_PLACEHOLDER]，避免尾部 `/` / 空段导致路由不匹配 */
fun encodeAiChatSessionIdForRoute(sessionId: String): String {
    val s = sessionId.trim()
    if (s.isEmpty()) return EMPTY_SESSION_PLACEHOLDER
    return encodeRouteSegment(s)
}

/** 将导航参数中的占位符还原为空 session */
fun decodeAiChatSessionIdFromRoute(sessionIdArg: String?): String {
    // Only the placeholder maps back to empty; other values are returned as given.
    val raw = sessionIdArg ?: ""
    return if (raw == EMPTY_SESSION_PLACEHOLDER) "" else raw
}

/**
 * @param operationId 非空时作为查询参数附加到路由
 */
fun buildAiChatRoute(
    sessionId: String = "",
    businessId: Long = -1L,
    chatType: String = "recording",
    operationId: String = "",
): String {
    // With all defaults this yields "aiChat/_/-1/recording".
    val base = "aiChat/${encodeAiChatSessionIdForRoute(sessionId)}/$businessId/${encodeRouteSegment(chatType)}"
    val oid = operationId.trim()
    return if (oid.isNotEmpty()) {
        "$base?operationId=${encodeRouteSegment(oid)}"
    } else {
        base
    }
}
