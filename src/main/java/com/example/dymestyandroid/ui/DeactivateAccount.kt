/*
 * Sends a deactivation request for the user through ApiCallUtils.executeSimple on callScope, with
 * uiState passed along. On success it starts signOutAndClear; on failure it only logs, leaving the
 * session and the dialog flag as they were.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import com.example.dymestyandroid.utils.ApiCallUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import timber.log.Timber

// Deactivates the account; on success signs out and clears the local session.
internal suspend fun CoroutineScope.deactivateAccount(
    callScope: CoroutineScope,
    uiState: SimpleUiStateManager,
    user: UserPrefs.User,
    context: Context,
    haveLogOffDialog: MutableState<Boolean>
) {
    // The sign-out runs in its own launched coroutine, started from the success callback.
    ApiCallUtils.executeSimple(
        scope = callScope,
        uiState = uiState,
        apiCall = { deactivateUser(user) },
        onSuccess = {
            launch { signOutAndClear(context, haveLogOffDialog) }
        },
        onError = { message ->
            Timber.tag("LogOffScreen").e("deactivate failed: $message")
        }
    )
}
