package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.storage.TranslationPrefs

/** 读取「默认文件夹」服务端 id */
suspend fun translationDefaultSid(appCtx: Context, uidL: Long): Long? =
    TranslationPrefs.getTranslationDefaultFolderServerId(appCtx, uidL)
