/*
 * Upserts each server folder into the local repository and adds its group code to the caller-owned
 * mutable set, which is filled in place.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserFolderResp
import com.example.dymestyandroid.data.recordings.upsertFolderFromServer

import timber.log.Timber

private suspend fun RecordTabViewModel.syncServerFolders(
        serverFolders: List<UserFolderResp>,
        serverGroupCodes: MutableSet<String>,
        uid: Int,
    ) {
        for (sf in serverFolders) {
            var name = sf.groupName.trim()
            var code = sf.groupCode.trim()
            // If either field equals "Default" ignoring case, both become exactly "Default", e.g.
            // name "default" with code "x1" maps to Default/Default.
            if (name.equals("Default", ignoreCase = true) || code.equals("Default", ignoreCase = true)) {
                name = "Default"
                code = "Default"
            }
            // Blank entries are skipped before they are recorded or stored.
            if (name.isBlank() || code.isBlank()) continue
            serverGroupCodes += code

            // The server time string is converted to epoch milliseconds before storage.
            val createdAtMs = parseServerTimeToMillis(sf.createdAt)

            Timber.tag("RecordTabViewModel").d(
                "📨 folder param映射: groupName=${sf.groupName}, groupCode=${sf.groupCode}, " +
                    "rawCreatedAt=${sf.createdAt}, parsedCreatedAtMs=$createdAtMs, fileCount=${sf.fileCount}",
            )

            // Stores the trimmed and normalized code and name, not the raw values logged above.
            repo.upsertFolderFromServer(
                uid = uid,
                serverGroupCode = code,
                serverGroupName = name,
                serverFileCount = sf.fileCount,
                serverCreatedAt = createdAtMs,
            )
        }
    }
