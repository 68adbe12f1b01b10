/*
 * Turns each assistant chat effect collected from a flow into a UI action: raising a dialog flag,
 * showing a toast, passing a recent session to persistResumeToHandle, or asking for location
 * permission. The two dialog flags are Compose states owned by the caller, which shows the
 * matching dialog when a flag turns true; this collector only ever sets them to true.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.viewmodel.AssistantChatEffect
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.flow.FlowCollector

internal class IntelligentAssistantEffectCollector(
    private val ctx: Context,
    private val locationPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val showAlreadyInNewChatDialog: MutableState<Boolean>,
    private val showCalendarSettingsDialog: MutableState<Boolean>,
    private val navController: NavHostController
) : FlowCollector<AssistantChatEffect> {
    override suspend fun emit(effect: AssistantChatEffect) {
        when (effect) {
            is AssistantChatEffect.Snackbar -> {
                ToastUtils.showShort(ctx, effect.message)
            }
            is AssistantChatEffect.ToastRes -> {
                // The already-in-new-chat message appears as a dialog instead of a toast; every
                // other string resource id becomes a short toast.
                if (effect.resId == R.string.ai_chat_already_in_new_chat) {
                    showAlreadyInNewChatDialog.value = true
                } else {
                    ToastUtils.showShort(ctx, effect.resId)
                }
            }
            AssistantChatEffect.ShowCalendarPermissionSettings -> {
                showCalendarSettingsDialog.value = true
            }
            is AssistantChatEffect.OpenedRecentSession -> {
                persistResumeToHandle(navController, effect.conversationId, effect.sourceType, effect.chatType)
            }
            AssistantChatEffect.RequestLocationPermission -> {
                // The permission result goes to the callback registered with this launcher, not
                // back into this collector.
                locationPermissionLauncher.launch(locationRuntimePermissionsArray())
            }
        }
    }
}
