/*
 * Resolves the folder for a user's group and returns its name, inserting it as SYNCED if absent. A
 * missing or "Default" group code or name collapses to the "Default" folder. An existing folder
 * that lacks a group code gets the user's code attached.
 */
package com.example.dymestyandroid.data.recordings

internal class FindOrCreateFolderByGroupNameAction(
    private val userGroupCode: String?,
    private val groupName: String?,
    private val repository: RecordingRepository,
    private val uid: Int
) {
    suspend operator fun invoke(): String {
        // For example, code "G1" with name "default" gives "Default", because the name check
        // ignores case while the code check does not.
        val actualFolderName =
            if (userGroupCode.isNullOrBlank() || userGroupCode == "Default" ||
                groupName.isNullOrBlank() || groupName.equals("Default", ignoreCase = true)
            ) {
                "Default"
            } else {
                groupName
            }

        val existing = repository.dao.getFolder(actualFolderName, uid)
        if (existing != null) {
            if (existing.groupCode.isNullOrBlank()) {
                if (!userGroupCode.isNullOrBlank()) {
                    repository.dao.updateFolderSyncStatus(
                        actualFolderName, uid, userGroupCode, SyncStatus.SYNCED
                    )
                }
            }
            return actualFolderName
        }

        val folderEntity = FolderEntity(
            name = actualFolderName,
            uid = uid,
            groupCode = userGroupCode?.takeIf { it.isNotBlank() && it != "Default" },
            syncStatus = SyncStatus.SYNCED
        )
        repository.dao.insertFolder(folderEntity)
        return actualFolderName
    }
}
