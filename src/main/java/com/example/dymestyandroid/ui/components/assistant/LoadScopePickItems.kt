/*
 * Fetches the user's recordings, translation histories and folders through three service calls
 * made one after another, and turns each into at most 20 pick items. Each item gets a typed
 * fallback name when its own name is blank. Any exception thrown along the way makes the whole
 * load a failure, so a partial set of lists is never returned.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TranslationHistoryListReq
import com.example.dymestyandroid.api.UserFolderListReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.UserPrefs

suspend fun loadScopePickItems(context: Context): Result<Triple<List<ScopePickItem>, List<ScopePickItem>, List<ScopePickItem>>> {
    return try {
        val user = UserPrefs.loadUser(context)
        // userId is null when no user is stored, and the files call still receives that null.
        val userId = user?.id?.toInt()
        // Sorting by descending id before taking 20 keeps the 20 highest ids, so with ids 1..30 it
        // keeps 30 down to 11.
        val files = handle(ApiProvider.service.files(userId, "Default")).data.orEmpty()
            .sortedByDescending { it.id }
            .take(20)
            .map {
                val name = it.filename.ifBlank { "recording#${it.id}" }
                ScopePickItem(type = "recording", id = it.id, name = name)
            }
        val histReq = TranslationHistoryListReq(pageNo = 1, pageSize = 20)
        val histResp = handle(ApiProvider.service.listTranslationHistories(histReq)).data
        val translations = histResp?.records.orEmpty().take(20).map {
            // A null or blank file name falls back to translation#id.
            val tName = it.fileName?.takeIf { n -> n.isNotBlank() } ?: "translation#${it.id}"
            ScopePickItem(type = "translation", id = it.id, name = tName)
        }
        val folderReq = UserFolderListReq(pageNo = 1, pageSize = 20)
        val folderRes = handle(ApiProvider.service.listFolders(folderReq)).data
        // Folders without a positive id are skipped before picking the first 20.
        val folders = folderRes?.content.orEmpty()
            .filter { it.id > 0 }
            .take(20)
            .map {
                val fName = it.groupName.ifBlank { "folder#${it.id}" }
                ScopePickItem(type = "recording_folder", id = it.id, name = fName)
            }
        // The triple holds recordings first, then translations, then folders.
        Result.success(Triple(files, translations, folders))
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
