/*
 * Turns each assistant-chat effect into a UI action: a short toast for message and resource
 * effects, a location permission request, a flag that shows the calendar settings dialog, or a
 * resume hand-off through the nav controller for an opened session. As a flow collector, it
 * handles effects one at a time in the order they are emitted.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.viewmodel.AssistantChatEffect
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles the one-off effects the assistant screen collects.
 */
internal class AssistantEffectCollector(
    private val ctx: Context,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val showCalendarSettingsDialog: MutableState<Boolean>,
    private val navController: NavHostController,
) : FlowCollector<AssistantChatEffect> {

    override suspend fun emit(effect: AssistantChatEffect) {
        when (effect) {
            is AssistantChatEffect.Snackbar -> {
                // Snackbar effects are shown as a short toast, not as a Compose snackbar.
                ToastUtils.showShort(ctx, effect.message)
            }
            is AssistantChatEffect.ToastRes -> {
                ToastUtils.showShort(ctx, effect.resId)
            }
            AssistantChatEffect.RequestLocationPermission -> {
                locationPermissionLauncher.launch(locationRuntimePermissionsArray())
            }
            AssistantChatEffect.ShowCalendarPermissionSettings -> {
                // This only sets the state to true, and the dialog is drawn by whatever composable
                // reads this state.
                showCalendarSettingsDialog.value = true
            }
            is AssistantChatEffect.OpenedRecentSession -> {
                persistResumeToHandle(
                    navController,
                    effect.conversationId,
                    effect.sourceType,
                    effect.chatType,
                )
            }
        }
    }
}
