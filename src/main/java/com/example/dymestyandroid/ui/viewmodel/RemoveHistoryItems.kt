/*
 * Deletes entries from the signed-in user's cached translation list, doing nothing when no user is
 * stored.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs

/**
 * 从当前用户的列表缓存中删除指定历史 ID 列表；未登录时不做处理。
 *
 * @param ids 待删除的历史 ID 列表。
 */
internal suspend fun removeHistoryItems(
    model: RecordHistoryViewModel,
    ids: List<Long>
) {
    // A missing user maps to 0, so the next check returns early.
    val uid = UserPrefs.loadUser(model.getAppCtx())?.id ?: 0L
    if (uid <= 0L) return
    TranslationListCache.removeHistories(model.getAppCtx(), uid, ids)
}
