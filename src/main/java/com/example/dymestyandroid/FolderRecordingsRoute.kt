/*
 * Reads a folder name and a translation folder id from the navigation arguments, then renders the
 * folder's recordings screen with both values and the held controller.
 */
package com.example.dymestyandroid

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.FolderRecordingsScreen

class FolderRecordingsRoute(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The folder argument is stored encoded, so it is decoded before use: "My%20Notes" becomes
        // "My Notes", and a missing value falls back to "Default".
        val raw = backStackEntry.arguments?.getString("folder") ?: "Default"
        val folder = Uri.decode(raw)
        // The -1 fallback applies only when there is no arguments bundle at all; a bundle that
        // lacks this key makes getLong return 0 instead.
        val transId = backStackEntry.arguments?.getLong("translationFolderId") ?: -1L
        FolderRecordingsScreen(
            navController = navController,
            folder = folder,
            translationFolderId = transId
        )
    }
}
