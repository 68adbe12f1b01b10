/*
 * Picks the folder for a user group on the IO dispatcher, makes sure it exists, and returns its
 * name. An existing folder gains the group code, marked synced, only when it had none; a missing
 * folder is inserted already synced.
 */
package com.example.dymestyandroid.data.recordings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 根据 userGroupCode 查找或创建文件夹
 * @param userGroupCode 用户组代码
 * @param groupName 用户组名称（用作文件夹名）
 * @return 文件夹名称
 */
suspend fun RecordingRepository.findOrCreateFolderByGroupName(
    userGroupCode: String?,
    groupName: String?,
    uid: Int
): String = withContext(Dispatchers.IO) {
    // 使用 groupName 作为文件夹名，如果没有则用 "Default"
    val folderName = if (!userGroupCode.isNullOrBlank() &&
        userGroupCode != "Default" &&
        !groupName.isNullOrBlank() &&
        !groupName.equals("Default", true)) {
        // Example: code G1 with name Sales gives Sales, while a name of default in any letter
        // case, or a blank or Default code, gives Default.
        groupName
    } else {
        "Default"
    }

    // 查找文件夹
    val existingFolder = dao.getFolder(folderName, uid)

    if (existingFolder != null) {
        // 文件夹存在，更新 groupCode（如果需要）
        if (existingFolder.groupCode.isNullOrBlank() && !userGroupCode.isNullOrBlank()) {
            dao.updateFolderSyncStatus(folderName, uid, userGroupCode, SyncStatus.SYNCED)
        }
        return@withContext folderName
    }

    // 创建新文件夹
    dao.insertFolder(
        FolderEntity(
            name = folderName,
            uid = uid,
            groupCode = if (userGroupCode.isNullOrBlank() || userGroupCode == "Default") {
                null
            } else {
                // A Default folder can still get a code here, e.g. code G1 with a blank name.
                userGroupCode
            },
            syncStatus = SyncStatus.SYNCED
        )
    )

    folderName

}
