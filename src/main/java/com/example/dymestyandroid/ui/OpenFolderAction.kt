/*
 * Click handler that opens a local folder's recordings screen through
 * guardedNavigateToFolderRecordings.
 */
package com.example.dymestyandroid.ui

import androidx.navigation.NavHostController

import com.example.dymestyandroid.data.recordings.FolderEntity

class OpenFolderAction(
    private val navController: NavHostController,
    private val folder: FolderEntity
) : () -> Unit {
    override fun invoke() {
        // Local folders always pass -1 as translationFolderId, while translation folders pass
        // their real id.
        guardedNavigateToFolderRecordings(
            navController = navController,
            folderName = folder.name,
            translationFolderId = -1L
        )
    }
}
