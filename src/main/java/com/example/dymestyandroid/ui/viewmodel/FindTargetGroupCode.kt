/*
 * Searches the user's locally stored folders for the first whose name exactly equals the
 * normalized target and returns its group code.
 */
package com.example.dymestyandroid.ui.viewmodel

class FindTargetGroupCode(
    private val viewModel: FolderRecordingsViewModel,
    private val uid: Int,
    private val normalizedTarget: String
) {
    suspend operator fun invoke(): String? {
        val localTargetFolder = viewModel.repo.listFolders(uid = uid).firstOrNull { f ->
            f.name == normalizedTarget
        }
        // Null when no folder name matches.
        return localTargetFolder?.groupCode
    }
}
