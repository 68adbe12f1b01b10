package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.TranslationHistoryAudioCache

/**
 * 若本地已缓存指定历史的音频文件，返回其绝对路径。
 *
 * @param historyId 历史记录 ID。
 * @return 已存在的音频文件绝对路径，若无缓存则返回 `null`。
 */
internal suspend fun loadTranslationAudioPath(
    model: RecordHistoryViewModel,
    historyId: Long
): String? {
    // Local lookup only; no download happens here, so null just means no cached file.
    return TranslationHistoryAudioCache.absolutePathIfExists(model.getAppCtx(), historyId)
}
