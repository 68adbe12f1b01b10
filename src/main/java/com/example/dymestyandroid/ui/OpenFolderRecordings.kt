/*
 * Callable used as a click handler that opens the given folder's recordings screen by name, always
 * passing -1L as the last argument.
 */
package com.example.dymestyandroid.ui

import androidx.navigation.NavHostController

import com.example.dymestyandroid.data.recordings.FolderEntity

private class OpenFolderRecordings(
    private val navController: NavHostController,
    private val folder: FolderEntity
) : () -> Unit {
    override fun invoke() {
        guardedNavigateToFolderRecordings(navController, folder.name, -1L)
    }
}
