/*
 * Click handler that opens a translation folder's recordings screen with its name and real id,
 * unlike the -1 that local folders pass.
 */
package com.example.dymestyandroid.ui

import androidx.navigation.NavHostController

import com.example.dymestyandroid.api.TranslationFolderDto

class OpenTranslationFolderAction(
    private val navController: NavHostController,
    private val item: TranslationFolderDto
) : () -> Unit {
    override fun invoke() {
        guardedNavigateToFolderRecordings(navController, item.folderName, item.id)
    }
}
