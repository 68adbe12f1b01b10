/*
 * Cleans a fetched message list for display. User rows pass through in order, each run of adjacent
 * assistant rows is reduced to one chosen row, and rows with any other role are skipped. Role
 * checks ignore case. Relative order is kept, and the output is never longer than the input.
 */
@file:JvmName("AiChatMessageListNormalizerKt")

package com.example.dymestyandroid.data.aichat

import com.example.dymestyandroid.api.MessageList

private fun isUserRole(
    role: String,
): Boolean = role.equals("user", ignoreCase = true)

private fun isAssistantRole(
    role: String,
): Boolean = role.equals("assistant", ignoreCase = true)

/**
 * Collapses each run of consecutive assistant rows into a single canonical row
 * (the most complete one); rows with any other role than user or assistant are dropped.
 */
internal fun normalizeApiMessagesForDisplay(
    rows: List<MessageList>,
): List<MessageList> {
    if (rows.isEmpty()) return rows

    val out = ArrayList<MessageList>(rows.size)
    var index = 0
    while (index < rows.size) {
        val row = rows[index]
        // The whole run of user rows is copied, then the assistant run directly after it, if there
        // is one, collapses to a single row.
        if (isUserRole(row.role)) {
            while (index < rows.size && isUserRole(rows[index].role)) {
                out += rows[index]
                index += 1
            }
            val assistants = collectConsecutiveAssistants(rows, index)
            if (assistants.isNotEmpty()) {
                out += pickCanonicalAssistantRow(assistants)
                index += assistants.size
            }
            continue
        }

        if (isAssistantRole(row.role)) {
            val assistants = collectConsecutiveAssistants(rows, index)
            out += pickCanonicalAssistantRow(assistants)
            index += assistants.size
            continue
        }

        // Any other role is dropped by stepping past it.
        index += 1
    }
    return out
}

private fun collectConsecutiveAssistants(
    rows: List<MessageList>,
    start: Int,
): List<MessageList> {
    val out = mutableListOf<MessageList>()
    var index = start
    while (index < rows.size && isAssistantRole(rows[index].role)) {
        out += rows[index]
        index += 1
    }
    return out
}

private fun pickCanonicalAssistantRow(
    assistants: List<MessageList>,
): MessageList {
    // A run of one row is returned as is, even when its content is blank.
    if (assistants.size == 1) {
        return assistants.first()
    }
    val nonBlank = assistants.filter { it.content.isNotBlank() }
    // Blank replies are chosen only when every row in the run is blank.
    val pool = if (nonBlank.isNotEmpty()) nonBlank else assistants
    // Longest content wins, then the higher id, then the later createTime, with null counting as
    // 0. For example, two contents of length 5 with ids 3 and 7 keep id 7.
    return pool.maxWith(
        compareBy<MessageList> { it.content.length }
            .thenBy { it.id ?: 0L }
            .thenBy { it.createTime ?: 0L },
    )
}
