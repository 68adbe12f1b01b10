/*
 * Combines cached and server session lists, skipping rows whose trimmed sessionId is blank.
 */
package com.example.dymestyandroid.data.aichat

import com.example.dymestyandroid.api.SessionList

object AiChatSessionMerge {

    /** 以会话ID维度去重，远端优先覆盖本地基础字段。 */
    fun mergeSessionsPreferOnline(
        local: List<SessionList>,
        remote: List<SessionList>,
    ): List<SessionList> = buildMap<String, SessionList> {
        local.forEach { row ->
            val key = row.sessionId.trim()
            if (key.isNotEmpty()) put(key, row)
        }
        // Remote rows are put second, so they replace local rows with the same trimmed key but
        // keep the local key's first-insertion position: local A,B plus remote B,C gives A, remote
        // B, C.
        remote.forEach { row ->
            val key = row.sessionId.trim()
            if (key.isNotEmpty()) put(key, row)
        }
    }.values.toList()

    /** 远端优先覆盖，但以远端返回集合作为最终真源，避免已删除会话残留。 */
    fun replaceSessionsWithRemoteAuthority(remote: List<SessionList>): List<SessionList> =
        remote.filter { row -> row.sessionId.trim().isNotEmpty() }
}
