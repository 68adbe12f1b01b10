package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.api.AiConversationHistoryDeleteItem
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

/** Deletes the items on the server and in the cache. */
internal suspend fun deleteConversationsOk(
    ctx: Context,
    uid: String,
    items: List<AiConversationHistoryDeleteItem>,
): Boolean = AiConversationHistoryRepository.deleteRemoteAndCache(ctx, uid, items)
