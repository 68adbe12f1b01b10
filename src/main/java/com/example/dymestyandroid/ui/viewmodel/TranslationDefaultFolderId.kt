package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.storage.TranslationPrefs

/** 去重合并用的「默认文件夹」服务端 id。 */
internal suspend fun loadTranslationDefaultFolderIdForDedupe(
    appCtx: Context,
    uidL: Long,
): Long? = TranslationPrefs.getTranslationDefaultFolderServerId(appCtx, uidL)
