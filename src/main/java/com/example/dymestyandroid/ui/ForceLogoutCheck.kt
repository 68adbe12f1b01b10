/*
 * Decides whether logout can run now or must first ask the user, based on whether a recording
 * bridge merge is in progress.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.recorder.LogoutRecordingFinalizer
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import kotlinx.coroutines.CoroutineScope

/**
 * 强制登出前检查
 */
internal suspend fun checkForceLogout(
    scope: CoroutineScope,
    ctx: Context,
    showForceLogoutDialog: MutableState<Boolean>,
    uiState: SimpleUiStateManager,
    navController: NavHostController
) {
    // If the check throws, it counts as no merge, so an error never holds logout back and the code
    // falls through to an immediate logout.
    val mergeInProgress = runCatching {
        LogoutRecordingFinalizer.isBridgeMergeInProgress(ctx)
    }.getOrDefault(false)
    // During a merge only the dialog flag is set, and no logout happens here.
    if (mergeInProgress) {
        showForceLogoutDialog.value = true
    } else {
        performLogout(scope, uiState, ctx, navController, false)
    }
}
