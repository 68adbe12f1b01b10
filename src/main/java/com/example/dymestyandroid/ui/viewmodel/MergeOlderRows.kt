package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList

/** Prepends older rows not already present (dedupe by id) to [existing]; empty when nothing new is found. */
internal fun mergeOlderRows(
    existing: List<MessageList>,
    olderRows: List<MessageList>,
): List<MessageList> {
    val existingIds = existing.mapNotNull { it.id }.toSet()
    // Rows with a null id cannot be matched and are always prepended.
    val prepend = olderRows.filter { msg ->
        msg.id == null || msg.id !in existingIds
    }
    // Empty means no new rows, not an empty history.
    if (prepend.isEmpty()) return emptyList()
    return prepend + existing
}
