package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.storage.TranslationDefaultFolderBootstrap

/** 通过 [TranslationDefaultFolderBootstrap] 确保默认文件夹 serverId 可用。 */
internal suspend fun ensureDefaultFolderServerIdForLocalPreload(context: Context, uid: Long): Long? =
    TranslationDefaultFolderBootstrap.ensureDefaultFolderServerId(context.applicationContext, uid)
