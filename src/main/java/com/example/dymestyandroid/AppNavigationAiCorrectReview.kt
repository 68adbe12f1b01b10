/*
 * Shows the AI correction review screen. It reads the record id, server record id and operation id
 * from the back-stack arguments and fills in defaults where they are missing. It also passes along
 * the record detail view model when it can find one.
 */
package com.example.dymestyandroid

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.aicorrect.AiCorrectReviewScreen
import com.example.dymestyandroid.ui.recordDetailViewModel

class AppNavigationAiCorrectReview(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val recordIdText = backStackEntry.arguments?.getString("id")
        // A missing or non-numeric id, such as "abc", becomes -1.
        val recordId = recordIdText?.toLongOrNull() ?: -1L
        val serverRecordIdText = backStackEntry.arguments?.getString("serverRecordId").orEmpty()
        // Uri.decode reverses percent-encoding in the operation id, and a missing argument becomes
        // an empty string.
        val operationIdText = Uri.decode(backStackEntry.arguments?.getString("operationId") ?: "")
        // Share the record detail screen's view model when that screen is on the back stack
        val detailBackStackEntry = remember(recordId) {
            // getBackStackEntry throws when no entry matches this route, and runCatching turns
            // that into null, so detailViewModel is null as well.
            runCatching { navController.getBackStackEntry("recordDetail/$recordId") }.getOrNull()
        }
        val detailViewModel = detailBackStackEntry?.let { recordDetailViewModel(it) }
        // A missing or blank server id is passed on as "0".
        val serverRecordId = serverRecordIdText.ifBlank { "0" }
        AiCorrectReviewScreen(
            navController = navController,
            localRecordId = recordId,
            serverRecordId = serverRecordId,
            operationId = operationIdText,
            recordDetailViewModel = detailViewModel
        )
    }
}
