/*
 * Opens a translation folder by passing its name and id to the nav controller's guarded
 * folder-recordings navigation. It touches no dialog state.
 */
package com.example.dymestyandroid.ui

import androidx.navigation.NavHostController

import com.example.dymestyandroid.api.TranslationFolderDto

/**
 * Navigates to the recordings of a translation folder.
 */
internal class RecordingFolderOpenAction(
    private val navController: NavHostController,
    private val item: TranslationFolderDto,
) : () -> Unit {
    override fun invoke() {
        guardedNavigateToFolderRecordings(
            navController,
            item.folderName,
            item.id,
        )
    }
}
