/*
 * Sends a template payload, saving the existing template when editing or creating a new one
 * otherwise, and updates UI state, toasts and navigation from the outcome.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.storage.TemplateListCache
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import com.example.dymestyandroid.utils.ToastUtils
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun createTemplateSaveAndExit(isEdit: Boolean, service: Service, payload: Map<String, Any>, uiState: SimpleUiStateManager, user: UserPrefs.User?, context: Context, navController: NavHostController) {
    runCatching {
        if (isEdit) {
            service.saveTemplate(payload)
        } else {
            service.createTemplate(payload)
        }
    }.onSuccess { body ->
        uiState.setLoading(false)
        // A non-200 code keeps the screen open. A 403 toasts the err_403 string, while other codes
        // toast the server message or a generic request-failed text.
        if (body.code != 200) {
            uiState.setError(body.message ?: "Save failed")
            val resolvedMessage = if (body.code == 403) {
                context.getString(R.string.err_403)
            } else {
                body.message ?: context.getString(R.string.common_request_failed)
            }
            ToastUtils.showShort(context, resolvedMessage)
            return@onSuccess
        }

        val userId = user?.id ?: 0L
        // The cached template list is cleared only for a positive user id; a null user becomes 0
        // and skips it.
        if (userId > 0L) {
            TemplateListCache.clear(context, userId)
        }
        // Leaves the screen only after a successful save.
        navController.popBackStack()
    }.onFailure { e ->
        if (e is CancellationException) throw e
        uiState.setLoading(false)
        uiState.setError("Network error: ${e.message}")
        ToastUtils.showShort(context, "Network error: ${e.message}")
    }
}
