package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.storage.TranslationListCache

/** 读取本地翻译文件夹缓存。 */
internal suspend fun loadCachedTranslationFolders(
    appCtx: Context,
    uidL: Long,
): List<TranslationFolderDto> = TranslationListCache.loadFolders(appCtx, uidL)
