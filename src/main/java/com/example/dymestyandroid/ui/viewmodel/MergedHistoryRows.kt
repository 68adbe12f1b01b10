package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList

/** Merges [latestRows] into [existingSnapshot] using [mergeLatestPageIntoExisting]. */
internal fun AssistantChatViewModel.buildMergedHistoryRows(
    existingSnapshot: List<MessageList>,
    latestRows: List<MessageList>,
): List<MessageList> = mergeLatestPageIntoExisting(existingSnapshot, latestRows)
