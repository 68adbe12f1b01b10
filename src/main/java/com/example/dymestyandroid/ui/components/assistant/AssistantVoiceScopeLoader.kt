/*
 * Fetches up to twenty recordings, translation histories and folders, one call after another, and
 * turns each into a ScopePickItem with a type tag and a fallback title when the name is blank.
 * Anything thrown by a call or by handle() becomes a failed Result instead of escaping to the
 * caller.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TranslationHistoryListReq
import com.example.dymestyandroid.api.UserFolderListReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.UserPrefs

internal suspend fun loadScopeItems(context: Context): Result<Triple<List<ScopePickItem>, List<ScopePickItem>, List<ScopePickItem>>> {
    return try {
        // With no stored user, userId is null and is passed to files() as it is.
        val userId = UserPrefs.loadUser(context)?.id?.toInt()

        val filesResp = ApiProvider.service.files(userId, "Default").handle()
        // Sorting by id in descending order before take(20) keeps the twenty highest ids, while
        // translations keep the order the server sends.
        val recs = (filesResp.data ?: emptyList())
            .sortedByDescending { it.id }
            .take(20)
            .map { dto ->
                ScopePickItem(
                    type = "recording",
                    id = dto.id,
                    title = dto.filename.ifBlank { "recording#${dto.id}" }
                )
            }

        val translationsResp = ApiProvider.service.listTranslationHistories(TranslationHistoryListReq(1, 20)).handle()
        val trans = (translationsResp.data?.records ?: emptyList())
            .take(20)
            .map { dto ->
                ScopePickItem(
                    type = "translation",
                    id = dto.id,
                    title = dto.fileName?.takeIf { it.isNotBlank() } ?: "translation#${dto.id}"
                )
            }

        val foldersResp = ApiProvider.service.listFolders(UserFolderListReq(1, 20)).handle()
        // Folders with an id of zero or less are dropped before the cap, so only positive ids can
        // be picked.
        val folders = (foldersResp.data?.content ?: emptyList())
            .filter { it.id > 0L }
            .take(20)
            .map { dto ->
                ScopePickItem(
                    type = "recording_folder",
                    id = dto.id,
                    title = dto.groupName.ifBlank { "folder#${dto.id}" }
                )
            }

        Result.success(Triple(recs, trans, folders))
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
